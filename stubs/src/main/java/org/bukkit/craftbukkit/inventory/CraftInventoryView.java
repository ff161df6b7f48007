/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CraftInventoryView implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final Component title;
    private ItemStack cursor;

    public CraftInventoryView(Inventory top, Inventory bottom, HumanEntity player, Component title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    /** The view a player has with no container open: the 2x2 crafting grid over their own inventory. */
    public static CraftInventoryView playerView(HumanEntity player, Inventory playerInventory) {
        return new CraftInventoryView(new CraftInventory(player, InventoryType.CRAFTING), playerInventory, player,
                Component.translatable("container.crafting"));
    }

    public Component title() { return title; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public HumanEntity getPlayer() { return player; }
    /**
     * Returns the top inventory's type as is, while the real view reports CREATIVE for a crafting
     * view whose player is in creative mode, so the CREATIVE branch of convertSlot is reached here
     * only if the top inventory has that type itself.
     */
    public InventoryType getType() { return top.getType(); }
    /**
     * The cursor is kept in this view alone, whereas the real view reads and writes the player's
     * item on cursor, so two views of one player don't share it here.
     */
    public void setCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }
    @Override public ItemStack getCursor() { return cursor; }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) inventory.setItem(convertSlot(slot), item);
        else if (item != null) player.getWorld().dropItemNaturally(player.getLocation(), item);
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1) return null;
        if (rawSlot < 0 || rawSlot >= countSlots())
            throw new IllegalArgumentException("Slot " + rawSlot + " not in inventory view");
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        int numInTop = top.getSize();
        if (rawSlot < numInTop) return rawSlot;
        int slot = rawSlot - numInTop;
        if (getType() == InventoryType.CRAFTING || getType() == InventoryType.CREATIVE) {
            if (slot < 4) return 39 - slot;
            if (slot > 39) return slot;
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public int countSlots() { return top.getSize() + bottom.getSize(); }
}
