package sylazo;
import sylazo.supermobs.SuperMobs;
import sylazo.worldcontroller.util.Lang;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;

public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    public Set<UUID> dominuses;
    /** Whitelisted Dominuses (name by UUID) */
    private final Map<UUID, String> sylazoWhitelist = new LinkedHashMap<>();
    /** Whitelisted Super Dominuses (name by UUID) */
    private final Map<UUID, String> superSylazoWhitelist = new LinkedHashMap<>();

    /** Queued notification entries ("key|arg|...") per player, delivered when they next log in */
    private final Map<UUID, List<String>> pendingNotifications = new HashMap<>();

    private YamlConfiguration configControl = new YamlConfiguration();
    private SuperMobs superMobs;

    /** Fingerprint of a config section, used to detect real changes after merging controls. */
    private static String configFingerprint(SylazoConfig cfg) {
        YamlConfiguration yaml = new YamlConfiguration();
        writeConfigSection(yaml, "c.", cfg);
        return yaml.saveToString();
    }

    // ── Config display ────────────────────────────────────────────────────────

    private void displayConfig(CommandSender sender, SylazoConfig cfg, int page) {
        // The page is clamped to 1–3, so a bad page number shows the nearest page instead of
        // failing.
        if (page < 1) page = 1;
        if (page > 3) page = 3;
        String title = switch (page) {
            case 2 -> Lang.get(sender, "cmd.config.section.players");
            case 3 -> Lang.get(sender, "cmd.config.section.dominuses");
            default -> Lang.get(sender, "cmd.config.section.general");
        };
        List<Component> lines = new ArrayList<>();
        lines.add(configTitleLine(sender));
        lines.add(configPageHeader(sender, title, page));
        lines.add(Component.empty());

        if (page == 1) {
            lines.add(languageLine(sender, cfg));
            lines.add(Component.empty());
            lines.add(masterLine(sender, Lang.get(sender, "cmd.config.section.general"), cfg.general, "general"));
            // Sub-options can only be toggled while their master is PERSONALIZE. Otherwise the
            // effective value is shown greyed out.
            boolean gP = cfg.general == SylazoConfig.MasterState.PERSONALIZE;
            lines.add(subLine(sender, "replay_info_messages", cfg.isReplayInfoMessages(), gP, cfg.replayInfoMessages, "/sylazo config general replay_info_messages "));
            lines.add(subLine(sender, "vanilla_fidelity", cfg.isVanillaFidelity(), gP, cfg.vanillaFidelity, "/sylazo config general vanilla_fidelity "));
            lines.add(subLine(sender, "view_self_disguise", cfg.isViewSelfDisguise(), gP, cfg.viewSelfDisguise, "/sylazo config general view_self_disguise "));
            lines.add(subLine(sender, "hide_mount_riders", cfg.isHideMountRiders(), gP, cfg.hideMountRiders, "/sylazo config general hide_mount_riders "));
            lines.add(subLine(sender, "auto_redisguise_on_reconnect", cfg.isAutoRedisguiseOnReconnect(), gP, cfg.autoRedisguiseOnReconnect, "/sylazo config general auto_redisguise_on_reconnect "));
            lines.add(subLine(sender, "show_mode_bar", cfg.isShowModeBar(), gP, cfg.showModeBar, "/sylazo config general show_mode_bar "));
            lines.add(subLine(sender, "show_boss_bar", cfg.isShowBossBar(), gP, cfg.showBossBar, "/sylazo config general show_boss_bar "));
            lines.add(subLine(sender, "night_vision", cfg.isNightVision(), gP, cfg.nightVision, "/sylazo config general night_vision "));
            lines.add(subLine(sender, "toggle_glow", cfg.isToggleGlow(), gP, cfg.toggleGlow, "/sylazo config general toggle_glow "));
            lines.add(subLine(sender, "allow_pickups", cfg.isAllowPickups(), gP, cfg.allowPickups, "/sylazo config general allow_pickups "));
            lines.add(subLine(sender, "allow_xp_absorption", cfg.isAllowXpAbsorption(), gP, cfg.allowXpAbsorption, "/sylazo config general allow_xp_absorption "));
        } else if (page == 2) {
            lines.add(masterLine(sender, Lang.get(sender, "cmd.config.section.players"), cfg.visibilityPlayers, "players"));
            boolean pP = cfg.visibilityPlayers == SylazoConfig.MasterState.PERSONALIZE;
            lines.add(subLine(sender, "invisible", cfg.isPlayersInvisible(), pP, cfg.playersInvisible, "/sylazo config players invisible "));
            lines.add(subLine(sender, "hide_presence", cfg.isPlayersHidePresence(), pP, cfg.playersHidePresence, "/sylazo config players hide_presence "));
            lines.add(subLine(sender, "mute_sounds", cfg.isPlayersMuteSounds(), pP, cfg.playersMuteSounds, "/sylazo config players mute_sounds "));
            lines.add(subLine(sender, "hide_particles", cfg.isPlayersHideParticles(), pP, cfg.playersHideParticles, "/sylazo config players hide_particles "));
        } else {
            lines.add(masterLine(sender, Lang.get(sender, "cmd.config.section.dominuses"), cfg.visibilitySylazo, "sylazo"));
            boolean cP = cfg.visibilitySylazo == SylazoConfig.MasterState.PERSONALIZE;
            lines.add(subLine(sender, "invisible", cfg.isSylazoInvisible(), cP, cfg.sylazoInvisible, "/sylazo config sylazo invisible "));
            lines.add(subLine(sender, "hide_presence", cfg.isSylazoHidePresence(), cP, cfg.sylazoHidePresence, "/sylazo config sylazo hide_presence "));
            lines.add(subLine(sender, "mute_sounds", cfg.isSylazoMuteSounds(), cP, cfg.sylazoMuteSounds, "/sylazo config sylazo mute_sounds "));
            lines.add(subLine(sender, "hide_particles", cfg.isSylazoHideParticles(), cP, cfg.sylazoHideParticles, "/sylazo config sylazo hide_particles "));
        }

        lines.add(Component.empty());
        lines.add(configPageFooter(sender, title, page));
        sendComponentBlock(sender, lines);
    }

    private static Component configTitleLine(CommandSender viewer) {
        String text = "✦ " + Lang.get(viewer, "cmd.config.title") + " ✦";
        // This centres the title in a chat line of about 52 characters, counted in chars rather
        // than pixels. For a 20-character text, pad = (52-20)/2 = 16 spaces. Titles longer than 52
        // characters get no padding.
        int pad = Math.max(0, (52 - text.length()) / 2);
        return Component.text(" ".repeat(pad))
                .append(Component.text(text).color(NamedTextColor.GOLD).decorate(TextDecoration.BOLD));
    }

    private static Component configPageHeader(CommandSender viewer, String title, int page) {
        // The 3 accounts for " ⚙ ". With the title "General" on page 1, coreLen = 3+7+7 = 17 and
        // each bar = (53-17)/2 = 18, with a minimum of 3 for long localized titles.
        int coreLen = 3 + title.length() + (" (" + page + "/3) ").length();
        int barChars = Math.max(3, (53 - coreLen) / 2);
        Component bar = Component.text("━".repeat(barChars)).color(NamedTextColor.GOLD).decorate(TextDecoration.STRIKETHROUGH);
        return Component.empty()
                .append(bar)
                .append(Component.text(" ⚙ ").color(NamedTextColor.YELLOW))
                .append(Component.text(title).color(NamedTextColor.GOLD).decorate(TextDecoration.BOLD))
                .append(Component.text(" (" + page + "/3) ").color(NamedTextColor.GRAY))
                .append(bar);
    }

    private static Component configPageFooter(CommandSender viewer, String title, int page) {
        Component prev = page > 1
                ? Component.text("[◀ " + Lang.get(viewer, "cmd.config.nav.prev") + "]").color(NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/sylazo config page " + (page - 1)))
                        .hoverEvent(HoverEvent.showText(Component.text(Lang.get(viewer, "cmd.config.nav.prev")).color(NamedTextColor.GRAY)))
                : Component.text("[◀ " + Lang.get(viewer, "cmd.config.nav.prev") + "]").color(NamedTextColor.DARK_GRAY);
        Component next = page < 3
                ? Component.text("[" + Lang.get(viewer, "cmd.config.nav.next") + " ▶]").color(NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/sylazo config page " + (page + 1)))
                        .hoverEvent(HoverEvent.showText(Component.text(Lang.get(viewer, "cmd.config.nav.next")).color(NamedTextColor.GRAY)))
                : Component.text("[" + Lang.get(viewer, "cmd.config.nav.next") + " ▶]").color(NamedTextColor.DARK_GRAY);
        // This length has to mirror the text appended below: three spaces, the title, then " p/3
        // ". Changing the layout without updating this sum will skew the centring.
        int totalLen = ("[◀ " + Lang.get(viewer, "cmd.config.nav.prev") + "]").length()
                + ("   " + title + " " + page + "/3   ").length()
                + ("[" + Lang.get(viewer, "cmd.config.nav.next") + " ▶]").length();
        int pad = Math.max(0, (53 - totalLen) / 2);
        return Component.text(" ".repeat(pad))
                .append(prev)
                .append(Component.text("   ").color(NamedTextColor.GRAY))
                .append(Component.text(title).color(NamedTextColor.GOLD))
                .append(Component.text(" " + page + "/3   ").color(NamedTextColor.GRAY))
                .append(next);
    }

    // Language line: active language is highlighted, others are clickable
    private static Component languageLine(CommandSender viewer, SylazoConfig cfg) {
        // A player with no language of their own is shown the plugin default as selected.
        String current = cfg.language != null ? cfg.language : Lang.getDefaultLanguage();
        Component line = Component.text("[" + Lang.get(viewer, "cmd.config.language_label") + "] ").color(NamedTextColor.YELLOW);
        boolean first = true;
        for (String code : Lang.AVAILABLE) {
            if (!first) line = line.append(Component.text("  "));
            first = false;
            if (code.equals(current)) {
                line = line.append(Component.text("[" + code + "]").color(NamedTextColor.AQUA).decorate(TextDecoration.BOLD));
            } else {
                line = line.append(Component.text("[" + code + "]")
                        .color(NamedTextColor.DARK_GRAY)
                        .clickEvent(ClickEvent.runCommand("/sylazo config language " + code))
                        .hoverEvent(HoverEvent.showText(Component.text(Lang.get(viewer, "cmd.config.click_to_select")).color(NamedTextColor.GRAY))));
            }
        }
        return line;
    }

    // Master line: [Title] [true] [false] [personalize]
    // Active option is bold+colored, others are DARK_GRAY + clickable
    private static Component masterLine(CommandSender viewer, String title, SylazoConfig.MasterState current, String category) {
        return Component.text("[" + title + "] ").color(NamedTextColor.YELLOW)
                .append(masterBtn(viewer, "true",        current == SylazoConfig.MasterState.TRUE,        "/sylazo config " + category + " true"))
                .append(Component.text("  "))
                .append(masterBtn(viewer, "false",       current == SylazoConfig.MasterState.FALSE,        "/sylazo config " + category + " false"))
                .append(Component.text("  "))
                .append(masterBtn(viewer, "personalize", current == SylazoConfig.MasterState.PERSONALIZE, "/sylazo config " + category + " personalize"));
    }

    private static Component masterBtn(CommandSender viewer, String label, boolean active, String cmd) {
        NamedTextColor col = switch (label) {
            case "true"  -> NamedTextColor.GREEN;
            case "false" -> NamedTextColor.RED;
            default      -> NamedTextColor.YELLOW;
        };
        if (active) {
            return Component.text("[" + label + "]").color(col).decorate(TextDecoration.BOLD);
        }
        return Component.text("[" + label + "]")
                .color(NamedTextColor.DARK_GRAY)
                .clickEvent(ClickEvent.runCommand(cmd))
                .hoverEvent(HoverEvent.showText(Component.text(Lang.get(viewer, "cmd.config.click_to_select")).color(NamedTextColor.GRAY)));
    }

    // Sub-option line:
    //   personalize active → clickable toggle (green ✔ / red ✗)
    //   otherwise          → effective state (dark gray ✔/✗) + hover explanation
    private static Component subLine(CommandSender viewer, String name, boolean effective, boolean clickable, boolean rawValue, String cmdPrefix) {
        Component icon;
        if (clickable) {
            // The click command sends the inverse of the stored value, not the effective one, so
            // the value of the toggle matches what the player sees on the icon.
            icon = Component.text(rawValue ? "✔" : "✗").color(rawValue ? NamedTextColor.GREEN : NamedTextColor.RED)
                    .clickEvent(ClickEvent.runCommand(cmdPrefix + !rawValue))
                    .hoverEvent(HoverEvent.showText(Component.text(Lang.get(viewer, rawValue ? "cmd.config.click_to_disable" : "cmd.config.click_to_enable")).color(NamedTextColor.GRAY)));
        } else {
            icon = Component.text(effective ? "✔" : "✗").color(NamedTextColor.DARK_GRAY)
                    .hoverEvent(HoverEvent.showText(Component.text(Lang.get(viewer, "cmd.config.set_personalize_to_edit")).color(NamedTextColor.GRAY)));
        }
        return Component.text("  → " + name + ": ").color(NamedTextColor.GRAY).append(icon);
    }

    /** Sends synthetic join/quit messages about this player to the other players whose presence setting changed. */
    private void sendFakeConnectMessages(Player player, boolean oldPlayersFake, boolean oldSylazoFake, SylazoConfig cfg) {
        boolean newPlayersFake = cfg.isPlayersHidePresence();
        boolean newSylazoFake = cfg.isSylazoHidePresence();
        // Nothing is sent when neither presence flag changed, which avoids a loop over every
        // online player.
        if (oldPlayersFake == newPlayersFake && oldSylazoFake == newSylazoFake) return;

        for (Player observer : Bukkit.getOnlinePlayers()) {
            if (observer.equals(player)) continue;
            boolean obsSylazo = isSylazo(observer);
            // Each observer is judged by the setting for its own class. Sylazo observers follow
            // the sylazo flag and all other observers follow the players flag.
            boolean oldFake = obsSylazo ? oldSylazoFake : oldPlayersFake;
            boolean newFake = obsSylazo ? newSylazoFake : newPlayersFake;
            if (oldFake == newFake) continue;
            // Turning hiding on shows a vanilla "left the game" message, and turning it off shows
            // "joined", so the observer's view stays consistent with what they can see.
            Component msg = newFake
                    ? Component.translatable("multiplayer.player.left",   new ComponentLike[]{player.displayName()}).color(NamedTextColor.YELLOW)
                    : Component.translatable("multiplayer.player.joined", new ComponentLike[]{player.displayName()}).color(NamedTextColor.YELLOW);
            observer.sendMessage(msg);
        }
    }

    // ── Notifications ─────────────────────────────────────────────────────────

    private boolean isSylazo(Player player) {
        return dominuses.contains(player.getUniqueId());
    }

    /** Sends the message immediately if the player is online, otherwise queues it for the next login. */
    public void notifyOrQueue(UUID uuid, String key, String... args) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            online.sendMessage(Lang.get(online, key, (Object[]) args));
        } else {
            queueNotification(uuid, key, args);
        }
    }

    private void queueNotification(UUID uuid, String key, String... args) {
        StringBuilder entry = new StringBuilder(key);
        // This produces an entry like "key|a|b". With no args the entry is just the key.
        for (String arg : args) entry.append('|').append(arg);
        pendingNotifications.computeIfAbsent(uuid, k -> new ArrayList<>()).add(entry.toString());
    }

    private void deliverPendingNotifications(Player player) {
        // Entries are removed before the delay so that a second login within those 20 ticks cannot
        // schedule the same messages twice. The task is responsible for restoring them.
        List<String> pending = pendingNotifications.remove(player.getUniqueId());
        if (pending == null || pending.isEmpty()) return;
        // Sent after 20 ticks; re-queued if the player has left by then
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline()) {
                // Entries are put back at the front so they stay ahead of anything queued while
                // the delayed task was waiting.
                pendingNotifications.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).addAll(0, pending);
                return;
            }
            for (String entry : pending) {
                // The delimiter is split back out here. An argument that itself contains '|' will
                // therefore arrive as two arguments. The split is a regex, so the pipe must be
                // escaped.
                String[] parts = entry.split("\\|");
                player.sendMessage(Lang.get(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
            }
            // The queue has changed, so it is persisted. This assumes saveSylazo also stores
            // pendingNotifications.
            saveSylazo();
        }, 20L);
    }

    // ── Tab list name ────────────────────────────────────────────────────

    private static Component sylazoTabName(Player player) {
        return Component.text("[", NamedTextColor.DARK_GRAY)
                .append(Component.text("Sylazo", NamedTextColor.GREEN).decorate(TextDecoration.BOLD))
                .append(Component.text("] ", NamedTextColor.DARK_GRAY))
                .append(Component.text(player.getName(), NamedTextColor.WHITE));
    }

    private static Component superSylazoTabName(Player player) {
        return Component.text("[", NamedTextColor.DARK_GRAY)
                .append(Component.text("Super Sylazo", NamedTextColor.RED).decorate(TextDecoration.BOLD))
                .append(Component.text("] ", NamedTextColor.DARK_GRAY))
                .append(Component.text(player.getName(), NamedTextColor.WHITE));
    }

    private void updateTabPrefix(Player player) {
        if (isSylazo(player)) {
            player.playerListName(superSylazoWhitelist.containsKey(player.getUniqueId())
                    ? superSylazoTabName(player) : sylazoTabName(player));
        } else {
            // Passing null resets the entry to the player's default list name.
            player.playerListName(null);
        }
    }

    // ── Privileges helpers ────────────────────────────────────────────────────

    private boolean isSuperSylazoPlayer(CommandSender sender) {
        // Console and other non-player senders are never treated as Super Sylazo.
        return sender instanceof Player p && superSylazoWhitelist.containsKey(p.getUniqueId());
    }

    private boolean hasGrade(Player player) {
        return sylazoWhitelist.containsKey(player.getUniqueId())
                || superSylazoWhitelist.containsKey(player.getUniqueId());
    }

    /** True for whitelisted players and for current Dominuses. */
    private boolean canManageSelf(Player player) {
        return hasGrade(player) || isSylazo(player);
    }

    private static UUID findInWhitelist(Map<UUID, String> list, String name) {
        for (Map.Entry<UUID, String> e : list.entrySet()) {
            // Matching is by name, ignoring case, against the stored name. The first match in
            // insertion order wins when names repeat.
            if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        }
        return null;
    }

    private final Map<UUID, PermissionAttachment> commandAccessAttachments = new HashMap<>();

    private void refreshCommandAccess(Player player) {
        boolean allowed = sylazoWhitelist.containsKey(player.getUniqueId())
                || superSylazoWhitelist.containsKey(player.getUniqueId())
                || isSylazo(player);
        PermissionAttachment att = commandAccessAttachments.get(player.getUniqueId());
        // The attachment is added only once and removed only once, tracked per UUID. Calling this
        // repeatedly does not stack duplicate "sylazo.use" grants. updateCommands resends the
        // command list so the client's tab completion matches the change.
        if (allowed && att == null) {
            commandAccessAttachments.put(player.getUniqueId(), player.addAttachment(this, "sylazo.use", true));
            player.updateCommands();
        } else if (!allowed && att != null) {
            player.removeAttachment(att);
            commandAccessAttachments.remove(player.getUniqueId());
            player.updateCommands();
        }
    }

    // ── config_control.yml ────────────────────────────────────────────────────
    // Config options can be enforced by group or by player:
    //   - groups.all_players          (every player)
    //   - groups.whitelist_sylazo    (Sylazo whitelist)
    //   - groups.whitelist_super_sylazo
    //   - groups.unlisted_sylazo     (dominuses not on any whitelist)
    //   - players.<Name>              (a specific player)
    // Later scopes override earlier ones: all players < privilege group < player.

    private void loadConfigControl() {
        File file = new File(getDataFolder(), "config_control.yml");
        // On first run a disabled template with every scope section is written, so admins can see
        // the layout before enforcement is switched on.
        if (!file.exists()) {
            configControl = new YamlConfiguration();
            configControl.set("enabled", false);
            configControl.createSection("groups.all_players");
            configControl.createSection("groups.whitelist_sylazo");
            configControl.createSection("groups.whitelist_super_sylazo");
            configControl.createSection("groups.unlisted_sylazo");
            configControl.createSection("players");
            saveConfigControl();
            return;
        }
        configControl = YamlConfiguration.loadConfiguration(file);
    }

    private void saveConfigControl() {
        try {
            getDataFolder().mkdirs();
            configControl.save(new File(getDataFolder(), "config_control.yml"));
        } catch (Exception e) {
            getLogger().warning("Could not save config_control.yml: " + e.getMessage());
        }
    }

    private boolean isControlEnabled() {
        return configControl.getBoolean("enabled", false);
    }

    /** Resolves which privilege group a UUID belongs to (most specific first). */
    private String controlGroupFor(UUID uuid) {
        // Order matters when a UUID is on both whitelists: the super whitelist is checked first,
        // so that group wins.
        if (superSylazoWhitelist.containsKey(uuid)) return "whitelist_super_sylazo";
        if (sylazoWhitelist.containsKey(uuid)) return "whitelist_sylazo";
        // Dominuses who are on neither whitelist fall into this group. A Sylazo on either
        // whitelist never reaches this line.
        if (dominuses.contains(uuid)) return "unlisted_sylazo";
        return null;
    }

    private String playersControlKey(String name) {
        ConfigurationSection players = configControl.getConfigurationSection("players");
        if (players != null) {
            // Matching is case-insensitive, so "players.steve" applies to "Steve". When nothing
            // matches, the name is returned unchanged and the lookup simply finds no section.
            for (String key : players.getKeys(false)) {
                if (key.equalsIgnoreCase(name)) return key;
            }
        }
        return name;
    }

    private static void collectControlValues(ConfigurationSection sec, Map<String, Object> out) {
        if (sec == null) return;
        // Deep key listing yields both section paths and leaf paths. Sections are skipped so that
        // only leaf values such as "general.night_vision" are merged, which lets a later scope
        // override a single option without replacing a whole branch.
        for (String key : sec.getKeys(true)) {
            Object v = sec.get(key);
            // Later calls overwrite earlier keys in the same map, and that is what makes player
            // entries beat group entries, which in turn beat all_players.
            if (!(v instanceof ConfigurationSection)) out.put(key, v);
        }
    }

    /** Merges controlled keys: all_players < privilege group < player (by name). */
    private Map<String, Object> mergedControlValues(UUID uuid, String name) {
        // A LinkedHashMap keeps keys in first-seen order, so the overlay is built in a stable
        // order across calls.
        LinkedHashMap<String, Object> merged = new LinkedHashMap<>();
        collectControlValues(configControl.getConfigurationSection("groups.all_players"), merged);
        // A player on no whitelist and not a Sylazo gets only the all_players layer and, if
        // present, a per-player layer.
        String group = controlGroupFor(uuid);
        if (group != null) {
            collectControlValues(configControl.getConfigurationSection("groups." + group), merged);
        }
        if (name != null) {
            collectControlValues(configControl.getConfigurationSection("players." + playersControlKey(name)), merged);
        }
        return merged;
    }

    /** True if this player's config option is dictated by config_control.yml. */
    private boolean isControlledOption(Player player, String path) {
        if (!isControlEnabled()) return false;
        return mergedControlValues(player.getUniqueId(), player.getName()).containsKey(path);
    }

    /**
     * Applies controlled keys onto the player's SylazoConfig, in memory only.
     * Does nothing unless config_control.yml is enabled.
     * Returns true if something actually changed.
     */
    private boolean applyConfigControl(UUID uuid, String name, boolean notify) {
        if (!isControlEnabled()) return false;

        Map<String, Object> merged = mergedControlValues(uuid, name);
        if (merged.isEmpty()) return false;

        SylazoConfig cfg = getPlayerConfig(uuid);
        // The fingerprint is taken before the overlay so that a control file that only restates
        // the player's existing values reports no change. Without this comparison, every login or
        // reload would refresh visibility, tab and bars and send a notification.
        String before = configFingerprint(cfg);

        YamlConfiguration overlay = new YamlConfiguration();
        // Dotted keys from the flattened merge are re-set into a fresh YAML tree, so
        // readConfigSection sees the same nested layout it reads from a saved config. Only
        // controlled keys are present, so any option absent from the overlay is expected to keep
        // its current value.
        for (Map.Entry<String, Object> e : merged.entrySet()) overlay.set(e.getKey(), e.getValue());
        readConfigSection(overlay, cfg);

        // Equal serialized YAML means every field written by writeConfigSection is unchanged, so
        // the side effects below are skipped entirely.
        if (configFingerprint(cfg).equals(before)) return false;

        Player online = Bukkit.getPlayer(uuid);
        // The refresh steps only matter for an online player who is currently a Sylazo. For
        // anyone else the new values stay in memory and take effect when the settings are next
        // used.
        if (online != null && isSylazo(online)) {
            applyEntityVisibility(online, Bukkit.getOnlinePlayers());
            reconcileTabFully(online);
            applyNightVision(online);
            superMobs.refreshSelfDisguiseView(online);
            if (cfg.isShowModeBar()) showModeBar(online); else hideModeBar(uuid);
            superMobs.refreshBossBar(online);
            refreshGlow();
        }
        // The notification is sent only after a real change. An offline player receives it on the
        // next login through the pending queue.
        if (notify) notifyOrQueue(uuid, "cmd.control.applied");
        return true;
    }

}
