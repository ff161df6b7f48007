/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;

public class ChestedHorseWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.AbstractHorseWatcher {
    private boolean carryingChest;

    public ChestedHorseWatcher(Disguise disguise) {
        super(disguise);
    }

    public boolean isCarryingChest() {
        return carryingChest;
    }

    public void setCarryingChest(boolean carryingChest) {
        this.carryingChest = carryingChest;
    }
}
