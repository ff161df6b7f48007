/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.block.BlockFace;

public interface MultipleFacing extends BlockData {
    boolean hasFace(BlockFace face);
    void setFace(BlockFace face, boolean has);
    Set<BlockFace> getFaces();
}
