/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package io.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import org.bukkit.block.data.BlockData;

public class SpigotConversionUtil {
    public static WrappedBlockState fromBukkitBlockData(BlockData blockData) {
        return new WrappedBlockState(blockData);
    }
}
