/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** Armour is kept boots, leggings, chestplate, helmet, as Bukkit orders it. */
public class CraftEntityEquipment implements EntityEquipment {
    /**
     * Equipment is held only in these fields, with no entity behind it, whereas the real
     * CraftEntityEquipment reads and writes the living entity's own slots.
     */
    private ItemStack mainHand;
    private ItemStack offHand;
    private final ItemStack[] armor = new ItemStack[4];

    @Override public ItemStack getItemInMainHand() { return copy(mainHand); }
    @Override public void setItemInMainHand(ItemStack item) { mainHand = store(item); }
    @Override public ItemStack getItemInOffHand() { return copy(offHand); }
    @Override public void setItemInOffHand(ItemStack item) { offHand = store(item); }

    @Override
    public ItemStack[] getArmorContents() {
        ItemStack[] out = new ItemStack[4];
        for (int i = 0; i < 4; i++) out[i] = copy(armor[i]);
        return out;
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) armor[i] = store(items != null && i < items.length ? items[i] : null);
    }

    private static ItemStack store(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    private static ItemStack copy(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item.clone();
    }
}
