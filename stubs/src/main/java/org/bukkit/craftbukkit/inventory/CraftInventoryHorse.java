/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventoryHorse extends CraftInventoryAbstractHorse implements HorseInventory {
    public CraftInventoryHorse(InventoryHolder holder) {
        super(holder, 2);
    }

    @Override public ItemStack getArmor() { return getItem(1); }
    @Override public void setArmor(ItemStack stack) { setItem(1, stack); }
}
