/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes.watchers;

import java.util.UUID;
import me.libraryaddict.disguise.disguisetypes.Disguise;

public class AbstractHorseWatcher extends me.libraryaddict.disguise.disguisetypes.watchers.AgeableWatcher {
    private boolean tamed;
    private boolean saddled;
    private boolean eating;
    private boolean rearing;
    private UUID owner;

    public AbstractHorseWatcher(Disguise disguise) {
        super(disguise);
    }

    /**
     * These flags and the owner are only stored here; the library also sends each change to
     * viewers.
     */
    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    public boolean isSaddled() {
        return saddled;
    }

    public void setSaddled(boolean saddled) {
        this.saddled = saddled;
    }

    public boolean isEating() {
        return eating;
    }

    public void setEating(boolean eating) {
        this.eating = eating;
    }

    public boolean isRearing() {
        return rearing;
    }

    public void setRearing(boolean rearing) {
        this.rearing = rearing;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }
}
