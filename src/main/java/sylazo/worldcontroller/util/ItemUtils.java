/*
 * Reads and writes two persistent-data tags in the "sylazo" namespace: a boolean that marks plugin
 * items and a string id that names which item it is. It also turns legacy section-sign coded
 * strings into Adventure components for names and lore. isSimilar matches items by these ids when
 * both carry one.
 */
package sylazo.worldcontroller.util;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ItemUtils {

    /**
     * Parses section-sign color codes, the form Lang.getIn produces after translating '&' codes.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private static final NamespacedKey PLUGIN_ITEM_KEY = new NamespacedKey("sylazo", "plugin_item");
    private static final NamespacedKey ITEM_ID_KEY = new NamespacedKey("sylazo", "item_id");

    private ItemUtils() {
    }

    public static void setItemId(ItemMeta meta, String id) {
        // Writes to the meta only, so the caller must still pass the meta to
        // ItemStack.setItemMeta.
        meta.getPersistentDataContainer().set(ITEM_ID_KEY, PersistentDataType.STRING, id);
    }

    /**
     * Returns null for a null item, for an item without meta, or for one never given an id.
     */
    public static String getItemId(ItemStack item) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(ITEM_ID_KEY, PersistentDataType.STRING);
    }

    public static void setDisplayName(ItemMeta meta, String legacyText) {
        setDisplayName(meta, LEGACY.deserialize(legacyText));
    }

    public static void setDisplayName(ItemMeta meta, Component name) {
        meta.displayName(name);
        // Any name set through either overload also marks the item as a plugin item.
        meta.getPersistentDataContainer().set(PLUGIN_ITEM_KEY, PersistentDataType.BOOLEAN, true);
    }

    public static void markPluginItem(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(PLUGIN_ITEM_KEY, PersistentDataType.BOOLEAN, true);
        item.setItemMeta(meta);
    }

    public static void markPluginItem(ItemStack item, String id) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(PLUGIN_ITEM_KEY, PersistentDataType.BOOLEAN, true);
        meta.getPersistentDataContainer().set(ITEM_ID_KEY, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
    }

    public static boolean isPluginItem(ItemStack item) {
        if (item == null) return false;
        ItemMeta meta = item.getItemMeta();
        // Only the presence of the key counts, and the stored boolean value is not read.
        return meta != null && meta.getPersistentDataContainer().has(PLUGIN_ITEM_KEY, PersistentDataType.BOOLEAN);
    }

    public static void setLore(ItemMeta meta, List<String> legacyLines) {
        meta.lore(legacyLines.stream().map(line -> legacy(line)).toList());
    }

    private static Component legacy(String text) {
        return LEGACY.deserialize(text);
    }

    public static boolean isSimilar(ItemStack a, ItemStack b) {
        if (a == null || b == null) return false;
        String idA = getItemId(a);
        String idB = getItemId(b);
        // Two clocks with id "time" match even if their names differ by language. If either id is
        // missing, Bukkit's isSimilar compares type and meta instead.
        if (idA != null && idB != null) {
            return idA.equals(idB);
        }
        return a.isSimilar(b);
    }

}
