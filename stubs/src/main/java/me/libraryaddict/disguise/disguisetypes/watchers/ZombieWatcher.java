/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;

public class ZombieWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.InsentientWatcher {
    public ZombieWatcher(Disguise disguise) {
        super(disguise);
    }
}
