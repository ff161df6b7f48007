/* Part of the stand-in server: in-memory implementation of the stand-in API type it extends. */
package org.bukkit.craftbukkit.enchantments;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

public class CraftEnchantment extends Enchantment {
    private static final class Registry {
        static final Map<NamespacedKey, Enchantment> BY_KEY = new ConcurrentHashMap<>();
    }
    private final NamespacedKey key;
    private final int maxLevel;

    public CraftEnchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        Registry.BY_KEY.put(this.key, this);
    }

    public static Enchantment byKey(NamespacedKey key) {
        Enchantment.INFINITY.getKey();
        return Registry.BY_KEY.get(key);
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public int getMaxLevel() { return maxLevel; }
    @Override public int getStartLevel() { return 1; }
    @Override public String toString() { return "Enchantment[" + key + "]"; }
}
