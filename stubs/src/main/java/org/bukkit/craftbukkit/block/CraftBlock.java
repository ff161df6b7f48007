/* Part of the stand-in server: a block position in a stand-in world. */
package org.bukkit.craftbukkit.block;

import java.util.Objects;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.BoundingBox;

/**
 * Represents a block as a world plus coordinates, and reads and writes its data through the
 * CraftWorld. getState gives a spawner view only for SPAWNER blocks.
 */
public class CraftBlock implements Block {
    private final CraftWorld world;
    private final int x, y, z;

    public CraftBlock(CraftWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return getBlockData().getMaterial(); }
    public void setType(Material type) { world.setBlockData(x, y, z, type.createBlockData()); }
    public BlockData getBlockData() { return world.getBlockData(x, y, z).clone(); }
    public void setBlockData(BlockData data) { world.setBlockData(x, y, z, data); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isReplaceable() { return !getType().isSolid(); }
    public boolean breakNaturally() { if (isEmpty()) return false; setType(Material.AIR); return true; }
    /** Plains everywhere: the nether is hot, the rest mild. */
    public double getTemperature() { return world.getEnvironment() == World.Environment.NETHER ? 2.0 : 0.8; }
    public BoundingBox getBoundingBox() {
        return getType().isSolid() ? new BoundingBox(x, y, z, x + 1, y + 1, z + 1) : new BoundingBox(x, y, z, x, y, z);
    }

    public BlockState getState() {
        if (getType() == Material.SPAWNER) return new Spawner();
        return new State();
    }

    public Chunk getChunk() {
        int cx = x >> 4, cz = z >> 4;
        return new Chunk() {
            public Entity[] getEntities() {
                return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == cx && e.getLocation().getBlockZ() >> 4 == cz).toArray(Entity[]::new);
            }
        };
    }

    private class State implements BlockState {
        public Location getLocation() { return CraftBlock.this.getLocation(); }
    }

    /** A spawner's mob is kept with the world's spawner types (a pig when none was set). */
    private class Spawner extends State implements CreatureSpawner {
        public EntityType getSpawnedType() { return world.getSpawnerType(x, y, z); }
    }

    @Override public boolean equals(Object o) { return o instanceof CraftBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "CraftBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
