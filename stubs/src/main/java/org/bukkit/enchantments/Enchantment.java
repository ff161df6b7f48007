/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.craftbukkit.enchantments.CraftEnchantment;

public abstract class Enchantment implements Keyed {
    public static final Enchantment INFINITY = new CraftEnchantment("infinity", 1);
    public static final Enchantment LOOTING = new CraftEnchantment("looting", 3);
    public static final Enchantment UNBREAKING = new CraftEnchantment("unbreaking", 3);

    public abstract int getMaxLevel();

    public abstract int getStartLevel();
}
