/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> ENDERMAN_HOLDABLE = new SimpleTag("enderman_holdable", EnumSet.of(Material.GRASS_BLOCK, Material.DIRT, Material.GRAVEL, Material.CACTUS, Material.CARVED_PUMPKIN, Material.TNT));
    /**
     * SIGNS tags nothing here; Bukkit's includes every sign.
     */
    Tag<Material> SIGNS = new SimpleTag("signs", EnumSet.noneOf(Material.class));
    Tag<Material> WITHER_IMMUNE = new SimpleTag("wither_immune", EnumSet.of(Material.BARRIER, Material.BEDROCK));

    boolean isTagged(T item);

    /** The stand-in's fixed material tags. */
    record SimpleTag(String name, Set<Material> values) implements Tag<Material> {
        public boolean isTagged(Material item) { return values.contains(item); }
        public NamespacedKey getKey() { return NamespacedKey.minecraft(name); }
    }
}
