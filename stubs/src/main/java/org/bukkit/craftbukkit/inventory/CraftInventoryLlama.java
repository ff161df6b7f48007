/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.LlamaInventory;

public class CraftInventoryLlama extends CraftInventoryAbstractHorse implements LlamaInventory {
    public CraftInventoryLlama(InventoryHolder holder, int size) {
        super(holder, size);
    }

    @Override public ItemStack getDecor() { return getItem(1); }
    @Override public void setDecor(ItemStack decor) { setItem(1, decor); }
}
