/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;

public class PillagerWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.InsentientWatcher {
    private boolean aimingBow;

    public PillagerWatcher(Disguise disguise) {
        super(disguise);
    }

    public boolean isAimingBow() {
        return aimingBow;
    }

    public void setAimingBow(boolean aimingBow) {
        this.aimingBow = aimingBow;
    }
}
