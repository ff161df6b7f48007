/* Part of the stand-in server: the block data of one material. */
package org.bukkit.craftbukkit.block.data;

import java.util.EnumSet;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.MultipleFacing;

/**
 * Holds one material's block data, and only VINE gets per-face state. Facing's clone copies the
 * face set, so a clone never shares it with the original.
 */
public class CraftBlockData implements BlockData {
    private final Material material;

    protected CraftBlockData(Material material) { this.material = material; }

    public static BlockData of(Material material) {
        return material == Material.VINE ? new Facing(material) : new CraftBlockData(material);
    }

    public Material getMaterial() { return material; }

    /** A non-solid block stands on a solid one below it. */
    public boolean isSupported(Block block) {
        return material.isSolid() || block.getRelative(BlockFace.DOWN).getType().isSolid();
    }

    @Override public CraftBlockData clone() {
        try { return (CraftBlockData) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }

    @Override public String toString() { return "minecraft:" + material.name().toLowerCase(); }

    /** Vines and other blocks that hang on some of their faces. */
    static final class Facing extends CraftBlockData implements MultipleFacing {
        private Set<BlockFace> faces = EnumSet.noneOf(BlockFace.class);

        Facing(Material material) { super(material); }

        public void setFace(BlockFace face, boolean has) { if (has) faces.add(face); else faces.remove(face); }

        @Override public Facing clone() {
            Facing f = (Facing) super.clone();
            f.faces = EnumSet.noneOf(BlockFace.class);
            f.faces.addAll(faces);
            return f;
        }

        @Override public String toString() { return super.toString() + faces; }
    }
}
