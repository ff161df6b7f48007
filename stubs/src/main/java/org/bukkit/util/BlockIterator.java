/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Walks the blocks crossed by a line, in small steps, each block once. */
public class BlockIterator implements Iterator<Block> {
    private final World world;
    private final Vector pos;
    private final Vector step;
    private final int maxDistance;
    private double travelled;
    private Block next;
    private Block last;

    public BlockIterator(World world, Vector start, Vector direction, double yOffset, int maxDistance) {
        this.world = world;
        this.pos = start.clone().add(new Vector(0, yOffset, 0));
        this.step = direction.clone().normalize().multiply(0.05);
        this.maxDistance = maxDistance;
    }

    @Override public boolean hasNext() {
        while (next == null && (maxDistance <= 0 || travelled <= maxDistance)) {
            // Fixed 0.05 steps can skip a barely clipped corner; Bukkit steps block by block.
            Block b = world.getBlockAt(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());
            pos.add(step);
            travelled += 0.05;
            if (last == null || !b.getLocation().equals(last.getLocation())) next = b;
        }
        return next != null;
    }
    @Override public Block next() {
        if (!hasNext()) throw new NoSuchElementException();
        last = next; next = null;
        return last;
    }
}
