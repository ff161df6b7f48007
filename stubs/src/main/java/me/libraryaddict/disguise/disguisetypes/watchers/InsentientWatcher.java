/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;
import org.bukkit.inventory.MainHand;

public class InsentientWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher {
    private boolean enraged;
    private MainHand mainHand = MainHand.RIGHT;

    public InsentientWatcher(Disguise disguise) {
        super(disguise);
    }

    public boolean isEnraged() {
        return enraged;
    }

    public void setEnraged(boolean enraged) {
        this.enraged = enraged;
    }

    public void setMainHand(MainHand mainHand) {
        this.mainHand = mainHand;
    }
}
