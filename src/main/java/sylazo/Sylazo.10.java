package sylazo;
import sylazo.supermobs.SuperMobs;
import sylazo.worldcontroller.util.Lang;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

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
    public Set<UUID> dominuses;
    private final Map<UUID, GameMode> preSylazoGameModes = new HashMap<>();
    private final Map<UUID, SylazoConfig> playerConfigs = new ConcurrentHashMap<>();

    // Whitelists mapping player UUID → display name.
    private final Map<UUID, String> sylazoWhitelist = new LinkedHashMap<>();
    private final Map<UUID, String> superSylazoWhitelist = new LinkedHashMap<>();

    // Inventories saved per player.
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();
    // Messages to deliver the next time a player is online.
    private final Map<UUID, List<String>> pendingNotifications = new HashMap<>();
    private final Set<UUID> everSylazo = new HashSet<>();

    private final Map<UUID, Set<String>> infoSeen = new HashMap<>();

    // Sylazo control config: group sections (all players, whitelisted Sylazo,
    // whitelisted Super-Sylazo, unlisted Sylazo) and per-player sections,
    // applied as overrides to the players they cover.
    private YamlConfiguration configControl = new YamlConfiguration();
    private SuperMobs superMobs;

    /**
     * Reapplies the control config to every player the plugin tracks or sees online. The control
     * file is saved once at the end, and only if at least one player changed. Does nothing while
     * control is disabled.
     */
    private void applyConfigControlToAll(boolean notify) {
        if (!isControlEnabled()) {
            return;
        }
        // The union means whitelisted or Sylazo players who are offline and have no config yet
        // are covered too.
        Set<UUID> targets = new HashSet<>(playerConfigs.keySet());
        targets.addAll(sylazoWhitelist.keySet());
        targets.addAll(superSylazoWhitelist.keySet());
        targets.addAll(dominuses);
        for (Player online : Bukkit.getOnlinePlayers()) {
            targets.add(online.getUniqueId());
        }
        boolean changedAny = false;
        for (UUID uuid : targets) {
            // The name may be null for players the server has never seen.
            if (applyConfigControl(uuid, Bukkit.getOfflinePlayer(uuid).getName(), notify)) {
                changedAny = true;
            }
        }
        if (changedAny) {
            saveSylazo();
        }
    }

    /**
     * Maps command categories to their config section names. Anything other than players or
     * sylazo falls back to general, so callers must validate categories first.
     */
    private static String controlCategoryKey(String category) {
        switch (category) {
            case "players":
                return "visibility_players";
            case "sylazo":
                return "visibility_sylazo";
            default:
                return "general";
        }
    }

    private void displayControl(CommandSender sender) {
        List<String> lines = new ArrayList<>();
        lines.add(Lang.get(sender, "cmd.control.status_header"));
        lines.add(Lang.get(sender, "cmd.config.console_line", "enabled", String.valueOf(isControlEnabled())));
        // The insertion order fixes the display order: the four groups, then each player.
        LinkedHashMap<String, ConfigurationSection> scopes = new LinkedHashMap<>();
        scopes.put("all", configControl.getConfigurationSection("groups.all_players"));
        scopes.put("whitelist-sylazo", configControl.getConfigurationSection("groups.whitelist_sylazo"));
        scopes.put("whitelist-super-sylazo", configControl.getConfigurationSection("groups.whitelist_super_sylazo"));
        scopes.put("unlisted", configControl.getConfigurationSection("groups.unlisted_sylazo"));
        ConfigurationSection players = configControl.getConfigurationSection("players");
        if (players != null) {
            for (String key : players.getKeys(false)) {
                scopes.put("player " + key, players.getConfigurationSection(key));
            }
        }
        boolean any = false;
        for (Map.Entry<String, ConfigurationSection> e : scopes.entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>();
            collectControlValues(e.getValue(), values);
            // Scopes with no values are hidden. The empty message appears only when every scope is
            // empty.
            if (values.isEmpty()) {
                continue;
            }
            any = true;
            List<String> parts = new ArrayList<>();
            for (Map.Entry<String, Object> v : values.entrySet()) {
                parts.add(v.getKey() + "=" + v.getValue());
            }
            lines.add(Lang.get(sender, "cmd.config.console_line", e.getKey(), String.join(", ", parts)));
        }
        if (!any) {
            lines.add(Lang.get(sender, "cmd.control.empty"));
        }
        lines.add(Lang.get(sender, "cmd.config.manual_edit_hint"));
        sendChatBlock(sender, lines);
    }

    /**
     * Every UUID that has any stored state, used for all listings and for name lookups of offline
     * players.
     */
    private Set<UUID> knownPlayers() {
        Set<UUID> known = new HashSet<>(playerConfigs.keySet());
        known.addAll(everSylazo);
        known.addAll(dominuses);
        known.addAll(sylazoWhitelist.keySet());
        known.addAll(superSylazoWhitelist.keySet());
        known.addAll(savedInventories.keySet());
        known.addAll(preSylazoGameModes.keySet());
        known.addAll(pendingNotifications.keySet());
        if (superMobs != null) {
            known.addAll(superMobs.getDisguiseStateOwners());
        }
        return known;
    }

    /**
     * Lookup order: an exact online name, then the whitelist display names, then a
     * case-insensitive scan of the names of known players. Returns null when nothing matches.
     */
    private UUID resolveKnownPlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        UUID listed = findInWhitelist(sylazoWhitelist, name);
        if (listed == null) {
            listed = findInWhitelist(superSylazoWhitelist, name);
        }
        if (listed != null) {
            return listed;
        }
        // This scan makes one offline-player lookup per known UUID.
        for (UUID uuid : knownPlayers()) {
            String known = Bukkit.getOfflinePlayer(uuid).getName();
            if (known != null && known.equalsIgnoreCase(name)) {
                return uuid;
            }
        }
        return null;
    }

    /**
     * Super-Sylazo takes precedence if a player is on both whitelists. Unlisted means in Sylazo
     * mode but on neither list.
     */
    private String dataRankOf(UUID uuid) {
        if (superSylazoWhitelist.containsKey(uuid)) {
            return "super-sylazo";
        }
        if (sylazoWhitelist.containsKey(uuid)) {
            return "sylazo";
        }
        if (dominuses.contains(uuid)) {
            return "unlisted";
        }
        return "none";
    }

    private String dataSummaryOf(UUID uuid) {
        List<String> parts = new ArrayList<>();
        parts.add("sylazo=" + dominuses.contains(uuid));
        parts.add("rank=" + dataRankOf(uuid));
        parts.add("ever_sylazo=" + everSylazo.contains(uuid));
        Player online = Bukkit.getPlayer(uuid);
        parts.add("online=" + (online != null));
        return String.join(", ", parts);
    }

    private void displayDataSheet(CommandSender sender, UUID uuid, String name) {
        List<String> lines = new ArrayList<>();
        lines.add(Lang.get(sender, "cmd.data.header", name));
        lines.add(Lang.get(sender, "cmd.config.console_line", "uuid", uuid.toString()));
        lines.add(Lang.get(sender, "cmd.config.console_line", "online", String.valueOf(Bukkit.getPlayer(uuid) != null)));
        lines.add(Lang.get(sender, "cmd.config.console_line", "sylazo", String.valueOf(dominuses.contains(uuid))));
        lines.add(Lang.get(sender, "cmd.config.console_line", "ever_sylazo",
                String.valueOf(everSylazo.contains(uuid))));
        lines.add(Lang.get(sender, "cmd.config.console_line", "whitelist_rank", dataRankOf(uuid)));
        Set<UUID> mobModes = superMobs != null ? superMobs.getMobModeDominuses() : Collections.emptySet();
        lines.add(Lang.get(sender, "cmd.config.console_line", "mob_mode", String.valueOf(mobModes.contains(uuid))));
        GameMode preGM = preSylazoGameModes.get(uuid);
        lines.add(Lang.get(sender, "cmd.config.console_line", "previous_gamemode",
                preGM != null ? preGM.name().toLowerCase() : "-"));
        ItemStack[] inv = savedInventories.get(uuid);
        int items = 0;
        if (inv != null) {
            // Counts only real stacks, so empty slots and air do not inflate the total.
            for (ItemStack it : inv) {
                if (it != null && it.getType() != Material.AIR) {
                    items++;
                }
            }
        }
        lines.add(Lang.get(sender, "cmd.config.console_line", "saved_inventory", inv != null ? items + " items" : "-"));
        SylazoConfig cfg = playerConfigs.get(uuid);
        lines.add(Lang.get(sender, "cmd.config.console_line", "language",
                cfg != null && cfg.language != null ? cfg.language : "-"));
        if (cfg != null) {
            lines.add(Lang.get(sender, "cmd.config.console_line", "config_masters",
                    "general=" + masterName(cfg.general) + ", players=" + masterName(cfg.visibilityPlayers)
                    + ", sylazo=" + masterName(cfg.visibilitySylazo)));
        }
        boolean disguiseState = superMobs != null && superMobs.getDisguiseStateOwners().contains(uuid);
        lines.add(Lang.get(sender, "cmd.config.console_line", "disguise_state", String.valueOf(disguiseState)));
        List<String> notifs = pendingNotifications.get(uuid);
        lines.add(Lang.get(sender, "cmd.config.console_line", "pending_notifications",
                notifs != null ? String.valueOf(notifs.size()) : "0"));
        Set<String> seen = infoSeen.get(uuid);
        lines.add(Lang.get(sender, "cmd.config.console_line", "info_seen",
                seen != null && !seen.isEmpty() ? String.join(", ", seen) : "-"));
        sendChatBlock(sender, lines);
    }

    private boolean handleDataCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendInvalid(sender);
            return false;
        }
        String arg = args[1];
        Set<UUID> scopeList;
        switch (arg.toLowerCase()) {
            case "all":
                scopeList = knownPlayers();
                break;
            case "sylazo":
                scopeList = new HashSet<>(dominuses);
                break;
            case "whitelist-sylazo":
                scopeList = new HashSet<>(sylazoWhitelist.keySet());
                break;
            case "whitelist-super-sylazo":
                scopeList = new HashSet<>(superSylazoWhitelist.keySet());
                break;
            case "unlisted": {
                Set<UUID> unlisted = new HashSet<>(dominuses);
                unlisted.removeAll(sylazoWhitelist.keySet());
                unlisted.removeAll(superSylazoWhitelist.keySet());
                scopeList = unlisted;
                break;
            }
            default:
                scopeList = null;
                break;
        }
        // Scope keywords are checked before player names. A player literally named like a scope
        // keyword is listed as that scope, not shown as a single data sheet.
        if (scopeList != null) {
            if (args.length != 2) {
                sendInvalid(sender);
                return false;
            }
            // The all and whitelist-super-sylazo listings are refused outright for in-game
            // senders. Other scopes are shown with Super-Sylazo entries filtered out below.
            if (!isConsole(sender) && (arg.equalsIgnoreCase("all") || arg.equalsIgnoreCase("whitelist-super-sylazo"))) {
                sender.sendMessage(Lang.get(sender, "cmd.control.scope_console_only"));
                return false;
            }
            if (!isConsole(sender)) {
                // In-game viewers only see Super-Sylazo entries for themselves.
                UUID self = sender instanceof Player sp ? sp.getUniqueId() : null;
                // A non-player, non-console sender has a null self, so every Super-Sylazo entry
                // is removed for it.
                scopeList.removeIf(u -> superSylazoWhitelist.containsKey(u) && !u.equals(self));
            }
            List<String> lines = new ArrayList<>();
            lines.add(Lang.get(sender, "cmd.data.list_header", arg.toLowerCase()));
            if (scopeList.isEmpty()) {
                lines.add(Lang.get(sender, "cmd.data.none"));
            } else {
                List<UUID> sorted = new ArrayList<>(scopeList);
                // String.valueOf keeps the comparator working for players without a known name.
                // They sort under the text "null".
                sorted.sort(Comparator.comparing(u -> String.valueOf(Bukkit.getOfflinePlayer(u).getName())));
                for (UUID uuid : sorted) {
                    String n = Bukkit.getOfflinePlayer(uuid).getName();
                    lines.add(Lang.get(sender, "cmd.config.console_line", n != null ? n : uuid.toString(),
                            dataSummaryOf(uuid)));
                }
            }
            sendChatBlock(sender, lines);
            return true;
        }
        UUID uuid = resolveKnownPlayer(arg);
        if (uuid == null) {
            sender.sendMessage(Lang.get(sender, "cmd.data.not_found", arg));
            return false;
        }
        // Only the console or the Super-Sylazo player themself may view or change a Super-Sylazo
        // player's data.
        if (!isConsole(sender) && superSylazoWhitelist.containsKey(uuid)
                && (!(sender instanceof Player sp) || !sp.getUniqueId().equals(uuid))) {
            sender.sendMessage(Lang.get(sender, "cmd.control.super_target"));
            return false;
        }
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        if (name == null) {
            name = arg;
        }
        if (args.length == 2) {
            displayDataSheet(sender, uuid, name);
            return true;
        }
        if (args.length == 3 && args[2].equalsIgnoreCase("reset")) {
            // Reset is refused while the player is in Sylazo mode. Clearing the saved inventory
            // and previous game mode then would leave nothing to restore when the mode ends.
            if (dominuses.contains(uuid)) {
                sender.sendMessage(Lang.get(sender, "cmd.data.target_active", name));
                return false;
            }
            // Reset leaves the whitelists, everSylazo, infoSeen and the player's config
            // untouched. It clears only the restore and notification state.
            savedInventories.remove(uuid);
            preSylazoGameModes.remove(uuid);
            pendingNotifications.remove(uuid);
            if (superMobs != null) {
                superMobs.clearDisguiseState(uuid);
            }
            notifyOrQueue(uuid, "cmd.data.you_reset");
            saveSylazo();
            sender.sendMessage(Lang.get(sender, "cmd.data.reset_done", name));
            return true;
        }
        if (args.length == 5 && args[2].equalsIgnoreCase("set") && args[3].equalsIgnoreCase("previous_gamemode")) {
            // A previous game mode can only be overwritten, never created, for a player who is not
            // in Sylazo mode.
            if (!dominuses.contains(uuid) && !preSylazoGameModes.containsKey(uuid)) {
                sender.sendMessage(Lang.get(sender, "cmd.data.no_gamemode_slot", name));
                return false;
            }
            GameMode gm;
            try {
                // Accepts any case, such as creative or CREATIVE. Unknown names end up in the
                // catch.
                gm = GameMode.valueOf(args[4].toUpperCase());
            } catch (IllegalArgumentException e) {
                sender.sendMessage(Lang.get(sender, "cmd.data.invalid_gamemode"));
                return false;
            }
            preSylazoGameModes.put(uuid, gm);
            notifyOrQueue(uuid, "cmd.data.you_modified");
            saveSylazo();
            sender.sendMessage(Lang.get(sender, "cmd.config.category_set", name + ".previous_gamemode",
                    gm.name().toLowerCase()));
            return true;
        }
        sendInvalid(sender);
        return false;
    }

    /**
     * The argument layout is: control, then a scope, then an option. For the player scope, the
     * name sits at args[2], so options start one index later; base records where the options
     * begin.
     */
    private boolean handleControlCommand(CommandSender sender, String[] args) {
        if (args.length == 1) {
            displayControl(sender);
            return true;
        }
        String sub = args[1].toLowerCase();
        if (!sub.equals("enable") && !sub.equals("disable")) {
            String scopePath;
            int base;
            switch (sub) {
                case "all":
                    scopePath = "groups.all_players";
                    base = 2;
                    break;
                case "whitelist-sylazo":
                    scopePath = "groups.whitelist_sylazo";
                    base = 2;
                    break;
                case "whitelist-super-sylazo":
                    scopePath = "groups.whitelist_super_sylazo";
                    base = 2;
                    break;
                case "unlisted":
                    scopePath = "groups.unlisted_sylazo";
                    base = 2;
                    break;
                case "player":
                    if (args.length < 3) {
                        sendInvalid(sender);
                        return false;
                    }
                    // The player key comes from playersControlKey, not from the raw argument. It
                    // must match how per-player sections are read back.
                    scopePath = "players." + playersControlKey(args[2]);
                    base = 3;
                    break;
                default:
                    sender.sendMessage(Lang.get(sender, "cmd.control.invalid_scope", args[1]));
                    return false;
            }
            if (!isConsole(sender)) {
                if (sub.equals("all") || sub.equals("whitelist-super-sylazo")) {
                    sender.sendMessage(Lang.get(sender, "cmd.control.scope_console_only"));
                    return false;
                }
                if (sub.equals("player")) {
                    UUID targetId = resolveKnownPlayer(args[2]);
                    // An unresolved name passes this check and still writes a per-player section.
                    if (targetId != null && superSylazoWhitelist.containsKey(targetId)
                            && (!(sender instanceof Player sp) || !sp.getUniqueId().equals(targetId))) {
                        sender.sendMessage(Lang.get(sender, "cmd.control.super_target"));
                        return false;
                    }
                }
            }
            // A scope with nothing after it is incomplete.
            if (args.length == base) {
                sendInvalid(sender);
                return false;
            }
            if (args.length == base + 1 && args[base].equalsIgnoreCase("clear")) {
                // Clearing a group recreates it as an empty section, so the group path stays
                // present. Clearing a player removes that player's section entirely.
                configControl.set(scopePath, null);
                if (scopePath.startsWith("groups.")) {
                    configControl.createSection(scopePath);
                }
                saveConfigControl();
                sender.sendMessage(Lang.get(sender, "cmd.control.cleared_scope",
                        sub.equals("player") ? "player " + args[2] : sub));
                applyConfigControlToAll(true);
                return true;
            }
            if (args[base].equalsIgnoreCase("language")) {
                if (args.length != base + 2) {
                    sendInvalid(sender);
                    return false;
                }
                String v = args[base + 1].toLowerCase();
                // The value was lowercased, so CLEAR also removes the language override.
                if (v.equals("clear")) {
                    configControl.set(scopePath + ".language", null);
                } else {
                    if (!Lang.AVAILABLE.contains(v)) {
                        sender.sendMessage(Lang.get(sender, "cmd.config.language_invalid",
                                String.join(", ", Lang.AVAILABLE)));
                        return false;
                    }
                    configControl.set(scopePath + ".language", v);
                }
                saveConfigControl();
                sender.sendMessage(Lang.get(sender, "cmd.config.category_set", scopePath + ".language", v));
                applyConfigControlToAll(true);
                return true;
            }
            // Category settings need exactly three more words: category, option and value.
            if (args.length != base + 3) {
                sendInvalid(sender);
                return false;
            }
            String category = args[base].toLowerCase();
            if (!category.equals("general") && !category.equals("players") && !category.equals("sylazo")) {
                sendInvalid(sender);
                return false;
            }
            String option = args[base + 1].toLowerCase();
            String value = args[base + 2].toLowerCase();
            boolean isMaster = option.equals("master");
            if (!isMaster && !configSubOptions(category).contains(option)) {
                sender.sendMessage(Lang.get(sender, "cmd.config.unknown_option", option));
                return false;
            }
            // Example: control whitelist-sylazo players master true writes
            // groups.whitelist_sylazo.visibility_players.master.
            String pathKey = scopePath + "." + controlCategoryKey(category) + "." + option;
            if (value.equals("clear")) {
                configControl.set(pathKey, null);
            } else if (isMaster) {
                if (!value.equals("true") && !value.equals("false") && !value.equals("personalize")) {
                    sender.sendMessage(Lang.get(sender, "cmd.config.invalid_value"));
                    return false;
                }
                // Master is stored as a string, because it also allows personalize. Sub-options
                // are stored as booleans, so readers must expect both types.
                configControl.set(pathKey, value);
            } else {
                if (!value.equals("true") && !value.equals("false")) {
                    sender.sendMessage(Lang.get(sender, "cmd.config.invalid_value"));
                    return false;
                }
                configControl.set(pathKey, Boolean.parseBoolean(value));
            }
            saveConfigControl();
            sender.sendMessage(Lang.get(sender, "cmd.config.category_set", pathKey, value));
            applyConfigControlToAll(true);
            return true;
        }
        // Only enable and disable reach this point. Switching control on or off is limited to the
        // console.
        if (!isConsole(sender)) {
            sender.sendMessage(Lang.get(sender, "cmd.control.scope_console_only"));
            return false;
        }
        boolean enable = sub.equals("enable");
        configControl.set("enabled", enable);
        saveConfigControl();
        sender.sendMessage(Lang.get(sender, enable ? "cmd.control.enabled" : "cmd.control.disabled"));
        // Runs after the flag is written, so disabling makes this call return at once without
        // changes.
        applyConfigControlToAll(true);
        return true;
    }

    // Approximate pixel width of a character in the chat font.
    private static int charPixelWidth(char c) {
        switch (c) {
            case ' ':
            case '"':
            case '(':
            case ')':
            case 'I':
            case '[':
            case ']':
            case 't':
            case '{':
            case '}':
                return 4;
            case '!':
            case ',':
            case '.':
            case ':':
            case ';':
            case 'i':
            case '|':
                return 2;
            case '\'':
            case 'l':
                return 3;
            case '<':
            case '>':
            case 'f':
            case 'k':
                return 5;
            case '@':
            case '~':
            case '\u2026':
            case '\u2726':
                return 8;
            case '\u2014':
                return 9;
            default:
                return 6;
        }
    }

    // Number of chat lines the text takes once word-wrapped at 320 pixels,
    // ignoring colour and format codes.
    private static int visualLineCount(String text) {
        // Strips a § or & plus one code character, so colour and format codes take no width. A
        // lone & followed by another code letter is stripped too. With 6 pixels per ordinary
        // letter, about 53 plain letters fill one 320-pixel line.
        String stripped = text.replaceAll("[\u00a7&][0-9A-Fa-fK-Ok-oRrXx]", "");
        // Empty or code-only text still takes one chat line.
        if (stripped.isEmpty()) {
            return 1;
        }
        int lines = 1;
        int lineWidth = 0;
        int wordWidth = 0;
        for (int i = 0; i < stripped.length(); i++) {
            char c = stripped.charAt(i);
            if (c == ' ') {
                // A space closes the pending word: if the word no longer fits on the current line
                // it starts a new line, otherwise it joins the current one. The space itself
                // always counts against the line it ends.
                if (lineWidth + wordWidth > 320) {
                    lines++;
                    lineWidth = wordWidth;
                } else {
                    lineWidth += wordWidth;
                }
                wordWidth = 0;
                lineWidth += charPixelWidth(' ');
            } else {
                wordWidth += charPixelWidth(c);
                // A single word wider than 320 pixels is broken by character. Its count restarts
                // at the character that overflowed, and the line in progress is dropped.
                if (wordWidth > 320) {
                    lines++;
                    lineWidth = 0;
                    wordWidth = charPixelWidth(c);
                }
            }
        }
        // The last word has no trailing space, so it gets its own final fit check.
        if (lineWidth + wordWidth > 320) {
            lines++;
        }
        return lines;
    }

    private static int visualLineCount(List<String> texts) {
        int total = 0;
        for (String t : texts) {
            total += visualLineCount(t);
        }
        return total;
    }

    // Players get the lines padded with blank lines to fill a 20-line chat
    // window, centered vertically; other senders get the lines as they are.
    private void sendChatBlock(CommandSender viewer, List<String> lines) {
        // Console and other non-player senders have no chat window to fill, so padding would only
        // add empty lines.
        if (!(viewer instanceof Player)) {
            for (String line : lines) {
                viewer.sendMessage(line);
            }
            return;
        }
        // Blank padding is never negative. With 5 visual lines there are 15 blanks: 8 go above and
        // 7 below. Output of 20 or more lines gets no padding.
        int blanks = Math.max(0, 20 - visualLineCount(lines));
        // Rounding up puts the odd blank above the lines.
        int top = (blanks + 1) / 2;
        for (int i = 0; i < top; i++) {
            viewer.sendMessage("");
        }
        for (String line : lines) {
            viewer.sendMessage(line);
        }
        for (int i = top; i < blanks; i++) {
            viewer.sendMessage("");
        }
    }

    private void sendComponentBlock(CommandSender viewer, List<Component> lines) {
        if (!(viewer instanceof Player)) {
            for (Component line : lines) {
                viewer.sendMessage(line);
            }
            return;
        }
        // Measures each component's plain text, so styling never adds width. The padding then
        // matches sendChatBlock.
        int visual = 0;
        for (Component line : lines) {
            visual += visualLineCount(PlainTextComponentSerializer.plainText().serialize(line));
        }
        int blanks = Math.max(0, 20 - visual);
        int top = (blanks + 1) / 2;
        for (int i = 0; i < top; i++) {
            viewer.sendMessage(Component.empty());
        }
        for (Component line : lines) {
            viewer.sendMessage(line);
        }
        for (int i = top; i < blanks; i++) {
            viewer.sendMessage(Component.empty());
        }
    }

    private static String infoReplayCommand(String topic) {
        switch (topic) {
            case "whitelist":
                return "/sylazo info sylazo";
            case "super":
                return "/sylazo info super-sylazo";
            // Console commands take no leading slash.
            case "console":
                return "sylazo info";
            default:
                return "/sylazo info";
        }
    }

    private void showInfo(CommandSender viewer, String topic, boolean firstTime) {
        List<String> lines = new ArrayList<>();
        String base = "info." + topic + ".";
        lines.add(Lang.get(viewer, base + (firstTime ? "header_first" : "header_again")));
        // Collect numbered lines until a key has no translation (Lang returns the key).
        for (int i = 1; i <= 30; i++) {
            String key = base + "line" + i;
            String line = Lang.get(viewer, key);
            // Lang returns the key itself when no translation exists; that is the stop signal.
            if (line.equals(key)) {
                break;
            }
            lines.add(line);
        }
        lines.add(Lang.get(viewer, "info.replay_hint", infoReplayCommand(topic)));
        sendChatBlock(viewer, lines);
    }
}
