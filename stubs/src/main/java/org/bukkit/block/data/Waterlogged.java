/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {
    void setWaterlogged(boolean waterlogged);
}
