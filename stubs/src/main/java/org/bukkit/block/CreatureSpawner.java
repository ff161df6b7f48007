/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends BlockState {
    EntityType getSpawnedType();
}
