/* Stand-in for the host API type of the same name: only what the Sylazo plug-in uses. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.craftbukkit.inventory.CraftItemMeta;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private CraftItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /**
     * This stub guesses the stack size from patterns in the material name, so any material it does
     * not match gets 64. Bukkit instead takes the size from the material's own data.
     */
    public int getMaxStackSize() {
        String n = type.name();
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL")
                || n.endsWith("_HOE") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS") || n.endsWith("_HORSE_ARMOR") || n.endsWith("_BUCKET") || n.endsWith("POTION")
                || n.endsWith("_BOAT") || n.endsWith("MINECART") || n.endsWith("_BED") || n.endsWith("SHULKER_BOX")
                || n.equals("BOW") || n.equals("CROSSBOW") || n.equals("TRIDENT") || n.equals("SHIELD") || n.equals("MACE")
                || n.equals("SADDLE") || n.equals("ELYTRA") || n.equals("TOTEM_OF_UNDYING") || n.equals("SHEARS")
                || n.equals("FISHING_ROD") || n.equals("FLINT_AND_STEEL") || n.equals("BRUSH") || n.equals("BUNDLE")
                || n.endsWith("_BUNDLE") || n.equals("WRITABLE_BOOK") || n.equals("ENCHANTED_BOOK"))
            return 1;
        if (n.equals("ENDER_PEARL") || n.equals("SNOWBALL") || n.equals("EGG") || n.equals("BUCKET")
                || n.endsWith("_SIGN") || n.equals("HONEY_BOTTLE") || n.equals("ARMOR_STAND") || n.endsWith("_BANNER")
                || n.equals("WRITTEN_BOOK"))
            return 16;
        return 64;
    }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? CraftItemMeta.forMaterial(type) : meta.asMetaFor(type);
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof CraftItemMeta craft)) throw new IllegalArgumentException("Unknown meta " + itemMeta);
        meta = craft.asMetaFor(type);
        return true;
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    public void addEnchantment(Enchantment ench, int level) {
        Objects.requireNonNull(ench, "Enchantment cannot be null");
        // Only the level bounds are checked in this stub; Bukkit also throws
        // IllegalArgumentException when the enchantment cannot be applied to this item type.
        if (level < ench.getStartLevel() || level > ench.getMaxLevel())
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level
                    + ", bounds are " + ench.getStartLevel() + " to " + ench.getMaxLevel() + ")");
        addUnsafeEnchantment(ench, level);
    }

    public void addUnsafeEnchantment(Enchantment ench, int level) {
        Objects.requireNonNull(ench, "Enchantment cannot be null");
        if (meta == null) meta = CraftItemMeta.forMaterial(type);
        if (meta != null) meta.addEnchant(ench, level, true);
    }

    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        if (type != stack.type || hasItemMeta() != stack.hasItemMeta()) return false;
        return !hasItemMeta() || meta.asMetaFor(type).equals(stack.meta.asMetaFor(type));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + amount;
        hash = hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
        return hash;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** YAML form: type, amount and the meta fields (only scalars and lists of strings). */
    public Map<String, Object> serialize() {
        // This stub writes the meta fields into the same flat map and adds no data-version entry,
        // unlike Bukkit, which adds a "v" entry and stores the meta as one object under a "meta"
        // key.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) out.put("amount", amount);
        if (hasItemMeta()) meta.serialize(out);
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        if (type == null) type = Material.AIR;
        int amount = args.get("amount") instanceof Number n ? n.intValue() : 1;
        ItemStack stack = new ItemStack(type, amount);
        CraftItemMeta meta = CraftItemMeta.forMaterial(type);
        if (meta != null) {
            meta.deserialize(args);
            if (!meta.isEmpty()) stack.meta = meta;
        }
        return stack;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
