/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public abstract class BlockEvent extends org.bukkit.event.Event {
    protected Block block;

    public BlockEvent(Block theBlock) {
        this.block = theBlock;
    }
}
