/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package com.github.retrooper.packetevents.protocol.world.states;

import java.util.Objects;
import org.bukkit.block.data.BlockData;

/** In the stand-in a block state is the Bukkit block data it was converted from. */
public class WrappedBlockState {
    private final BlockData blockData;

    public WrappedBlockState(BlockData blockData) {
        this.blockData = Objects.requireNonNull(blockData, "blockData");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WrappedBlockState w && blockData.equals(w.blockData);
    }

    @Override
    public int hashCode() {
        return blockData.hashCode();
    }

    @Override
    public String toString() {
        return "WrappedBlockState{" + blockData + "}";
    }
}
