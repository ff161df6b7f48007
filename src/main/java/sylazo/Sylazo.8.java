package sylazo;

import sylazo.supermobs.SuperMobs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    // Persisted dominuses (UUIDs)
    public Set<UUID> dominuses;
    // Previous gamemodes stored when becoming sylazo
    private final Map<UUID, GameMode> preSylazoGameModes = new HashMap<>();
    // Per-player personalizations (everything saved in players.yml), in-memory cache
    private final Map<UUID, SylazoConfig> playerConfigs = new java.util.concurrent.ConcurrentHashMap<>();
    // Saved inventories for players who haven't reconnected yet
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();
    // Pending chat notifications to deliver when the player reconnects
    private final Map<UUID, List<String>> pendingNotifications = new HashMap<>();
    // Players who have ever been a sylazo
    private final Set<UUID> everSylazo = new HashSet<>();

    // Topics the player already saw the auto-briefing for (persisted)
    private final Map<UUID, Set<String>> infoSeen = new HashMap<>();
    // "recipient:controller" pairs for which the controller's tab entry was removed
    private final java.util.Set<String> tabRemovedFor = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private SuperMobs superMobs;

    // Reconcile tab add/remove for every online recipient of `controller`.
    private void reconcileTabFully(Player controller) {
        // Skipped when the plugin is disabled, for example when a delayed task fires after
        // shutdown.
        if (!isEnabled()) return;
        SylazoConfig cfg = getPlayerConfig(controller.getUniqueId());
        java.util.List<Player> toAdd = new java.util.ArrayList<>();
        java.util.List<Player> toRemove = new java.util.ArrayList<>();
        for (Player recipient : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (recipient.equals(controller)) continue;
            boolean recipIsSylazo = isSylazo(recipient);
            // Which hide-presence toggle applies depends on whether the
            // recipient is a sylazo or a regular player.
            boolean shouldRemove = recipIsSylazo
                ? cfg.isSylazoHidePresence()
                : cfg.isPlayersHidePresence();
            if (shouldRemove) toRemove.add(recipient);
            else toAdd.add(recipient);
        }
        // Add packets always go out for the remaining recipients, even when the list is empty.
        // Remove packets are skipped when nobody needs one.
        sendTabAdd(controller, toAdd);
        if (!toRemove.isEmpty()) sendTabRemove(controller, toRemove);
    }

    // Send tablist remove packets so that the controller's tab entry disappears
    // for the given recipients (one packet, multiple recipients).
    // Tracks who we blanked.
    private void sendTabRemove(Player controller, Iterable<? extends Player> recipients) {
        SylazoConfig cfg = getPlayerConfig(controller.getUniqueId());
        try {
            com.comphenix.protocol.ProtocolManager pm = com.comphenix.protocol.ProtocolLibrary.getProtocolManager();
            com.comphenix.protocol.events.PacketContainer packet =
                pm.createPacket(com.comphenix.protocol.PacketType.Play.Server.PLAYER_INFO_REMOVE);
            // One packet, built once and reused for every recipient. It lists only the
            // controller's UUID.
            packet.getModifier().write(0, java.util.Collections.singletonList(controller.getUniqueId()));
            for (Player recipient : recipients) {
                if (recipient.equals(controller)) continue;
                boolean recipIsSylazo = isSylazo(recipient);
                // Re-checks the same rule as reconcileTabFully, so callers may pass any recipients
                // and only those the controller hides from get the packet.
                boolean shouldRemove = recipIsSylazo ? cfg.isSylazoHidePresence() : cfg.isPlayersHidePresence();
                if (!shouldRemove) continue;
                try {
                    pm.sendServerPacket(recipient, packet);
                    // Records "recipient:controller" only after a send succeeds, so failed
                    // recipients are not marked as blanked.
                    tabRemovedFor.add(recipient.getUniqueId() + ":" + controller.getUniqueId());
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            getLogger().warning("sendTabRemove: " + e.getMessage());
        }
    }

    private void deleteFolderContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Preserve backups folder
            if (f.isDirectory() && f.getName().equals("backups") && folder.equals(getDataFolder())) continue;
            if (f.isDirectory()) deleteFolderContents(f);
            // Directories are emptied first because File.delete fails on non-empty directories,
            // and that failure is silently ignored here.
            f.delete();
        }
    }

    public void saveSylazo() {
        try {
            getDataFolder().mkdirs();
            YamlConfiguration yaml = new YamlConfiguration();
            java.util.Set<java.util.UUID> mobModes = superMobs != null
                    ? superMobs.getMobModeDominuses() : java.util.Collections.emptySet();
            // The union of every per-player store, with current dominuses first. A player with any
            // stored state gets a section, even if no longer a sylazo; one with none is dropped
            // from the file on this save.
            java.util.LinkedHashSet<java.util.UUID> uuids = new java.util.LinkedHashSet<>(dominuses);
            uuids.addAll(playerConfigs.keySet());
            uuids.addAll(preSylazoGameModes.keySet());
            uuids.addAll(savedInventories.keySet());
            uuids.addAll(pendingNotifications.keySet());
            uuids.addAll(everSylazo);
            if (superMobs != null) uuids.addAll(superMobs.getDisguiseStateOwners());
            for (UUID uuid : uuids) {
                String base = "players." + uuid + ".";
                // Name is informational only. The loader never reads it back, and it is omitted
                // when the server does not know the name.
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                if (name != null) yaml.set(base + "name", name);
                if (dominuses.contains(uuid)) yaml.set(base + "sylazo", true);
                if (everSylazo.contains(uuid)) yaml.set(base + "ever_sylazo", true);
                if (mobModes.contains(uuid)) yaml.set(base + "mob_mode", true);
                GameMode preGM = preSylazoGameModes.get(uuid);
                if (preGM != null) yaml.set(base + "previous_gamemode", preGM.name());
                SylazoConfig cfg = playerConfigs.get(uuid);
                if (cfg != null) writeConfigSection(yaml, base + "config.", cfg);
                if (superMobs != null)
                    superMobs.writeDisguiseState(yaml, base + "disguise.", uuid);
                java.util.List<String> notifs = pendingNotifications.get(uuid);
                if (notifs != null && !notifs.isEmpty()) yaml.set(base + "pending_notifications", notifs);
                java.util.Set<String> seenTopics = infoSeen.get(uuid);
                if (seenTopics != null && !seenTopics.isEmpty())
                    yaml.set(base + "info_seen", new java.util.ArrayList<>(seenTopics));
                ItemStack[] inv = savedInventories.get(uuid);
                if (inv != null) {
                    for (int i = 0; i < inv.length; i++) {
                        // Empty and AIR slots are not written, so only occupied slots appear as
                        // "s<index>". The loader rebuilds a 41-slot array and leaves the gaps
                        // null.
                        if (inv[i] != null && inv[i].getType() != Material.AIR)
                            yaml.set(base + "saved_inventory.s" + i, inv[i]);
                    }
                }
            }
            // The whole file is rewritten from memory on each save. Any failure is only logged,
            // leaving the previous file as it was, or partially written if the save itself failed.
            yaml.save(new File(getDataFolder(), "players.yml"));
        } catch (Exception e) {
            getLogger().warning("Could not save players.yml: " + e.getMessage());
        }
    }

    private static void writeConfigSection(YamlConfiguration yaml, String base, SylazoConfig cfg) {
        if (cfg.language != null) yaml.set(base + "language", cfg.language);
        // General
        yaml.set(base + "general.master", masterName(cfg.general));
        yaml.set(base + "general.replay_info_messages", cfg.replayInfoMessages);
        yaml.set(base + "general.vanilla_fidelity", cfg.vanillaFidelity);
        yaml.set(base + "general.view_self_disguise", cfg.viewSelfDisguise);
        yaml.set(base + "general.hide_mount_riders", cfg.hideMountRiders);
        yaml.set(base + "general.auto_redisguise_on_reconnect", cfg.autoRedisguiseOnReconnect);
        yaml.set(base + "general.show_mode_bar", cfg.showModeBar);
        yaml.set(base + "general.show_boss_bar", cfg.showBossBar);
        yaml.set(base + "general.night_vision", cfg.nightVision);
        yaml.set(base + "general.toggle_glow", cfg.toggleGlow);
        yaml.set(base + "general.allow_pickups", cfg.allowPickups);
        yaml.set(base + "general.allow_xp_absorption", cfg.allowXpAbsorption);
        // Visibility towards players
        yaml.set(base + "visibility_players.master", masterName(cfg.visibilityPlayers));
        yaml.set(base + "visibility_players.invisible", cfg.playersInvisible);
        yaml.set(base + "visibility_players.hide_presence", cfg.playersHidePresence);
        yaml.set(base + "visibility_players.mute_sounds", cfg.playersMuteSounds);
        yaml.set(base + "visibility_players.hide_particles", cfg.playersHideParticles);
        // Visibility towards Dominuses
        yaml.set(base + "visibility_sylazo.master", masterName(cfg.visibilitySylazo));
        yaml.set(base + "visibility_sylazo.invisible", cfg.sylazoInvisible);
        yaml.set(base + "visibility_sylazo.hide_presence", cfg.sylazoHidePresence);
        yaml.set(base + "visibility_sylazo.mute_sounds", cfg.sylazoMuteSounds);
        yaml.set(base + "visibility_sylazo.hide_particles", cfg.sylazoHideParticles);
    }

    private static String masterName(SylazoConfig.MasterState m) {
        return switch (m) {
            case TRUE -> "true";
            case FALSE -> "false";
            // Any state other than TRUE or FALSE is saved as "personalize", which readMaster maps
            // back to PERSONALIZE.
            default -> "personalize";
        };
    }

    private void loadSylazo() {
        File file = new File(getDataFolder(), "players.yml");
        if (!file.exists()) {
            migrateLegacyFiles();
            return;
        }
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection players = yaml.getConfigurationSection("players");
            if (players == null) return;
            for (String key : players.getKeys(false)) {
                java.util.UUID uuid;
                try { uuid = java.util.UUID.fromString(key); }
                catch (IllegalArgumentException ignored) { continue; }
                ConfigurationSection ps = players.getConfigurationSection(key);
                if (ps == null) continue;
                if (ps.getBoolean("sylazo", false)) dominuses.add(uuid);
                // A player counts as having ever been a sylazo if any sylazo-only trace is
                // stored, not just the explicit flag. This recovers the mark from files that
                // predate ever_sylazo.
                if (ps.getBoolean("ever_sylazo", false)
                        || ps.getBoolean("sylazo", false)
                        || ps.getBoolean("mob_mode", false)
                        || ps.contains("previous_gamemode")
                        || ps.contains("saved_inventory")) everSylazo.add(uuid);
                if (ps.getBoolean("mob_mode", false) && superMobs != null)
                    superMobs.setMobModeByUUID(uuid, true);
                String preGM = ps.getString("previous_gamemode");
                if (preGM != null) {
                    try { preSylazoGameModes.put(uuid, GameMode.valueOf(preGM)); }
                    catch (IllegalArgumentException ignored) {}
                }
                ConfigurationSection cfgSec = ps.getConfigurationSection("config");
                // getPlayerConfig creates the config if needed, so the cache ends up holding an
                // entry for every player with a stored config section.
                if (cfgSec != null) readConfigSection(cfgSec, getPlayerConfig(uuid));
                if (superMobs != null)
                    superMobs.readDisguiseState(ps.getConfigurationSection("disguise"), uuid);
                java.util.List<String> notifs = ps.getStringList("pending_notifications");
                if (!notifs.isEmpty())
                    pendingNotifications.computeIfAbsent(uuid, k -> new ArrayList<>()).addAll(0, notifs);
                java.util.List<String> seenTopics = ps.getStringList("info_seen");
                if (!seenTopics.isEmpty())
                    infoSeen.computeIfAbsent(uuid, k -> new java.util.HashSet<>()).addAll(seenTopics);
                ConfigurationSection invSec = ps.getConfigurationSection("saved_inventory");
                if (invSec != null) {
                    // 41 slots matches the array size used by the legacy pending-inventory loader.
                    // Slot keys outside 0..40, keys not starting with "s", and keys with
                    // non-numeric suffixes are skipped, and missing slots stay null.
                    ItemStack[] contents = new ItemStack[41];
                    for (String slotKey : invSec.getKeys(false)) {
                        if (!slotKey.startsWith("s")) continue;
                        try {
                            int slot = Integer.parseInt(slotKey.substring(1));
                            if (slot >= 0 && slot < contents.length) {
                                contents[slot] = invSec.getItemStack(slotKey);
                            }
                        } catch (NumberFormatException ignored) {}
                    }
                    savedInventories.put(uuid, contents);
                }
            }
        } catch (Exception e) {
            getLogger().warning("Could not load players.yml: " + e.getMessage());
        }
    }

    private static void readConfigSection(ConfigurationSection sec, SylazoConfig cfg) {
        String language = sec.getString("language");
        // An unknown language code is ignored, and the config keeps its current language.
        if (language != null && sylazo.worldcontroller.util.Lang.AVAILABLE.contains(language)) cfg.language = language;
        ConfigurationSection g = sec.getConfigurationSection("general");
        if (g != null) {
            // Each missing key keeps the value already in cfg, so sections or keys that are absent
            // leave defaults in place.
            cfg.general = readMaster(g, cfg.general);
            cfg.replayInfoMessages = g.getBoolean("replay_info_messages", cfg.replayInfoMessages);
            cfg.vanillaFidelity = g.getBoolean("vanilla_fidelity", cfg.vanillaFidelity);
            cfg.viewSelfDisguise = g.getBoolean("view_self_disguise", cfg.viewSelfDisguise);
            cfg.hideMountRiders = g.getBoolean("hide_mount_riders", cfg.hideMountRiders);
            cfg.autoRedisguiseOnReconnect = g.getBoolean("auto_redisguise_on_reconnect", cfg.autoRedisguiseOnReconnect);
            cfg.showModeBar = g.getBoolean("show_mode_bar", cfg.showModeBar);
            cfg.showBossBar = g.getBoolean("show_boss_bar", cfg.showBossBar);
            cfg.nightVision = g.getBoolean("night_vision", cfg.nightVision);
            cfg.toggleGlow = g.getBoolean("toggle_glow", cfg.toggleGlow);
            cfg.allowPickups = g.getBoolean("allow_pickups", cfg.allowPickups);
            cfg.allowXpAbsorption = g.getBoolean("allow_xp_absorption", cfg.allowXpAbsorption);
        }
        ConfigurationSection p = sec.getConfigurationSection("visibility_players");
        if (p != null) {
            cfg.visibilityPlayers = readMaster(p, cfg.visibilityPlayers);
            cfg.playersInvisible = p.getBoolean("invisible", cfg.playersInvisible);
            cfg.playersHidePresence = p.getBoolean("hide_presence", cfg.playersHidePresence);
            cfg.playersMuteSounds = p.getBoolean("mute_sounds", cfg.playersMuteSounds);
            cfg.playersHideParticles = p.getBoolean("hide_particles", cfg.playersHideParticles);
        }
        ConfigurationSection d = sec.getConfigurationSection("visibility_sylazo");
        if (d != null) {
            cfg.visibilitySylazo = readMaster(d, cfg.visibilitySylazo);
            cfg.sylazoInvisible = d.getBoolean("invisible", cfg.sylazoInvisible);
            cfg.sylazoHidePresence = d.getBoolean("hide_presence", cfg.sylazoHidePresence);
            cfg.sylazoMuteSounds = d.getBoolean("mute_sounds", cfg.sylazoMuteSounds);
            cfg.sylazoHideParticles = d.getBoolean("hide_particles", cfg.sylazoHideParticles);
        }
    }

    // Accepts a boolean, or the string "true"/"false"/"personalize"; anything
    // else keeps the given default.
    private static SylazoConfig.MasterState readMaster(ConfigurationSection sec,
            SylazoConfig.MasterState def) {
        Object v = sec.get("master");
        // Accepts a YAML boolean as well as a string, so hand-edited files with master: true work.
        if (v instanceof Boolean b) return b ? SylazoConfig.MasterState.TRUE : SylazoConfig.MasterState.FALSE;
        if (v instanceof String s) {
            if (s.equalsIgnoreCase("true")) return SylazoConfig.MasterState.TRUE;
            if (s.equalsIgnoreCase("false")) return SylazoConfig.MasterState.FALSE;
            if (s.equalsIgnoreCase("personalize")) return SylazoConfig.MasterState.PERSONALIZE;
        }
        return def;
    }

    /** One-time migration of the pre-players.yml store (sylazo.txt + pending_inventories.yml). */
    private void migrateLegacyFiles() {
        File txt = new File(getDataFolder(), "sylazo.txt");
        File pending = new File(getDataFolder(), "pending_inventories.yml");
        // Only runs when players.yml is absent. Once it exists, legacy files are never read again.
        if (!txt.exists() && !pending.exists()) return;
        if (txt.exists()) loadLegacySylazoTxt(txt);
        if (pending.exists()) loadLegacyPendingInventories(pending);
        // Writes players.yml before deleting the legacy files, so a failed migration step never
        // loses both copies. Deletion happens even if the save only logged a warning.
        saveSylazo();
        txt.delete();
        pending.delete();
        getLogger().info("Anciennes données migrées vers players.yml (sylazo.txt / pending_inventories.yml supprimés).");
    }

    /** Reads the previous plain-text store: "uuid:modes" lines, "pref=" lines and a separate "glow=" line. */
    private void loadLegacySylazoTxt(File file) {
        Boolean legacyGlow = null;
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Any value other than exactly "true" reads as false.
                if (line.startsWith("glow=")) { legacyGlow = line.substring(5).equals("true"); continue; }
                if (line.startsWith("pref=")) {
                    String[] prefParts = line.substring(5).split(":");
                    try {
                        java.util.UUID prefUuid = java.util.UUID.fromString(prefParts[0]);
                        for (int j = 1; j < prefParts.length; j++) {
                            if (!prefParts[j].startsWith("cfg=")) continue;
                            String flags = prefParts[j].substring(4);
                            SylazoConfig nc = getPlayerConfig(prefUuid);
                            // Legacy flag string: one character per setting, 'T'/'F' (anything
                            // else means personalize) for the three masters and '1' for true on
                            // booleans. Positions 6 and 12 are never read. Fewer than 15
                            // characters leaves the config untouched, and positions 15 to 17 apply
                            // only when the string is long enough.
                            if (flags.length() >= 15) {
                                nc.general = parseMaster(flags.charAt(0));
                                nc.allowPickups = flags.charAt(1) == '1';
                                nc.allowXpAbsorption = flags.charAt(2) == '1';
                                nc.visibilityPlayers = parseMaster(flags.charAt(3));
                                nc.playersInvisible = flags.charAt(4) == '1';
                                nc.playersHidePresence = flags.charAt(5) == '1';
                                nc.playersMuteSounds = flags.charAt(7) == '1';
                                nc.playersHideParticles = flags.charAt(8) == '1';
                                nc.visibilitySylazo = parseMaster(flags.charAt(9));
                                nc.sylazoInvisible = flags.charAt(10) == '1';
                                nc.sylazoHidePresence = flags.charAt(11) == '1';
                                nc.sylazoMuteSounds = flags.charAt(13) == '1';
                                nc.sylazoHideParticles = flags.charAt(14) == '1';
                                if (flags.length() >= 16) nc.autoRedisguiseOnReconnect = flags.charAt(15) == '1';
                                if (flags.length() >= 17) nc.vanillaFidelity = flags.charAt(16) == '1';
                                if (flags.length() >= 18) nc.viewSelfDisguise = flags.charAt(17) == '1';
                            }
                        }
                    } catch (IllegalArgumentException ignored) {}
                    continue;
                }
                // A plain line is "uuid:extra:extra...", where each extra is "mob", "cfg=<flags>"
                // or a GameMode name. A malformed UUID throws out to the outer catch and stops
                // reading the rest of the file.
                String[] parts = line.split(":");
                java.util.UUID uuid = java.util.UUID.fromString(parts[0]);
                dominuses.add(uuid);
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].equals("mob")) {
                        if (superMobs != null) superMobs.setMobModeByUUID(uuid, true);
                    } else if (parts[i].startsWith("cfg=")) {
                        String flags = parts[i].substring(4);
                        SylazoConfig cfg = getPlayerConfig(uuid);
                        // Same fixed-position layout as the "pref=" form: 15 characters minimum,
                        // with the optional trailing positions read only when present.
                        if (flags.length() >= 15) {
                            cfg.general = parseMaster(flags.charAt(0));
                            cfg.allowPickups = flags.charAt(1) == '1';
                            cfg.allowXpAbsorption = flags.charAt(2) == '1';
                            cfg.visibilityPlayers = parseMaster(flags.charAt(3));
                            cfg.playersInvisible = flags.charAt(4) == '1';
                            cfg.playersHidePresence = flags.charAt(5) == '1';
                            cfg.playersMuteSounds = flags.charAt(7) == '1';
                            cfg.playersHideParticles = flags.charAt(8) == '1';
                            cfg.visibilitySylazo = parseMaster(flags.charAt(9));
                            cfg.sylazoInvisible = flags.charAt(10) == '1';
                            cfg.sylazoHidePresence = flags.charAt(11) == '1';
                            cfg.sylazoMuteSounds = flags.charAt(13) == '1';
                            cfg.sylazoHideParticles = flags.charAt(14) == '1';
                            if (flags.length() >= 16) cfg.autoRedisguiseOnReconnect = flags.charAt(15) == '1';
                            if (flags.length() >= 17) cfg.vanillaFidelity = flags.charAt(16) == '1';
                            if (flags.length() >= 18) cfg.viewSelfDisguise = flags.charAt(17) == '1';
                        }
                    } else {
                        // gamemode name (legacy)
                        try { preSylazoGameModes.put(uuid, GameMode.valueOf(parts[i])); }
                        catch (IllegalArgumentException ignored) {}
                    }
                }
            }
        } catch (Exception e) {
            getLogger().warning("Could not load dominuses: " + e.getMessage());
        }
        // The legacy glow line was global, so it is applied to every config loaded so far,
        // including configs created by earlier calls in this process.
        if (legacyGlow != null) {
            for (SylazoConfig cfg : playerConfigs.values()) cfg.toggleGlow = legacyGlow;
        }
    }

    private void loadLegacyPendingInventories(File file) {
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            for (String key : yaml.getKeys(false)) {
                java.util.UUID uuid;
                try { uuid = java.util.UUID.fromString(key); }
                catch (IllegalArgumentException ignored) { continue; }
                ItemStack[] contents = new ItemStack[41];
                for (int i = 0; i < contents.length; i++) {
                    contents[i] = yaml.getItemStack(key + ".s" + i);
                }
                // putIfAbsent keeps any inventory already held in memory for that player.
                savedInventories.putIfAbsent(uuid, contents);
            }
        } catch (Exception e) {
            getLogger().warning("Could not migrate pending_inventories.yml: " + e.getMessage());
        }
    }

    private static SylazoConfig.MasterState parseMaster(char c) {
        return switch (c) {
            case 'T' -> SylazoConfig.MasterState.TRUE;
            case 'F' -> SylazoConfig.MasterState.FALSE;
            // Any character other than 'T' or 'F' falls back to PERSONALIZE.
            default -> SylazoConfig.MasterState.PERSONALIZE;
        };
    }

    // ===== Glow: single global effect (online players only), off when no sylazo wants it =====
    public boolean anyOnlineSylazoWantsGlow() {
        for (java.util.UUID uuid : dominuses) {
            // Only online dominuses count, so glow turns off once the last glow-wanting sylazo
            // disconnects.
            if (org.bukkit.Bukkit.getPlayer(uuid) != null && getPlayerConfig(uuid).isToggleGlow()) return true;
        }
        return false;
    }

    /**
     * Recomputes the glow: every online non-sylazo glows while any online
     * sylazo wants it, otherwise all non-sylazo lose their glow.
     */
    private void refreshGlow() {
        // Clear the glow of every non-sylazo first.
        for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            // Dominuses are never touched here, so their own glow state is left as it is.
            if (!isSylazo(p)) p.setGlowing(false);
        }
        // Re-evaluate on the next tick.
        org.bukkit.Bukkit.getScheduler().runTask(this, () -> {
            boolean glowOn = anyOnlineSylazoWantsGlow();
            for (var p : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (!isSylazo(p)) p.setGlowing(glowOn);
            }
        });
    }

    /**
     * Defaults to the first (general) page.
     */
    private void displayConfig(CommandSender sender, SylazoConfig cfg) { displayConfig(sender, cfg, 1); }

    /** Maps a settings category to its config page. */
    static int configPageForCategory(String category) {
        // A null category is treated like an unknown one. Matching ignores case, so "Players" also
        // gives page 2.
        return switch (category == null ? "" : category.toLowerCase()) {
            case "players" -> 2;
            case "sylazo" -> 3;
            default -> 1; // "general" and anything else land on the general page
        };
    }

}
