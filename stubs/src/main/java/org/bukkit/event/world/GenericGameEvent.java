/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event.world;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class GenericGameEvent extends org.bukkit.event.Event implements Cancellable {
    private final Location location;
    private final Entity entity;
    private int radius;

    public GenericGameEvent(Location location, Entity entity, int radius, boolean isAsync) {
        super(isAsync);
        this.location = location;
        this.entity = entity;
        this.radius = radius;
    }

    public Location getLocation() {
        return location;
    }

    public Entity getEntity() {
        return entity;
    }

    public int getRadius() {
        return radius;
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
