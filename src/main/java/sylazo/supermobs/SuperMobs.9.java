package sylazo.supermobs;

import sylazo.Sylazo;
import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;
import me.libraryaddict.disguise.disguisetypes.DisguiseType;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class SuperMobs implements Listener {

    private final Set<UUID> ephemeralDisguise = new HashSet<>();
    private final NamespacedKey paletteTypeKey = new NamespacedKey(Sylazo.getInstance(), "palette_type");
    private final NamespacedKey paletteNavKey = new NamespacedKey(Sylazo.getInstance(), "palette_nav");
    private final NamespacedKey paletteCategoryKey = new NamespacedKey(Sylazo.getInstance(), "palette_category");
    private final NamespacedKey paletteBackKey = new NamespacedKey(Sylazo.getInstance(), "palette_back");
    /**
     * Built once from the server's EntityType list: only living, spawnable types, with players and
     * armor stands left out of the palette.
     */
    private static final List<EntityType> PALETTE_TYPES = Arrays.stream(EntityType.values())
        .filter(t -> t.isAlive() && t.isSpawnable() && t != EntityType.PLAYER && t != EntityType.ARMOR_STAND)
        .toList();

    private enum PaletteCategory {
        OVERWORLD(Material.GRASS_BLOCK),
        NETHER(Material.NETHERRACK),
        END(Material.END_STONE);

        private final Material icon;

        PaletteCategory(Material icon) {
            this.icon = icon;
        }

        private String nameKey() {
            return "mob.palette.category_" + name().toLowerCase();
        }
    }
    private static final Set<EntityType> END_PALETTE_TYPES = EnumSet.of(EntityType.ENDERMAN, EntityType.ENDER_DRAGON, EntityType.SHULKER, EntityType.ENDERMITE);
    private final Set<UUID> hotbarRebuilt = new HashSet<>();
    private final Map<UUID, Material> disguiseRangedWeapon = new HashMap<>();
    private final Map<UUID, UUID> disguiseSwitchTarget = new HashMap<>();
    private static final Comparator<EntityType> CREATIVE_ORDER;

    private int giveItems(Player player, Disguise disguise) {
        String lang = Lang.languageOf(player);
        Material ranged = disguiseRangedWeapon.get(player.getUniqueId());
        if(ranged == Material.BOW) {
            // Bow layouts fill hotbar slots from 2 upward, and the return value is the first free
            // slot after them; the illusioner's two extra items bracket the bow, giving slots 2, 3
            // and 4 and a return of 5.
            int next = 2;
            if(disguise.getType() == DisguiseType.ILLUSIONER)
                player.getInventory().setItem(next++, Items.getIllusionerItem(lang));
            if(disguise.getType() == DisguiseType.STRAY || disguise.getType() == DisguiseType.BOGGED) {
                ItemStack bow = new ItemStack(Material.BOW);
                bow.addUnsafeEnchantment(Enchantment.UNBREAKING, 10);
                ItemUtils.markPluginItem(bow, "disguise_bow");
                player.getInventory().setItem(next++, bow);
                ItemStack arrow = new ItemStack(Material.TIPPED_ARROW, 64);
                PotionMeta meta = (PotionMeta) arrow.getItemMeta();
                // The tipped arrow effect lasts 5 * 20 = 100 ticks, about five seconds; stray
                // arrows carry weakness and bogged arrows poison.
                meta.addCustomEffect(new PotionEffect(disguise.getType() == DisguiseType.STRAY ? PotionEffectType.WEAKNESS : PotionEffectType.POISON, 5 * 20, 0), true);
                arrow.setItemMeta(meta);
                ItemUtils.markPluginItem(arrow, "disguise_arrows");
                // Arrows always go to slot 9, the first main-inventory slot above the hotbar, so
                // they never take a hotbar slot counted by next.
                player.getInventory().setItem(9, arrow);
            } else {
                ItemStack bow = new ItemStack(Material.BOW);
                // Only the plain bow gets Infinity; the stray and bogged bows fire a stack of
                // tipped arrows instead.
                bow.addEnchantment(Enchantment.INFINITY, 1);
                bow.addUnsafeEnchantment(Enchantment.UNBREAKING, 10);
                ItemUtils.markPluginItem(bow, "disguise_bow");
                player.getInventory().setItem(next++, bow);
                ItemStack arrow = new ItemStack(Material.ARROW, 64);
                ItemUtils.markPluginItem(arrow, "disguise_arrows");
                player.getInventory().setItem(9, arrow);
            }
            if(disguise.getType() == DisguiseType.ILLUSIONER)
                player.getInventory().setItem(next++, Items.getIllusionerBlindnessItem(lang));
            return next;
        }
        if(ranged == Material.CROSSBOW) {
            ItemStack crossbow = new ItemStack(Material.CROSSBOW);
            crossbow.addUnsafeEnchantment(Enchantment.UNBREAKING, 10);
            ItemUtils.markPluginItem(crossbow, "disguise_crossbow");
            player.getInventory().setItem(2, crossbow);
            ItemStack arrow = new ItemStack(Material.ARROW, 64);
            ItemUtils.markPluginItem(arrow, "disguise_arrows");
            player.getInventory().setItem(9, arrow);
            return 3;
        }
        ItemStack ability = null;
        if(disguise.getType() == DisguiseType.CREEPER)
            ability = Items.getCreeperExploder(lang);
        else if(disguise.getType() == DisguiseType.GHAST)
            ability = Items.getGhastItem(lang);
        else if(disguise.getType() == DisguiseType.BLAZE)
            ability = Items.getBlazeItem(lang);
        else if(disguise.getType() == DisguiseType.ENDER_DRAGON)
            ability = Items.getDragonItem(lang);
        else if(disguise.getType() == DisguiseType.WITCH)
            ability = Items.getWitchItem(lang);
        else if (disguise.getType() == DisguiseType.DOLPHIN)
            ability = Items.getDolphinItem(lang);
        else if (disguise.getType() == DisguiseType.ENDERMAN)
            ability = Items.getEndermanItem(lang);
        else if (disguise.getType() == DisguiseType.BREEZE)
            ability = Items.getBreezeItem(lang);
        else if (disguise.getType() == DisguiseType.GUARDIAN)
            ability = Items.getGuardianItem(lang);
        else if (disguise.getType() == DisguiseType.ELDER_GUARDIAN)
            ability = Items.getElderGuardianItem(lang);
        else if (disguise.getType() == DisguiseType.WITHER)
            ability = Items.getWitherItem(lang);
        else if (disguise.getType() == DisguiseType.WARDEN)
            ability = Items.getWardenItem(lang);
        else if (disguise.getType() == DisguiseType.FROG)
            ability = Items.getFrogItem(lang);
        else if (disguise.getType() == DisguiseType.GOAT)
            ability = Items.getGoatItem(lang);
        else if (disguise.getType() == DisguiseType.AXOLOTL)
            ability = Items.getAxolotlItem(lang);
        else if (disguise.getType() == DisguiseType.CREAKING)
            ability = Items.getCreakingItem(lang);
        else if (disguise.getType() == DisguiseType.EVOKER)
            ability = Items.getEvokerFangsItem(lang);
        else if (isMountDisguise(disguise.getType()))
            ability = Items.getMountBuckItem(lang);
        // Every ability layout returns 4, so slot 3 counts as taken even when only the evoker puts
        // a second item there. With no ability item the return is 2, leaving slot 2 free.
        if(ability != null) {
            player.getInventory().setItem(2, ability);
            if (disguise.getType() == DisguiseType.EVOKER) {
                player.getInventory().setItem(3, Items.getEvokerVexItem(lang));
                return 4;
            }
            return 4;
        }
        return 2;
    }

    /**
     * Marks the player as rebuilt for the rest of the current tick only, since a task on the next
     * tick clears the mark. add returning false stops a second rebuild in the same tick from
     * scheduling another removal. While the plugin is disabled the scheduler cannot take tasks, so
     * nothing is marked.
     */
    private void markHotbarRebuilt(Player player) {
        Sylazo plugin = Sylazo.getInstance();
        if(!plugin.isEnabled())
            return;
        UUID uuid = player.getUniqueId();
        if(hotbarRebuilt.add(uuid))
            Bukkit.getScheduler().runTask(plugin, () -> hotbarRebuilt.remove(uuid));
    }

    /**
     * Fixed slots are 0 for the compass, 6 to 8 for nearest, random and undisguise, 34 for the
     * mount switcher and 35 for the palette. The disguise's own items fill from slot 2, and
     * inherited equipment starts at the first slot they leave free.
     */
    private void giveDisguisedLayout(Player player, Disguise disguise) {
        markHotbarRebuilt(player);
        String lang = Lang.languageOf(player);
        ItemStack compass = new ItemStack(Material.COMPASS);
        ItemUtils.markPluginItem(compass, "compass");
        player.getInventory().setItem(0, compass);
        int next = giveItems(player, disguise);
        player.getInventory().setItem(6, Items.getNearest(lang));
        player.getInventory().setItem(7, Items.getRandomMob(lang));
        player.getInventory().setItem(8, Items.getUndisguiser(lang));
        player.getInventory().setItem(35, Items.getMobPalette(lang));
        UUID switchId = disguiseSwitchTarget.get(player.getUniqueId());
        // The mount switcher is offered only while the stored partner still exists as a living
        // entity that can be transformed; a stale or missing UUID just leaves slot 34 empty.
        if(switchId != null && Bukkit.getEntity(switchId) instanceof LivingEntity partner && isTransformableTarget(partner))
            player.getInventory().setItem(34, Items.getMountSwitcher(lang));
        applyInheritedEquipment(player, next);
    }

    public void giveHotbar(Player player) {
        markHotbarRebuilt(player);
        String lang = Lang.languageOf(player);
        // The inventory is cleared before either layout is written, so items from the previous
        // layout never survive.
        player.getInventory().clear();
        Disguise activeDisguise = DisguiseAPI.getDisguise(player);
        if(activeDisguise != null) {
            giveDisguisedLayout(player, activeDisguise);
            return;
        }
        // Environments not listed, such as custom worlds, get no mob shortcuts in slots 4 to 7;
        // the End fills only 4 and 5.
        switch (player.getWorld().getEnvironment()) {
            case NORMAL -> {
                player.getInventory().setItem(4, Items.getItem(EntityType.ZOMBIE, lang));
                player.getInventory().setItem(5, Items.getItem(EntityType.SKELETON, lang));
                player.getInventory().setItem(6, Items.getItem(EntityType.CREEPER, lang));
                player.getInventory().setItem(7, Items.getItem(EntityType.ENDERMAN, lang));
            }
            case NETHER -> {
                player.getInventory().setItem(4, Items.getItem(EntityType.SKELETON, lang));
                player.getInventory().setItem(5, Items.getItem(EntityType.ENDERMAN, lang));
                player.getInventory().setItem(6, Items.getItem(EntityType.GHAST, lang));
                player.getInventory().setItem(7, Items.getItem(EntityType.BLAZE, lang));
            }
            case THE_END -> {
                player.getInventory().setItem(4, Items.getItem(EntityType.ENDERMAN, lang));
                player.getInventory().setItem(5, Items.getItem(EntityType.ENDER_DRAGON, lang));
            }
        }
        player.getInventory().setItem(0, Items.getNearest(lang));
        player.getInventory().setItem(1, Items.getRandomMob(lang));
        player.getInventory().setItem(2, Items.getMobPalette(lang));
        player.getInventory().setItem(8, sylazo.worldcontroller.Items.getWorldSwitcher(lang));
    }

    private boolean isSylazo(Player player) {
        return Sylazo.getInstance().dominuses.contains(player.getUniqueId());
    }

    private class MobPaletteHolder implements InventoryHolder {
        private final PaletteCategory category;
        private final int page;
        private Inventory inventory;

        private MobPaletteHolder(PaletteCategory category, int page) {
            this.category = category;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private class PaletteMenuHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * NETHER is checked before END, so a type in both sets is filed as NETHER; anything in neither
     * falls to OVERWORLD.
     */
    private static PaletteCategory categoryOf(EntityType type) {
        if(NETHER_PALETTE_TYPES.contains(type))
            return PaletteCategory.NETHER;
        if(END_PALETTE_TYPES.contains(type))
            return PaletteCategory.END;
        return PaletteCategory.OVERWORLD;
    }

    /**
     * A null category means every palette type with no filter. The result is sorted by
     * CREATIVE_ORDER, so page contents and slot positions follow that comparator.
     */
    private static List<EntityType> paletteTypes(PaletteCategory category) {
        return PALETTE_TYPES.stream()
            .filter(type -> category == null || categoryOf(type) == category)
            .sorted(CREATIVE_ORDER)
            .toList();
    }

    public static List<String> paletteCategoryNames() {
        return Arrays.stream(PaletteCategory.values()).map(c -> c.name().toLowerCase()).toList();
    }

    public boolean openPaletteCategory(Player player, String name) {
        for (PaletteCategory category : PaletteCategory.values()) {
            if(category.name().equalsIgnoreCase(name)) {
                openMobPalette(player, category, 0);
                return true;
            }
        }
        return false;
    }

    public void openPaletteMenu(Player player) {
        PaletteMenuHolder holder = new PaletteMenuHolder();
        // The holder gets its inventory after creation because createInventory needs the holder
        // first; click handlers find these menus by the holder type.
        Inventory inv = Bukkit.createInventory(holder, 27, LegacyComponentSerializer.legacySection().deserialize(Lang.get(player, "mob.palette.categories_title")));
        holder.inventory = inv;
        PaletteCategory[] categories = PaletteCategory.values();
        for (int i = 0; i < categories.length; i++) {
            PaletteCategory category = categories[i];
            ItemStack icon = new ItemStack(category.icon);
            ItemMeta meta = icon.getItemMeta();
            ItemUtils.setDisplayName(meta, Lang.get(player, category.nameKey()));
            ItemUtils.setLore(meta, List.of(Lang.get(player, "mob.palette.category_lore", String.valueOf(paletteTypes(category).size()))));
            meta.getPersistentDataContainer().set(paletteCategoryKey, PersistentDataType.STRING, category.name());
            icon.setItemMeta(meta);
            // Category icons sit at slots 11, 13 and 15, the middle row of the 27-slot menu with a
            // gap between each; more than eight categories would run past slot 26.
            inv.setItem(11 + (i * 2), icon);
        }
        player.openInventory(inv);
    }

    private void openMobPalette(Player player, int page) {
        openMobPalette(player, null, page);
    }

    private void openMobPalette(Player player, PaletteCategory category, int page) {
        List<EntityType> types = paletteTypes(category);
        // Ceiling division into pages of 45 grid slots, never fewer than one page so an empty
        // category still opens: 0 types give 1 page, 45 give 1, 46 give 2.
        int pages = Math.max(1, (types.size() + 45 - 1) / 45);
        // Clamps a requested page into 0..pages-1, so navigation past either end, or a stale page
        // after the list shrank, lands on the nearest valid page instead of an empty grid.
        page = Math.max(0, Math.min(page, pages - 1));
        MobPaletteHolder holder = new MobPaletteHolder(category, page);
        String title = category == null
            ? Lang.get(player, "mob.palette.title", String.valueOf(page + 1), String.valueOf(pages))
            : Lang.get(player, "mob.palette.category_title", ChatColor.stripColor(Lang.get(player, category.nameKey())), String.valueOf(page + 1), String.valueOf(pages));
        Inventory inv = Bukkit.createInventory(holder, 54, LegacyComponentSerializer.legacySection().deserialize(title));
        holder.inventory = inv;
        // Only slots 0-44 hold mobs; the bottom row of the 54-slot inventory is kept for previous
        // (45), back (49) and next (53).
        for (int i = 0; i < 45; i++) {
            int index = (page * 45) + i;
            if(index >= types.size())
                break;
            EntityType type = types.get(index);
            ItemStack icon = new ItemStack(paletteIcon(type));
            ItemMeta meta = icon.getItemMeta();
            meta.displayName(Component.translatable(type).color(NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
            ItemUtils.setLore(meta, List.of(Lang.get(player, "mob.palette.left"), Lang.get(player, "mob.palette.right")));
            meta.getPersistentDataContainer().set(paletteTypeKey, PersistentDataType.STRING, type.name());
            icon.setItemMeta(meta);
            inv.setItem(i, icon);
        }
        if(page > 0)
            inv.setItem(45, paletteNavItem(player, "mob.palette.prev", -1));
        if(page < pages - 1)
            inv.setItem(53, paletteNavItem(player, "mob.palette.next", 1));
        if(category != null)
            inv.setItem(49, paletteBackItem(player));
        player.openInventory(inv);
    }

    private ItemStack paletteNavItem(Player player, String key, int direction) {
        ItemStack arrow = new ItemStack(Material.ARROW);
        ItemMeta meta = arrow.getItemMeta();
        ItemUtils.setDisplayName(meta, Lang.get(player, key));
        meta.getPersistentDataContainer().set(paletteNavKey, PersistentDataType.INTEGER, direction);
        arrow.setItemMeta(meta);
        return arrow;
    }

    private ItemStack paletteBackItem(Player player) {
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta meta = back.getItemMeta();
        ItemUtils.setDisplayName(meta, Lang.get(player, "mob.palette.back"));
        meta.getPersistentDataContainer().set(paletteBackKey, PersistentDataType.BYTE, (byte) 1);
        back.setItemMeta(meta);
        return back;
    }

    private static Material paletteIcon(EntityType type) {
        // Prefers the matching spawn egg by name. The dragon and wither get head items, and any
        // other type without an egg falls back to a plain egg.
        Material egg = Material.matchMaterial(type.name() + "_SPAWN_EGG");
        if(egg != null)
            return egg;
        if(type == EntityType.ENDER_DRAGON)
            return Material.DRAGON_HEAD;
        if(type == EntityType.WITHER)
            return Material.WITHER_SKELETON_SKULL;
        return Material.EGG;
    }

    @EventHandler
    public void onMountSwitcherClick(InventoryClickEvent event) {
        if(!(event.getWhoClicked() instanceof Player player) || !isSylazo(player))
            return;
        // Checked against the generic switcher item, so a click on it anywhere, in any inventory,
        // triggers a switch, but only while disguised.
        if(!ItemUtils.isSimilar(event.getCurrentItem(), Items.getMountSwitcher()))
            return;
        event.setCancelled(true);
        if(DisguiseAPI.getDisguise(player) == null)
            return;
        player.closeInventory();
        switchMount(player);
    }

    @EventHandler
    public void onMobPaletteItemClick(InventoryClickEvent event) {
        if(!(event.getWhoClicked() instanceof Player player) || !isSylazo(player))
            return;
        if(!ItemUtils.isSimilar(event.getCurrentItem(), Items.getMobPalette()))
            return;
        event.setCancelled(true);
        // The palette opens on the next tick, because opening an inventory inside a click event on
        // the current one is not reliable. Sylazo status is checked again, since it may have
        // changed by then.
        Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> {
            if(isSylazo(player))
                openMobPalette(player, 0);
        });
    }

    @EventHandler
    public void onPaletteMenuClick(InventoryClickEvent event) {
        // Every click is cancelled while this menu is on top, including clicks in the player's own
        // inventory, so nothing can be moved in or out. Only top-inventory clicks are then acted
        // on.
        if(!(event.getView().getTopInventory().getHolder() instanceof PaletteMenuHolder))
            return;
        event.setCancelled(true);
        if(!(event.getWhoClicked() instanceof Player player) || !isSylazo(player))
            return;
        if(event.getClickedInventory() != event.getView().getTopInventory())
            return;
        ItemStack clicked = event.getCurrentItem();
        if(clicked == null || !clicked.hasItemMeta())
            return;
        String categoryName = clicked.getItemMeta().getPersistentDataContainer().get(paletteCategoryKey, PersistentDataType.STRING);
        if(categoryName == null)
            return;
        PaletteCategory category;
        try {
            // The stored name comes from item data and may not match any current constant, so an
            // unknown name is ignored instead of throwing.
            category = PaletteCategory.valueOf(categoryName);
        } catch (IllegalArgumentException e) {
            return;
        }
        openMobPalette(player, category, 0);
    }

    @EventHandler
    public void onPaletteClick(InventoryClickEvent event) {
        if(!(event.getView().getTopInventory().getHolder() instanceof MobPaletteHolder holder))
            return;
        event.setCancelled(true);
        if(!(event.getWhoClicked() instanceof Player player) || !isSylazo(player))
            return;
        if(event.getClickedInventory() != event.getView().getTopInventory())
            return;
        ItemStack clicked = event.getCurrentItem();
        if(clicked == null || !clicked.hasItemMeta())
            return;
        // The back, nav and mob tags are checked in that order, and each item carries only one of
        // them.
        if(clicked.getItemMeta().getPersistentDataContainer().has(paletteBackKey, PersistentDataType.BYTE)) {
            openPaletteMenu(player);
            return;
        }
        Integer nav = clicked.getItemMeta().getPersistentDataContainer().get(paletteNavKey, PersistentDataType.INTEGER);
        if(nav != null) {
            // The page may step out of range; openMobPalette clamps it.
            openMobPalette(player, holder.category, holder.page + nav);
            return;
        }
        String typeName = clicked.getItemMeta().getPersistentDataContainer().get(paletteTypeKey, PersistentDataType.STRING);
        if(typeName == null)
            return;
        EntityType type;
        try {
            type = EntityType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Right click spawns a fresh mob to disguise as; left click takes the nearest existing one
        boolean create = event.isRightClick();
        // Closing the inventory and spawning wait for the next tick, outside the click event.
        // Sylazo status is checked again after the delay.
        Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> {
            player.closeInventory();
            if(!isSylazo(player))
                return;
            if(create) {
                Entity entity = player.getWorld().spawnEntity(player.getLocation(), type, CreatureSpawnEvent.SpawnReason.CUSTOM);
                if(entity instanceof LivingEntity finalEntity) {
                    disguise(player, finalEntity);
                    // Only disguises made from a freshly spawned mob are marked ephemeral; taking
                    // over an existing mob leaves the flag unchanged.
                    ephemeralDisguise.add(player.getUniqueId());
                }
                return;
            }
            Class<? extends Entity> entityClass = type.getEntityClass();
            // Types with no entity class, or whose class is not a living one, are skipped with no
            // message.
            if(entityClass != null && LivingEntity.class.isAssignableFrom(entityClass)) {
                LivingEntity nearest = getNearestEntity(player, entityClass.asSubclass(LivingEntity.class));
                if(nearest == null) {
                    player.sendMessage(mobMessage(player, "mob.no_specific_mob", type));
                    return;
                }
                disguise(player, nearest);
            }
        });
    }
}
