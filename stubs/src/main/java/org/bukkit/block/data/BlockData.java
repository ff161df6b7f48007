/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.Block;

public interface BlockData extends Cloneable {
    Material getMaterial();
    boolean isSupported(Block block);
    BlockData clone();
}
