/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH,
    MOVEMENT_SPEED,
    LUCK,
    SCALE,
    GRAVITY,
    JUMP_STRENGTH,
    BLOCK_INTERACTION_RANGE,
    ENTITY_INTERACTION_RANGE,
    SUBMERGED_MINING_SPEED,
    WATER_MOVEMENT_EFFICIENCY
}
