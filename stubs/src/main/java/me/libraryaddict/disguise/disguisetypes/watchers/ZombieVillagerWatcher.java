/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

public class ZombieVillagerWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.ZombieWatcher {
}
