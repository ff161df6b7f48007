/* Part of the stand-in server: in-memory implementation of the stand-in API types. */
package org.bukkit.craftbukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots are a plain array owned by this object, whereas the real CraftInventory wraps the server's
 * container, so no block, entity or viewer sees these slots.
 */
public class CraftInventory implements Inventory {
    protected final InventoryHolder holder;
    protected final InventoryType type;
    protected final ItemStack[] items;
    protected Component title;

    public CraftInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder;
        this.type = Objects.requireNonNull(type, "type");
        this.items = new ItemStack[size];
        this.title = title == null ? Component.translatable("container.chest") : title;
    }

    public CraftInventory(InventoryHolder holder, int size, Component title) {
        this(holder, InventoryType.CHEST, size, title);
    }

    public CraftInventory(InventoryHolder holder, InventoryType type) {
        this(holder, type, type.getDefaultSize(), null);
    }

    public Component title() { return title; }

    @Override
    public int getSize() { return items.length; }

    @Override
    public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) { items[index] = normalize(item); }

    /** Empty stacks are stored as null; others as a copy, as the real server copies into its own stack. */
    protected static ItemStack normalize(ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) return null;
        return item.clone();
    }

    /** Number of leading slots addItem may fill. */
    protected int getStorageSize() { return items.length; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        // A null array or element throws NullPointerException here, while the real server checks
        // both with Guava Preconditions and throws IllegalArgumentException with these messages.
        Objects.requireNonNull(toAdd, "Items cannot be null");
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = Objects.requireNonNull(toAdd[i], "ItemStack cannot be null").clone();
            while (item.getAmount() > 0) {
                int partial = firstPartial(item);
                if (partial == -1) {
                    int free = firstEmpty();
                    if (free == -1) {
                        leftover.put(i, item);
                        break;
                    }
                    int max = item.getMaxStackSize();
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(max, item.getAmount()));
                    items[free] = placed;
                    item.setAmount(item.getAmount() - placed.getAmount());
                } else {
                    ItemStack partialItem = items[partial];
                    int room = partialItem.getMaxStackSize() - partialItem.getAmount();
                    int moved = Math.min(room, item.getAmount());
                    partialItem.setAmount(partialItem.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < getStorageSize(); i++) {
            ItemStack at = items[i];
            if (at != null && at.getAmount() < at.getMaxStackSize() && at.isSimilar(item)) return i;
        }
        return -1;
    }

    private int firstEmpty() {
        for (int i = 0; i < getStorageSize(); i++) if (items[i] == null) return i;
        return -1;
    }

    @Override
    public ItemStack[] getContents() { return items.clone(); }

    @Override
    public void setContents(ItemStack[] newItems) {
        if (newItems.length > items.length)
            throw new IllegalArgumentException("Invalid inventory size (" + newItems.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < newItems.length ? newItems[i] : null);
    }

    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(items, 0, getStorageSize()); }

    @Override
    public void clear() { Arrays.fill(items, null); }

    @Override
    public InventoryType getType() { return type; }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + type + ", " + Arrays.toString(items) + "}"; }
}
