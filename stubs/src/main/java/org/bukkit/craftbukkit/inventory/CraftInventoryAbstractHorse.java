/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slot 0 saddle, slot 1 armour or carpet, further slots the chest. */
public class CraftInventoryAbstractHorse extends CraftInventory implements AbstractHorseInventory {
    public CraftInventoryAbstractHorse(InventoryHolder holder, int size) {
        super(holder, InventoryType.CHEST, Math.max(2, size), Component.translatable("container.horse"));
    }

    @Override public ItemStack getSaddle() { return getItem(0); }
    @Override public void setSaddle(ItemStack stack) { setItem(0, stack); }
}
