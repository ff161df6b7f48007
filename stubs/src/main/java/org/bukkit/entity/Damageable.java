/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);
    void damage(double amount, Entity source);
    double getHealth();
    void setHealth(double health);
    @Deprecated
    double getMaxHealth();
}
