/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.inventory;

import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0-8 hotbar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public class CraftPlayerInventory extends CraftInventory implements PlayerInventory, org.bukkit.inventory.EntityEquipment {
    private static final int STORAGE = 36, BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private int heldItemSlot;

    public CraftPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, Component.translatable("container.inventory"));
    }

    @Override
    protected int getStorageSize() { return STORAGE; }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) holder; }

    @Override
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(items, BOOTS, HELMET + 1); }

    @Override
    public void setArmorContents(ItemStack[] armor) {
        if (armor == null) armor = new ItemStack[4];
        if (armor.length > 4) throw new IllegalArgumentException("Invalid inventory size (" + armor.length + "); expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < armor.length ? armor[i] : null);
    }

    @Override public ItemStack getHelmet() { return getItem(HELMET); }
    @Override public ItemStack getChestplate() { return getItem(CHESTPLATE); }
    @Override public ItemStack getLeggings() { return getItem(LEGGINGS); }
    @Override public ItemStack getBoots() { return getItem(BOOTS); }
    @Override public void setHelmet(ItemStack helmet) { setItem(HELMET, helmet); }
    @Override public void setChestplate(ItemStack chestplate) { setItem(CHESTPLATE, chestplate); }
    @Override public void setLeggings(ItemStack leggings) { setItem(LEGGINGS, leggings); }
    @Override public void setBoots(ItemStack boots) { setItem(BOOTS, boots); }

    @Override
    public ItemStack getItemInMainHand() { return orAir(getItem(heldItemSlot)); }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }

    @Override
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }

    @Override
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

    @Override
    public int getHeldItemSlot() { return heldItemSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot " + slot + " is not between 0 and 8 inclusive");
        // Only the field changes, while on the real server setting a player's held slot also sends
        // the new selection to their client.
        heldItemSlot = slot;
    }

    private static ItemStack orAir(ItemStack item) { return item != null ? item : new ItemStack(Material.AIR, 0); }
}
