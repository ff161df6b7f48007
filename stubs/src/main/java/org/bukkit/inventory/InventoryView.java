/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    HumanEntity getPlayer();

    void setItem(int slot, ItemStack item);

    ItemStack getItem(int slot);

    ItemStack getCursor();

    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    int countSlots();
}
