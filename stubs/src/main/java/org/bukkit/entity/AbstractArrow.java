/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    double getDamage();
    void setDamage(double damage);
    PickupStatus getPickupStatus();
    void setPickupStatus(PickupStatus status);

    enum PickupStatus {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
