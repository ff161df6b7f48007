/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface Enderman extends Monster {
    void setCarriedBlock(BlockData blockData);
}
