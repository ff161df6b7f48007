/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface MultipleFacing extends BlockData {
    void setFace(BlockFace face, boolean has);
}
