/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import org.bukkit.Location;

public interface EnderDragon extends Mob, Enemy {
    void setPhase(Phase phase);
    void setPodium(Location location);

    enum Phase {
        CIRCLING,
        STRAFING,
        FLY_TO_PORTAL,
        LAND_ON_PORTAL,
        LEAVE_PORTAL,
        BREATH_ATTACK,
        SEARCH_FOR_BREATH_ATTACK_TARGET,
        ROAR_BEFORE_ATTACK,
        CHARGE_PLAYER,
        DYING,
        HOVER
    }
}
