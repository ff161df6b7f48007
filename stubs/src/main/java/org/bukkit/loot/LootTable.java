/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.loot;

import java.util.Collection;
import java.util.Random;
import org.bukkit.inventory.ItemStack;

public interface LootTable extends org.bukkit.Keyed {
    Collection<ItemStack> populateLoot(Random random, LootContext context);
}
