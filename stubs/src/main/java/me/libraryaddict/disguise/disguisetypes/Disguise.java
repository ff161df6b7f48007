/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package me.libraryaddict.disguise.disguisetypes;

import me.libraryaddict.disguise.DisguiseConfig;
import me.libraryaddict.disguise.utilities.DisguiseUtilities;
import org.bukkit.entity.Entity;

public abstract class Disguise {
    private final DisguiseType disguiseType;
    private Entity entity;
    private FlagWatcher watcher;
    private boolean disguiseInUse;
    private boolean viewSelfDisguise = true;
    private boolean hideArmorFromSelf;
    private boolean hideHeldItemFromSelf;
    private boolean scalePlayerToDisguise = true;
    private DisguiseConfig.TallSelfDisguise tallSelfDisguise = DisguiseConfig.TallSelfDisguise.SCALED;
    private DisguiseConfig.NotifyBar notifyBar = DisguiseConfig.NotifyBar.ACTION_BAR;

    protected Disguise(DisguiseType disguiseType) {
        this.disguiseType = disguiseType;
    }

    public DisguiseType getType() {
        return disguiseType;
    }

    public Disguise setEntity(Entity entity) {
        if (this.entity != null && this.entity != entity && disguiseInUse)
            throw new RuntimeException("This disguise is already in use! Try .clone()");
        this.entity = entity;
        return this;
    }

    public FlagWatcher getWatcher() {
        return watcher;
    }

    public Disguise setWatcher(FlagWatcher watcher) {
        this.watcher = watcher;
        return this;
    }

    /** Registers the disguise as its entity's active one, replacing any other. */
    public boolean startDisguise() {
        // Unlike the library, which fires a cancellable disguise event and sends packets to
        // viewers, this stub only marks the disguise in use and records it, and the self-view,
        // armour, held-item, scale and bar settings are merely stored.
        if (disguiseInUse) return false;
        if (entity == null) throw new IllegalStateException("No entity is assigned to this disguise!");
        disguiseInUse = true;
        Disguise old = DisguiseUtilities.addDisguise(entity.getUniqueId(), this);
        if (old != null && old != this) old.disguiseInUse = false;
        return true;
    }

    public boolean stopDisguise() {
        if (!disguiseInUse) return false;
        disguiseInUse = false;
        if (entity != null) DisguiseUtilities.removeDisguise(entity.getUniqueId(), this);
        return true;
    }

    public Disguise setViewSelfDisguise(boolean viewSelfDisguise) {
        this.viewSelfDisguise = viewSelfDisguise;
        return this;
    }

    public Disguise setHideArmorFromSelf(boolean hideArmor) {
        this.hideArmorFromSelf = hideArmor;
        return this;
    }

    public Disguise setHideHeldItemFromSelf(boolean hideHeldItem) {
        this.hideHeldItemFromSelf = hideHeldItem;
        return this;
    }

    public void setTallSelfDisguise(DisguiseConfig.TallSelfDisguise tallSelfDisguise) {
        this.tallSelfDisguise = tallSelfDisguise;
    }

    public void setNotifyBar(DisguiseConfig.NotifyBar notifyBar) {
        this.notifyBar = notifyBar;
    }

    public void setScalePlayerToDisguise(boolean scalePlayerToDisguise) {
        this.scalePlayerToDisguise = scalePlayerToDisguise;
    }
}
