/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

public interface Mob extends LivingEntity, org.bukkit.loot.Lootable {
    void setTarget(LivingEntity target);
    LivingEntity getTarget();
    void setAggressive(boolean aggressive);
    boolean isLeftHanded();
    void setLeftHanded(boolean leftHanded);
}
