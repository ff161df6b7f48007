/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.Disguise;

public class LivingWatcher extends me.libraryaddict.disguise.disguisetypes.FlagWatcher {
    private float health = 1.0F;
    private boolean mainHandRaised;
    private double scale = 1.0;

    public LivingWatcher(Disguise disguise) {
        super(disguise);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isMainHandRaised() {
        return mainHandRaised;
    }

    public void setMainHandRaised(boolean mainHandRaised) {
        this.mainHandRaised = mainHandRaised;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}
