package sylazo;
import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.libraryaddict.disguise.DisguiseAPI;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerRecipeDiscoverEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    public Set<UUID> dominuses;
    private Random random;
    private Map<UUID, Entity> heldEntities;
    private BukkitTask timeTask;
    private final Set<UUID> recentPluginDrop = new HashSet<>();
    /** Raw inventory slot of the plugin item each player most recently picked
     * up from, so a throw can return it exactly where it came from. Only
     * plugin-item pickups are recorded, not every normal pickup. */
    private final Map<UUID, Integer> pluginPickupRawSlot = new HashMap<>();
    /** Plugin items cleared from a player's own inventory by creative-mode
     * clicks, keyed by slot, so closing the inventory can put back any that
     * were not really dropped. Only plugin items are ever recorded.
     */
    private final Map<UUID, LinkedHashMap<Integer, ItemStack>> creativeClearedPluginItems = new HashMap<>();
    /** Sylazo players who currently have an inventory screen open: added on
     * any inventory click, removed when the inventory is closed.
     */
    private final Set<UUID> inventoryScreenOpen = new HashSet<>();
    @EventHandler
    public void onServerListPing(ServerListPingEvent event) {
        // With no sylazo players, nobody can be hidden, so the list isn't walked at all.
        if (dominuses.isEmpty()) return;
        try {
            // Some server builds hand out a player list that can't be changed. The removal then
            // throws, the catch below swallows it, and the ping is answered with every player
            // still listed.
            Iterator<Player> it = event.iterator();
            while (it.hasNext()) {
                Player p = it.next();
                if (isSylazo(p) && getPlayerConfig(p.getUniqueId()).isPlayersHidePresence())
                    it.remove();
            }
        } catch (UnsupportedOperationException ignored) {}
    }

    @EventHandler
    public void onRecipeDiscover(PlayerRecipeDiscoverEvent event) {
        if (isSylazo(event.getPlayer()))
            event.setCancelled(true);
    }

    /** A sylazo player can't drop a plugin item into the world. The drop is
     * cancelled and the player is marked as having just tried, until the
     * next tick.
     */
    @EventHandler
    public void onEntityDropItemEvent(PlayerDropItemEvent event) {
        if (dominuses.contains(event.getPlayer().getUniqueId()) 
            && ItemUtils.isPluginItem(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
            UUID uuid = event.getPlayer().getUniqueId();
            recentPluginDrop.add(uuid);
            // The mark lasts only until the next tick: the scheduled task runs then and removes
            // it. A repeated drop in the same tick adds the same UUID to the set again, which
            // changes nothing.
            Bukkit.getScheduler().runTask(this, () -> recentPluginDrop.remove(uuid));
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p) 
            || !isSylazo(p))
        return;
        // Any click means an inventory screen is open.
        inventoryScreenOpen.add(p.getUniqueId());
        // Bundles can't hold plugin items, no matter which slot either side
        // is in or which click type: dropping a plugin item onto one, or
        // picking one up into one.
        ItemStack current = event.getCurrentItem(), cursor = event.getCursor();
        if (isBundle(cursor) && ItemUtils.isPluginItem(current)
            || isBundle(current) && ItemUtils.isPluginItem(cursor)) {
            event.setCancelled(true);
            return;
        }
        // Remember which slot a plugin item was picked up from, so a throw
        // can put it back exactly where it came from. Only an empty cursor
        // means a genuine pickup.
        if (event.getRawSlot() >= 0 && ItemUtils.isPluginItem(current)
            && (cursor == null || cursor.getType().isAir()))
            pluginPickupRawSlot.put(p.getUniqueId(), event.getRawSlot());
        // In creative mode a click can clear a slot outright; remember plugin
        // items taken out of the player's own inventory so they can be
        // restored when the inventory is closed.
        if (event instanceof InventoryCreativeEvent
            && event.getRawSlot() >= 0
            && ItemUtils.isPluginItem(current)
            && !ItemUtils.isSimilar(cursor, current)
            && event.getClickedInventory() != null
            && event.getClickedInventory().getType() == InventoryType.PLAYER) {
            // Slots are kept in insertion order, and a later clear of the same slot replaces the
            // earlier record. Restoring then follows the order in which the slots were first
            // cleared.
            creativeClearedPluginItems.computeIfAbsent(p.getUniqueId(), k -> new LinkedHashMap<>())
                .put(event.getSlot(), current.clone());
        }
        // A plugin item thrown out of the inventory window: the throw is
        // cancelled and the item is put back.
        if (event.getSlotType() == InventoryType.SlotType.OUTSIDE
            && ItemUtils.isPluginItem(cursor)) {
            // A tick later, after the click has been handled, the item is
            // taken off the cursor and put back into the slot it was picked
            // up from if that is still empty, otherwise into the inventory.
            event.setCancelled(true);
            UUID uuid = p.getUniqueId();
            recentPluginDrop.add(uuid);
            ItemStack item = cursor.clone();
            // The remembered slot is removed here, not just read. A later throw with no fresh
            // pickup then goes to the inventory rather than to a stale slot.
            Integer slot = pluginPickupRawSlot.remove(p.getUniqueId());
            // The item is put back one tick later, after the server has finished handling the
            // cancelled click. Doing it inside the event could be overwritten by that handling.
            // The clone and the slot are taken now, because the cursor and the map may change
            // before the task runs.
            Bukkit.getScheduler().runTask(this, () -> {
                recentPluginDrop.remove(uuid);
                // The cursor is cleared before the item is placed. Otherwise the player would keep
                // a second copy on the cursor.
                p.setItemOnCursor(null);
                InventoryView view = p.getOpenInventory();
                if (slot != null 
                    && slot >= 0
                    && slot < view.countSlots()) {
                    ItemStack at = view.getItem(slot);
                    if (at == null 
                        || at.getType().isAir()) {
                        view.setItem(slot, item);
                        return;
                    }
                }
                // Otherwise anywhere free it is, falling back to the
                // player inventory's own overflow handling if there's no
                // room anywhere at all.
                restoreToInventory(p, item);
            });
            return;
        }
        // The player's own inventory view (with its 2x2 crafting grid) needs
        // no further checks.
        if (event.getView().getTopInventory()
            .getType() 
            == InventoryType.CRAFTING)
            return;
        int topSize = event.getView().getTopInventory().getSize();
        int raw = event.getRawSlot();
        // Raw slots number the top inventory first, from 0 to topSize - 1, and then the player's
        // inventory. A click outside the window has a negative raw slot, so it never counts as a
        // click in the top inventory.
        boolean clickInTop = raw >= 0 && raw < topSize;
        // A plugin item on the cursor being placed into the top inventory.
        if (clickInTop && ItemUtils.isPluginItem(cursor)) {
            event.setCancelled(true);
            return;
        }
        // A plugin item shift-clicked from the player's inventory into the
        // top inventory.
        if (!clickInTop
            && event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY 
            && ItemUtils.isPluginItem(current)) {
            event.setCancelled(true);
            return;
        }
        // Number-key hotbar swaps and F (swap-offhand) that would move a
        // plugin item into the top inventory.
        ItemStack swapped = event.getClick() == ClickType.SWAP_OFFHAND ? p.getInventory().getItemInOffHand()
            : event.getHotbarButton() >= 0 ? p.getInventory().getItem(event.getHotbarButton()) : null;
        if (clickInTop && ItemUtils.isPluginItem(swapped))
            event.setCancelled(true);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player p) 
            || !isSylazo(p))
            return;
        inventoryScreenOpen.remove(p.getUniqueId());
        restoreClearedPluginItems(p);
    }

    /**
     * Restores the plugin items cleared out of the inventory by creative-mode
     * clicks, putting each back at its old slot (or, if that's since been
     * taken, into the inventory elsewhere). Items already back in the
     * inventory are skipped.
     */
    private void restoreClearedPluginItems(Player p) {
        LinkedHashMap<Integer, ItemStack> cleared = creativeClearedPluginItems.remove(p.getUniqueId());
        if (cleared == null) return;
        for (Map.Entry<Integer, ItemStack> e : cleared.entrySet()) {
            ItemStack item = e.getValue();
            // Back in place anywhere at all means nothing's missing.
            if (containsSimilar(p.getInventory().getContents(), item)) continue;
            int slot = e.getKey();
            ItemStack at = slot >= 0 && slot < p.getInventory().getSize()
                ? p.getInventory().getItem(slot) : null;
            // The slot bound is checked again here because the stored slot is a player-inventory
            // slot index, which must be within getSize() before setItem is used.
            if (slot >= 0 && slot < p.getInventory().getSize() 
                && (at == null || at.getType().isAir()))
                p.getInventory().setItem(slot, item);
            else
                restoreToInventory(p, item);
        }
    }

    /**
     * Puts one item back inside the player's main inventory (slots 9 to 35),
     * into the first free slot there if there is one, falling back to the
     * inventory's own addItem handling otherwise.
     */
    private static void restoreToInventory(Player p, ItemStack item) {
        // Not Inventory.addItem first: that stacks onto any matching slot.
        // The item goes alone into the first empty main-inventory slot.
        for (int i = 9; i < 36; i++) {
            ItemStack at = p.getInventory().getItem(i);
            if (at == null || at.getType().isAir()) {
                p.getInventory().setItem(i, item);
                return;
            }
        }
        p.getInventory().addItem(item);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player p) 
            || !isSylazo(p))
            return;
        if (!ItemUtils.isPluginItem(event.getOldCursor()))
            return;
        Inventory top = event.getView().getTopInventory();
        // Dragging within the player's own inventory view is not restricted.
        if (top.getType() == InventoryType.CRAFTING)
            return;
        for (int rawSlot : event.getRawSlots()) {
            // The drag is cancelled if even one of the slots it would touch lies in the top
            // inventory, even when the other slots are in the player's own inventory.
            if (rawSlot < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // A sylazo victim never leaves plugin items behind. This happens before the message
        // checks, so it applies even when nothing is hidden.
        if (isSylazo(victim))
            event.getDrops().removeIf(ItemUtils::isPluginItem);
        Component original = event.deathMessage();
        if (original == null) return;
        Player killer = victim.getKiller();
        boolean victimSylazo = isSylazo(victim);
        // A self-kill is treated as having no killer. A sylazo player who kills themself only
        // counts as the victim.
        boolean killerSylazo = killer != null 
            && !killer.equals(victim)
            && isSylazo(killer);
        SylazoConfig victimCfg = victimSylazo ? getPlayerConfig(victim.getUniqueId()) : null;
        SylazoConfig killerCfg = killerSylazo ? getPlayerConfig(killer.getUniqueId()) : null;
        boolean victimHides = victimCfg != null 
            && (victimCfg.isPlayersHidePresence() 
                || victimCfg.isSylazoHidePresence());
        boolean killerHides = killerCfg != null 
            && (killerCfg.isPlayersHidePresence()
                 || killerCfg.isSylazoHidePresence());
        // When neither side hides, the normal broadcast stays untouched.
        if (!victimHides && !killerHides) return;
        // The broadcast is suppressed and the message is sent per observer:
        // a hidden victim's death isn't shown at all, a hidden killer's kill
        // is shown as a generic death. Whether sylazo observers or other
        // players are hidden from depends on the hiding player's config.
        event.deathMessage(null);
        Component generic = Component.translatable("death.attack.generic", victim.displayName());
        for (Player observer : Bukkit.getOnlinePlayers()) {
            if (observer.equals(victim)
                 || observer.equals(killer)) {
                // The victim and the killer always see the real message.
                observer.sendMessage(original);
                continue;
            }
            boolean observerIsSylazo = isSylazo(observer);
            // The victim's and killer's flags are read against the kind of observer. A victim who
            // hides only from sylazo players, for example, is still shown to everyone else.
            boolean victimHidden = victimCfg != null && (observerIsSylazo ? victimCfg.isSylazoHidePresence() : victimCfg.isPlayersHidePresence());
            boolean killerHidden = killerCfg != null && (observerIsSylazo ? killerCfg.isSylazoHidePresence() : killerCfg.isPlayersHidePresence());
            if (victimHidden) continue;
            observer.sendMessage(killerHidden ? generic : original);
        }
        // The console always receives the real message, whatever is hidden from players.
        Bukkit.getConsoleSender().sendMessage(original);
    }

    @EventHandler
    public void onEntityShootBow(EntityShootBowEvent event) { 
        if (event.getEntity() instanceof Player p && isSylazo(p) && event.getProjectile() instanceof AbstractArrow arrow) 
            arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
    }

    private static boolean isBundle(ItemStack item) {
        // The match is on the name's ending, so any material whose name ends in BUNDLE counts,
        // coloured variants included.
        return item != null && item.getType().name().endsWith("BUNDLE");
    }

    private static boolean containsSimilar(ItemStack[] contents, ItemStack item) {
        for (ItemStack it : contents) {
            if (ItemUtils.isSimilar(it, item)) {
                return true;
            }
        }
        return false;
    }

    @EventHandler
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        if (!isSylazo(player)) return;
        // Game mode changes made by plugins are allowed.
        if (event.getCause() == PlayerGameModeChangeEvent.Cause.PLUGIN) return;
        // No game mode change while disguised (LibsDisguises).
        boolean disguised = DisguiseAPI.getDisguise(player) != null;
        if (disguised) {
            event.setCancelled(true);
            return;
        }
        GameMode target = event.getNewGameMode();
        // A sylazo player may not switch to survival or adventure.
        if (target == GameMode.SURVIVAL 
            || target == GameMode.ADVENTURE) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (!isSylazo(player)) return;
        // Only breaking with a plugin item in the main hand is cancelled.
        ItemStack held = player.getInventory().getItemInMainHand();
        // Breaking with anything else in the main hand, including an empty hand, is allowed.
        if (!ItemUtils.isPluginItem(held)) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerChangedWorldEvent(PlayerChangedWorldEvent event) {
        // A held entity is dropped from tracking whenever its holder changes world.
        heldEntities.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Safe to call when nothing is running, and it leaves timeTask null so the next call does
     * nothing.
     */
    private void stopTimeChange() {
        if (timeTask != null) {
            timeTask.cancel();
            timeTask = null;
        }
    }

    private void moveTime(World world, boolean forward) {
        // Any running time task is cancelled first, so at most one moves the clock at a time.
        stopTimeChange();
        timeTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // The clock moves 200 ticks every server tick. At 20 ticks per second that is 4000 per
            // second, so a 24000-tick day passes in about 6 seconds. The task runs until
            // stopTimeChange cancels it.
            world.setTime(world.getTime() + (forward ? 200 : -200));
        }, 0, 1);
    }

    private void drain(Player player, int radius) {
        List<Location> locations = generateCircle(player.getLocation(), radius, radius, false, true);
        for (Location l : locations) {
            Block block = l.getBlock();
            BlockData blockData = block.getBlockData();
            // A waterlogged block keeps its type and only loses its water. Other blocks are
            // cleared only when they are fluids or water plants.
            if (blockData instanceof Waterlogged w) {
                w.setWaterlogged(false);
                block.setBlockData(w);
            } else {
                Material type = block.getType();
                if ((type == Material.WATER || type == Material.LAVA || type == Material.SEAGRASS || type == Material.TALL_SEAGRASS || type == Material.KELP_PLANT)) {
                    block.setType(Material.AIR);
                }
            }
        }
    }

    private void snowfall(Player player, World world) {
        Location b = player.getLocation().clone().add(0, 120, 0);
        for (int i = 0; i < 200; i++) {
            // The falling blocks spawn 120 to 130 blocks above the player, spread over an 80 by 80
            // square centred on them, that is plus or minus 40 on x and z.
            Location spawn = b.clone().add((random.nextDouble() - 0.5) * 80, random.nextDouble() * 10, (random.nextDouble() - 0.5) * 80);
            FallingBlock fb = world.spawnFallingBlock(spawn, Material.SNOW_BLOCK.createBlockData());
            fb.setVelocity(new Vector(0, -2.5, 0));
        }
        int cx = player.getLocation().getBlockX();
        int cz = player.getLocation().getBlockZ();
        List<int[]> positions = new ArrayList<>();
        // This makes a 100 by 100 grid of columns, x and z from -50 to +49 around the player:
        // 10000 positions. The shuffle lets the snow layer appear in random order rather than in
        // rows.
        for (int dx = -50; dx < 50; dx++)
            for (int dz = -50; dz < 50; dz++)
                positions.add(new int[]{cx + dx, cz + dz});
        Collections.shuffle(positions, random);
        // The index is a one-element array so the repeating lambda can advance it between runs.
        int[] idx = {0};
        // The task starts after 5 ticks and then covers 200 columns per tick. The 10000 columns
        // take 50 ticks, and the task cancels itself on the next run.
        Bukkit.getScheduler().runTaskTimer(this, task -> {
            if (idx[0] >= positions.size()) {
                task.cancel();
                return;
            }
            int end = Math.min(idx[0] + 200, positions.size());
            for (int i = idx[0]; i < end; i++) {
                int wx = positions.get(i)[0];
                int wz = positions.get(i)[1];
                int highY = world.getHighestBlockYAt(wx, wz);
                Block top = world.getBlockAt(wx, highY, wz);
                if (top.getType().isSolid()) {
                    Block above = top.getRelative(BlockFace.UP);
                    // A snow layer is only placed where the highest block is solid and the space
                    // above it is plain air. Other blocks above, such as plants, are left as they
                    // are.
                    if (above.getType() == Material.AIR) {
                        above.setType(Material.SNOW);
                    }
                }
            }
            idx[0] = end;
        }, 5L, 1L);
    }

    private static boolean isConsole(CommandSender sender) {
        return sender instanceof ConsoleCommandSender
            || sender instanceof RemoteConsoleCommandSender;
    }

    /**
     * Lets the sylazo command be run remotely (e.g. over RCON) the same way
     * it can be typed in the console. Only the `sylazo' label is forwarded,
     * with the rest of the line passed as its arguments.
     */
    @EventHandler(ignoreCancelled = true)
    public void onRemoteServerCommand(RemoteServerCommandEvent event) {
        // Leading and trailing spaces are trimmed, and runs of spaces split as one separator. So "
        // sylazo   x " gives ["sylazo", "x"].
        String[] parts = event.getCommand().trim().split(" +");
        if (parts.length == 0 || parts[0].isEmpty()) return;
        String root = parts[0].toLowerCase();
        // The check is made in lower case. An optional leading slash is stripped before the name
        // is compared.
        if (root.startsWith("/")) root = root.substring(1);
        // A plain `sylazo' or a namespace-qualified `...:sylazo' refers to
        // our command; anything else is left to the server.
        if (!root.equals("sylazo") && !root.endsWith(":sylazo")) return;
        // The event is cancelled so the server does not also try to run the line itself.
        event.setCancelled(true);
        // Everything after the command name is passed on as the arguments. A bare "sylazo" passes
        // an empty array.
        onCommand(event.getSender(), getCommand("sylazo"), "sylazo",
            Arrays.copyOfRange(parts, 1, parts.length));
    }

    // -------------------------------------------------------------------------
    // /sylazo files  -- config file verification
    // -------------------------------------------------------------------------

    private static final List<String> CONFIG_YML_LANGUAGE_KEYS = List.of("console_language", "default_player_language");
    private static final List<String> CONFIG_YML_BOOLEAN_KEYS  = List.of("remove_unlisted_sylazo_on_disconnect", "backup_enabled", "auto_update", "auto_update_files");
    private static final List<String> CONFIG_YML_INTEGER_KEYS  = List.of("backup_interval_hours", "backup_retention", "backup_duration_hours", "auto_update_duration_hours", "auto_update_files_duration_hours");

    private static final LinkedHashMap<String, Object> CONFIG_YML_DEFAULTS = new LinkedHashMap<>();
    
    static {
        CONFIG_YML_DEFAULTS.put("console_language", "en");
        CONFIG_YML_DEFAULTS.put("default_player_language", "en");
        CONFIG_YML_DEFAULTS.put("remove_unlisted_sylazo_on_disconnect", true);
        CONFIG_YML_DEFAULTS.put("backup_enabled", false);
        CONFIG_YML_DEFAULTS.put("backup_interval_hours", 24);
        CONFIG_YML_DEFAULTS.put("backup_retention", 10);
        CONFIG_YML_DEFAULTS.put("backup_duration_hours", 0);
        CONFIG_YML_DEFAULTS.put("auto_update", true);
        CONFIG_YML_DEFAULTS.put("auto_update_duration_hours", 0);
        CONFIG_YML_DEFAULTS.put("auto_update_files", true);
        CONFIG_YML_DEFAULTS.put("auto_update_files_duration_hours", 0);
    }

    private static final List<String> CONTROL_FILE_SECTIONS = List.of(
        "groups.all_players",
        "groups.whitelist_sylazo",
        "groups.whitelist_super_sylazo",
        "groups.unlisted_sylazo",
        "players"
    );

    private final List<String> verifiedFilesUpdated = new ArrayList<>();
    private final List<String[]> verifiedFileWarnings = new ArrayList<>();
    private static final int CHAT_PIXEL_WIDTH = 320;

    private static Object sanitizeConfigValue(String key, Object raw) {
        if (CONFIG_YML_LANGUAGE_KEYS.contains(key))
            return raw instanceof String s && Lang.AVAILABLE.contains(s.toLowerCase()) ? s.toLowerCase() : null;
        if (CONFIG_YML_BOOLEAN_KEYS.contains(key))
            return raw instanceof Boolean b ? b : null;
        if (CONFIG_YML_INTEGER_KEYS.contains(key)) {
            // Keys ending in _duration_hours may be 0. Every other integer key must be at least 1.
            // A value written as a decimal is not an Integer and is rejected.
            int min = key.endsWith("_duration_hours") ? 0 : 1;
            // Anything that fails a check returns null, which the caller treats as invalid and
            // replaces with the default.
            return raw instanceof Integer i && i >= min ? i : null;
        }
        return null;
    }

    private void verifyConfigYml() {
        File file = new File(getDataFolder(), "config.yml");
        if (!file.exists()) return;
        YamlConfiguration disk = YamlConfiguration.loadConfiguration(file);
        // Fixing is on unless auto_update_files is present and explicitly false. A missing or
        // non-boolean value counts as on.
        boolean fix = !(disk.get("auto_update_files") instanceof Boolean b) || b;
        Set<String> diskKeys = disk.getKeys(false);
        // An older single "language" key, if valid, seeds a missing default_player_language
        // instead of the built-in default.
        String legacyLanguage = disk.get("language") instanceof String s && Lang.AVAILABLE.contains(s.toLowerCase())
            ? s.toLowerCase() : null;
        List<String[]> issues = new ArrayList<>();
        LinkedHashMap<String, Object> corrected = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : CONFIG_YML_DEFAULTS.entrySet()) {
            String key = entry.getKey();
            if (!diskKeys.contains(key)) {
                issues.add(new String[]{"cmd.files.missing_key", key});
                corrected.put(key, key.equals("default_player_language") && legacyLanguage != null ? legacyLanguage : entry.getValue());
                continue;
            }
            Object valid = sanitizeConfigValue(key, disk.get(key));
            if (valid == null) {
                issues.add(new String[]{"cmd.files.invalid_value", key});
                corrected.put(key, entry.getValue());
            } else
                corrected.put(key, valid);
        }
        // Keys the plugin has no knowledge of count as issues too; a
        // rewritten file only keeps the known keys.
        for (String key : diskKeys)
            if (!CONFIG_YML_DEFAULTS.containsKey(key))
                issues.add(new String[]{"cmd.files.unknown_key", key});
        // A file with no issues is neither rewritten nor reported.
        if (issues.isEmpty()) return;
        if (fix) {
            // The rewritten file is built from scratch in default-key order, so unknown keys,
            // including the old "language" key, are dropped.
            YamlConfiguration clean = new YamlConfiguration();
            for (Map.Entry<String, Object> entry : corrected.entrySet()) clean.set(entry.getKey(), entry.getValue());
            try {
                clean.save(file);
                // The in-memory configuration is reloaded only after the save succeeded. On
                // failure the old file and settings stay, and only a log line is written.
                reloadConfig();
                verifiedFilesUpdated.add("config.yml");
            } catch (Exception e) { getLogger().warning("Could not save config.yml: " + e.getMessage()); }
        } else {
            // With fixing off, each issue becomes a warning carrying the file name, the issue's
            // message key and the config key, and the file is left as it is.
            for (String[] issue : issues) verifiedFileWarnings.add(new String[]{"cmd.files.warning", "config.yml", issue[0], issue[1]});
        }
    }


}
