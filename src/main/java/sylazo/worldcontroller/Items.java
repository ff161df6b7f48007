/*
 * Builds the plugin's tool items as localized ItemStacks. Each getter without arguments forwards
 * to its language overload with Lang.getDefaultLanguage(). Each overload hands build a material, a
 * fixed id and the language keys for the name and lore. build resolves every key through
 * Lang.getIn, stores the name and lore through ItemUtils, and tags the meta with the id.
 * ItemUtils.getItemId later reads that id back to recognise the item whatever language it was
 * built in.
 */
package sylazo.worldcontroller;

import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Factory for the plugin's wand items. Each method has an overload taking a language id so that
 * players receive the item name and lore in their own language.
 */
public class Items {

    /**
     * Private constructor, since the class only offers static factories and is never instantiated.
     */
    private Items() {
    }

    public static ItemStack getTimeItem() {
        // The default language is read on every call, so the result follows the most recent
        // Lang.load.
        return getTimeItem(Lang.getDefaultLanguage());
    }

    public static ItemStack getTimeItem(String lang) {
        return build(lang, Material.CLOCK, "time", "item.time.name",
                "item.time.lore1", "item.time.lore2", "item.time.lore3");
    }

    public static ItemStack getEntityHolder() {
        return getEntityHolder(Lang.getDefaultLanguage());
    }

    public static ItemStack getEntityHolder(String lang) {
        return build(lang, Material.STICK, "entity_holder", "item.entity_holder.name",
                "item.entity_holder.lore1", "item.entity_holder.lore2");
    }

    public static ItemStack getLightningRod() {
        return getLightningRod(Lang.getDefaultLanguage());
    }

    public static ItemStack getLightningRod(String lang) {
        return build(lang, Material.BLAZE_ROD, "lightning_rod", "item.lightning_rod.name",
                "item.lightning_rod.lore1", "item.lightning_rod.lore2");
    }

    public static ItemStack getBlockGravity() {
        return getBlockGravity(Lang.getDefaultLanguage());
    }

    public static ItemStack getBlockGravity(String lang) {
        return build(lang, Material.GRAVEL, "block_gravity", "item.block_gravity.name",
                "item.block_gravity.lore");
    }

    public static ItemStack getDrainer() {
        return getDrainer(Lang.getDefaultLanguage());
    }

    public static ItemStack getDrainer(String lang) {
        return build(lang, Material.BUCKET, "drainer", "item.drainer.name",
                "item.drainer.lore1", "item.drainer.lore2");
    }

    public static ItemStack getTsunamiWater() {
        return getTsunamiWater(Lang.getDefaultLanguage());
    }

    public static ItemStack getTsunamiWater(String lang) {
        // The id "tsunami_water" differs from the key prefix "item.water_tsunami".
        // ItemUtils.isSimilar stores and compares the id, so changing it alters which existing
        // items match. The keys only affect the displayed text.
        return build(lang, Material.WATER_BUCKET, "tsunami_water", "item.water_tsunami.name",
                "item.water_tsunami.lore1", "item.water_tsunami.lore2");
    }

    public static ItemStack getTsunamiLava() {
        return getTsunamiLava(Lang.getDefaultLanguage());
    }

    public static ItemStack getTsunamiLava(String lang) {
        return build(lang, Material.LAVA_BUCKET, "tsunami_lava", "item.lava_tsunami.name",
                "item.lava_tsunami.lore1", "item.lava_tsunami.lore2");
    }

    public static ItemStack getSnow() {
        return getSnow(Lang.getDefaultLanguage());
    }

    public static ItemStack getSnow(String lang) {
        return build(lang, Material.SNOWBALL, "snow", "item.snow.name",
                "item.snow.lore1", "item.snow.lore2", "item.snow.lore3");
    }

    public static ItemStack getMobSwitcher() {
        return getMobSwitcher(Lang.getDefaultLanguage());
    }

    public static ItemStack getMobSwitcher(String lang) {
        return build(lang, Material.GOLD_INGOT, "mob_switcher", "item.mob_mode.name",
                "item.mob_mode.lore");
    }

    public static ItemStack getWorldSwitcher() {
        return getWorldSwitcher(Lang.getDefaultLanguage());
    }

    public static ItemStack getWorldSwitcher(String lang) {
        return build(lang, Material.IRON_INGOT, "world_switcher", "item.world_mode.name",
                "item.world_mode.lore");
    }

    /**
     * Creates one stack of the material. If a key is missing from both the chosen language and
     * English, Lang.getIn returns the key text itself, so name and lore lines are never null.
     */
    private static ItemStack build(String lang, Material material, String id, String nameKey, String... loreKeys) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta itemMeta = itemStack.getItemMeta();
        // Setting the name through ItemUtils also sets the plugin-item marker, so
        // ItemUtils.isPluginItem is true for every stack built here.
        ItemUtils.setDisplayName(itemMeta, Lang.getIn(lang, nameKey));
        ItemUtils.setItemId(itemMeta, id);
        if (loreKeys.length > 0) {
            List<String> lore = new ArrayList<>();
            for (String key : loreKeys) {
                // Lore lines appear in the order the keys were passed.
                lore.add(Lang.getIn(lang, key));
            }
            ItemUtils.setLore(itemMeta, lore);
        }
        // Bukkit's getItemMeta returns a copy, so none of the changes above reach the stack until
        // the meta is written back here.
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }
}
