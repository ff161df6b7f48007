/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityToggleSwimEvent extends org.bukkit.event.entity.EntityEvent implements Cancellable {
    private final boolean isSwimming;

    public EntityToggleSwimEvent(LivingEntity livingEntity, boolean isSwimming) {
        super(livingEntity);
        this.isSwimming = isSwimming;
    }

    public boolean isSwimming() {
        return isSwimming;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
