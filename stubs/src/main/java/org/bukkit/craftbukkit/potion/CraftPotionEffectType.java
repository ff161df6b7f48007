/* Part of the stand-in server: in-memory implementation of the stand-in API type it extends. */
package org.bukkit.craftbukkit.potion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;
import org.bukkit.potion.PotionEffectType;

public class CraftPotionEffectType extends PotionEffectType {
    private static final class Registry {
        static final Map<NamespacedKey, PotionEffectType> BY_KEY = new ConcurrentHashMap<>();
    }
    private final int id;
    private final NamespacedKey key;

    public CraftPotionEffectType(int id, String key) {
        this.id = id;
        this.key = NamespacedKey.minecraft(key);
        Registry.BY_KEY.put(this.key, this);
    }

    public static PotionEffectType byKey(NamespacedKey key) {
        PotionEffectType.POISON.getKey();
        return Registry.BY_KEY.get(key);
    }

    public int getId() { return id; }
    @Override public NamespacedKey getKey() { return key; }
    /**
     * Just upper-cases the key; CraftBukkit's class returns legacy names, some unlike the key
     * (SLOW for slowness).
     */
    @Override public String getName() { return key.getKey().toUpperCase(Locale.ROOT); }
    @Override public String toString() { return "CraftPotionEffectType[" + key + "]"; }
}
