/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

public interface EvokerFangs extends Entity {
    void setOwner(LivingEntity owner);
    void setAttackDelay(int delay);
}
