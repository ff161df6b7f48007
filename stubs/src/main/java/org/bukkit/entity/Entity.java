/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import io.papermc.paper.entity.TeleportFlag;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends org.bukkit.persistence.PersistentDataHolder {
    Location getLocation();
    void setVelocity(Vector velocity);
    Vector getVelocity();
    double getHeight();
    double getWidth();
    BoundingBox getBoundingBox();
    boolean isOnGround();
    boolean isInWater();
    World getWorld();
    boolean teleport(Location location);
    default boolean teleport(Location location, TeleportFlag... teleportFlags) {
        return this.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN, teleportFlags);
    }
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause, TeleportFlag... teleportFlags);
    List<Entity> getNearbyEntities(double x, double y, double z);
    int getEntityId();
    int getFireTicks();
    void setFireTicks(int ticks);
    void remove();
    boolean isDead();
    boolean isValid();
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    void setFallDistance(float distance);
    UUID getUniqueId();
    void setTicksLived(int value);
    EntityType getType();
    boolean isInsideVehicle();
    boolean leaveVehicle();
    Entity getVehicle();
    void setGlowing(boolean flag);
    void setInvulnerable(boolean flag);
    void setSilent(boolean flag);
    void setGravity(boolean gravity);
    void setPersistent(boolean persistent);
}
