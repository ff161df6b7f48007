/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;

public class AbstractVillagerWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.AgeableWatcher {
    private int angry;

    public AbstractVillagerWatcher(Disguise disguise) {
        super(disguise);
    }

    public void setAngry(int angry) {
        this.angry = angry;
    }
}
