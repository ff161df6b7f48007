package sylazo;

import sylazo.maintenance.Backups;
import sylazo.maintenance.Updater;
import sylazo.worldcontroller.util.Lang;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.libraryaddict.disguise.DisguiseAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as the command executor, tab completer and event listener for the plugin. Besides that, it
 * controls which other players can see a controller's entity and tab-list entry.
 */
public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    /**
     * Keys have the form "recipientUUID:controllerUUID". An entry exists only while addToTabOnly
     * runs its show-then-hide pair, and is removed in a finally block, so it cannot outlive that
     * pair.
     */
    private final ConcurrentHashMap<String, Boolean> suppressTabRemoveFor = new ConcurrentHashMap<>();

    /**
     * Holds "recipientUUID:controllerUUID" keys for recipients whose tab entry for that controller
     * was removed. Keys are taken out again once the entry is resent, so each pair is restored at
     * most once.
     */
    private final Set<String> tabRemovedFor = ConcurrentHashMap.newKeySet();

    private Backups backups;
    private Updater updater;

    /**
     * Values for these keys must appear in Lang.AVAILABLE.
     */
    private static final List<String> CONFIG_YML_LANGUAGE_KEYS =
            List.of("console_language", "default_player_language");
    /**
     * Only the literal strings "true" and "false" are accepted, after lowercasing.
     */
    private static final List<String> CONFIG_YML_BOOLEAN_KEYS =
            List.of("remove_unlisted_sylazo_on_disconnect",
                    "backup_enabled", "auto_update", "auto_update_files");
    /**
     * Keys ending in "_duration_hours" accept 0 and up. The others accept 1 and up.
     */
    private static final List<String> CONFIG_YML_INTEGER_KEYS =
            List.of("backup_interval_hours", "backup_retention", "backup_duration_hours",
                    "auto_update_duration_hours", "auto_update_files_duration_hours");

    private static final List<String> CONTROL_FILE_SECTIONS;

    /**
     * File names that verifyDataFiles repaired and saved. flushFileVerification reports them once
     * and then clears the list.
     */
    private final List<String> verifiedFilesUpdated = new ArrayList<>();

    /**
     * Each entry is {message key, file name, detail key, detail argument}. The detail key is
     * resolved with the detail argument first, and the result fills the outer message.
     */
    private final List<String[]> verifiedFileWarnings = new ArrayList<>();

    /**
     * Checks data files without changing their meaning. Structural problems in config_control.yml
     * are repaired only when auto_update_files is true, which is the default. Unknown or leftover
     * keys are only reported and never removed.
     */
    private void verifyDataFiles() {
        boolean fix = getConfig().getBoolean("auto_update_files", true);

        File controlFile = new File(getDataFolder(), "config_control.yml");
        if (controlFile.exists()) {
            YamlConfiguration disk = YamlConfiguration.loadConfiguration(controlFile);
            List<String[]> issues = new ArrayList<>();
            // Both a missing key and one with a non-boolean value count as a problem. The message
            // key tells them apart.
            if (!(disk.get("enabled") instanceof Boolean)) {
                issues.add(new String[]{disk.contains("enabled")
                        ? "cmd.files.invalid_value" : "cmd.files.missing_key", "enabled"});
            }
            for (String section : CONTROL_FILE_SECTIONS) {
                if (!disk.isConfigurationSection(section)) {
                    issues.add(new String[]{"cmd.files.missing_key", section});
                }
            }
            // Only top-level keys are checked here. Nested groups are checked separately below.
            for (String key : disk.getKeys(false)) {
                if (!key.equals("enabled") && !key.equals("groups") && !key.equals("players")) {
                    verifiedFileWarnings.add(new String[]{"cmd.files.notice", "config_control.yml",
                            "cmd.files.unknown_key", key});
                }
            }
            ConfigurationSection groups = disk.getConfigurationSection("groups");
            if (groups != null) {
                for (String key : groups.getKeys(false)) {
                    if (!List.of("all_players", "whitelist_sylazo", "whitelist_super_sylazo",
                            "unlisted_sylazo").contains(key)) {
                        verifiedFileWarnings.add(new String[]{"cmd.files.notice", "config_control.yml",
                                "cmd.files.unknown_key", "groups." + key});
                    }
                }
            }
            // Unknown-key notices do not go into issues, so they alone never trigger a save.
            if (!issues.isEmpty()) {
                if (fix) {
                    // A repaired "enabled" defaults to false. An invalid value is overwritten, not
                    // converted.
                    if (!(disk.get("enabled") instanceof Boolean)) disk.set("enabled", false);
                    for (String section : CONTROL_FILE_SECTIONS) {
                        if (!disk.isConfigurationSection(section)) disk.createSection(section);
                    }
                    try {
                        disk.save(controlFile);
                        // The control data is reloaded only after a successful save, so memory
                        // matches the file on disk. If the save fails, only a log line is written
                        // and the file is not reported as updated.
                        loadConfigControl();
                        verifiedFilesUpdated.add("config_control.yml");
                    } catch (Exception e) {
                        getLogger().warning("Could not save config_control.yml: " + e.getMessage());
                    }
                } else {
                    // When repair is off, every issue becomes a warning under the same message
                    // layout as the notices.
                    for (String[] issue : issues) {
                        verifiedFileWarnings.add(new String[]{"cmd.files.warning",
                                "config_control.yml", issue[0], issue[1]});
                    }
                }
            }
        }

        File playersFile = new File(getDataFolder(), "players.yml");
        if (playersFile.exists()) {
            // These legacy files are only reported when players.yml exists.
            for (String legacy : List.of("sylazo.txt", "pending_inventories.yml")) {
                if (new File(getDataFolder(), legacy).exists()) {
                    verifiedFileWarnings.add(new String[]{"cmd.files.notice", legacy,
                            "cmd.files.legacy_leftover", legacy});
                }
            }
            YamlConfiguration players = YamlConfiguration.loadConfiguration(playersFile);
            for (String key : players.getKeys(false)) {
                if (!key.equals("players")) {
                    verifiedFileWarnings.add(new String[]{"cmd.files.notice", "players.yml",
                            "cmd.files.unknown_key", key});
                }
            }
        }
    }

    /**
     * Sends results to the console, so it must run after verifyDataFiles. Both lists are cleared,
     * so calling it again without a new verification prints nothing.
     */
    private void flushFileVerification() {
        CommandSender console = Bukkit.getConsoleSender();
        if (!verifiedFilesUpdated.isEmpty()) {
            console.sendMessage(Lang.get(console, "cmd.files.updated",
                    String.join(", ", verifiedFilesUpdated)));
            verifiedFilesUpdated.clear();
        }
        for (String[] warning : verifiedFileWarnings) {
            console.sendMessage(Lang.get(console, warning[0], warning[1],
                    Lang.get(console, warning[2], warning[3])));
        }
        verifiedFileWarnings.clear();
    }

    /**
     * With args.length 1 it lists every option with the same defaults used elsewhere. Otherwise it
     * expects exactly "config <key> <value>". The key and value are compared in lowercase.
     */
    private boolean handleConsoleConfig(CommandSender sender, String[] args) {
        if (args.length == 1) {
            sender.sendMessage(Lang.get(sender, "cmd.config.console_header"));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "console_language",
                    getConfig().getString("console_language", "en")));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "default_player_language",
                    getConfig().getString("default_player_language", getConfig().getString("language", "en"))));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "remove_unlisted_sylazo_on_disconnect",
                    String.valueOf(getConfig().getBoolean("remove_unlisted_sylazo_on_disconnect", true))));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "backup_enabled",
                    String.valueOf(getConfig().getBoolean("backup_enabled", false))));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "backup_interval_hours",
                    String.valueOf(getConfig().getInt("backup_interval_hours", 24))));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "backup_retention",
                    String.valueOf(getConfig().getInt("backup_retention", 10))));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "backup_duration_hours",
                    String.valueOf(getConfig().getInt("backup_duration_hours", 0))));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "auto_update",
                    String.valueOf(getConfig().getBoolean("auto_update", true))));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "auto_update_duration_hours",
                    String.valueOf(getConfig().getInt("auto_update_duration_hours", 0))));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "auto_update_files",
                    String.valueOf(getConfig().getBoolean("auto_update_files", true))));
            sender.sendMessage(Lang.get(sender, "cmd.config.console_line", "auto_update_files_duration_hours",
                    String.valueOf(getConfig().getInt("auto_update_files_duration_hours", 0))));
            sender.sendMessage(Lang.get(sender, "cmd.config.manual_edit_hint"));
            return true;
        }
        if (args.length != 3) {
            sendInvalid(sender);
            return false;
        }
        // Lowercasing also lowercases the value written to the config. The unknown-option message
        // below echoes the original args[1].
        String key = args[1].toLowerCase();
        String value = args[2].toLowerCase();

        if (CONFIG_YML_LANGUAGE_KEYS.contains(key)) {
            if (!Lang.AVAILABLE.contains(value)) {
                sender.sendMessage(Lang.get(sender, "cmd.config.language_invalid",
                        String.join(", ", Lang.AVAILABLE)));
                return false;
            }
            // The old default must be read before the config changes and the languages reload, or
            // the comparison below could never see a difference.
            String oldPlayerDefault = Lang.getDefaultLanguage();
            getConfig().set(key, value);
            saveConfig();
            reloadLanguages();
            // Pinning happens only when the effective player default actually changed. Setting the
            // same language again does nothing.
            if (key.equals("default_player_language")
                    && !Lang.getDefaultLanguage().equals(oldPlayerDefault)) {
                pinDefaultLanguageForEverSylazo(oldPlayerDefault);
            }
            sender.sendMessage(Lang.get(sender, "cmd.config.category_set", key, value));
            sender.sendMessage(Lang.get(sender, "cmd.config.applied_now"));
            return true;
        }
        if (CONFIG_YML_BOOLEAN_KEYS.contains(key)) {
            if (!value.equals("true") && !value.equals("false")) {
                sender.sendMessage(Lang.get(sender, "cmd.config.invalid_value"));
                return false;
            }
            getConfig().set(key, Boolean.parseBoolean(value));
            saveConfig();
            // Settings apply right away. The key prefix decides which subsystem is notified.
            if (key.startsWith("backup_")) backups.applySettings();
            if (key.startsWith("auto_update")) updater.applySettings();
            sender.sendMessage(Lang.get(sender, "cmd.config.category_set", key, value));
            sender.sendMessage(Lang.get(sender, "cmd.config.applied_now"));
            return true;
        }
        if (CONFIG_YML_INTEGER_KEYS.contains(key)) {
            int min = key.endsWith("_duration_hours") ? 0 : 1;
            int parsed;
            // Unparsable input maps to min - 1, so it fails the same range check. For example,
            // "abc" becomes -1 for a duration key and 0 for the others. "0" passes for
            // backup_duration_hours but fails for backup_interval_hours.
            try { parsed = Integer.parseInt(value); } catch (NumberFormatException e) { parsed = min - 1; }
            if (parsed < min) {
                sender.sendMessage(Lang.get(sender, "cmd.config.invalid_number", String.valueOf(min)));
                return false;
            }
            getConfig().set(key, parsed);
            saveConfig();
            if (key.startsWith("backup_")) backups.applySettings();
            if (key.startsWith("auto_update")) updater.applySettings();
            sender.sendMessage(Lang.get(sender, "cmd.config.category_set", key, String.valueOf(parsed)));
            sender.sendMessage(Lang.get(sender, "cmd.config.applied_now"));
            return true;
        }
        sender.sendMessage(Lang.get(sender, "cmd.config.unknown_option", args[1]));
        return false;
    }

    /**
     * With no argument or "status", it shows the current version, the latest known tag, whether an
     * update is pending, and the deadlines. "check" or "download" start an asynchronous check.
     * Anything else shows usage.
     */
    private boolean handleUpdateCommand(CommandSender sender, String[] args) {
        if (args.length == 1 || (args.length == 2 && args[1].equalsIgnoreCase("status"))) {
            sender.sendMessage(Lang.get(sender, "cmd.update.status_header"));
            sender.sendMessage(Lang.get(sender, "cmd.update.status_line",
                    Lang.get(sender, "cmd.update.label_current"), getPluginMeta().getVersion()));
            String latest = updater.latestKnownTag();
            sender.sendMessage(Lang.get(sender, "cmd.update.status_line",
                    Lang.get(sender, "cmd.update.label_latest"),
                    latest != null ? Updater.stripTag(latest) : Lang.get(sender, "cmd.update.never_checked")));
            sender.sendMessage(Lang.get(sender, "cmd.update.status_line",
                    Lang.get(sender, "cmd.update.label_pending"),
                    String.valueOf(updater.updatePending())));
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String noneDeadline = Lang.get(sender, "cmd.update.none");
            // A value of 0 or less means no deadline is set.
            long updateDeadline = updater.autoUpdateDisableAtMillis();
            sender.sendMessage(Lang.get(sender, "cmd.update.status_line",
                    Lang.get(sender, "cmd.update.label_deadline"),
                    updateDeadline > 0 ? fmt.format(new Date(updateDeadline)) : noneDeadline));
            long filesDeadline = updater.autoUpdateFilesDisableAtMillis();
            sender.sendMessage(Lang.get(sender, "cmd.update.status_line",
                    Lang.get(sender, "cmd.update.label_files_deadline"),
                    filesDeadline > 0 ? fmt.format(new Date(filesDeadline)) : noneDeadline));
            return true;
        }
        if (args.length == 2 && (args[1].equalsIgnoreCase("check")
                || args[1].equalsIgnoreCase("download"))) {
            sender.sendMessage(Lang.get(sender, "cmd.update.checking"));
            // The second argument is true only for "download".
            updater.checkAsync(sender, args[1].equalsIgnoreCase("download"));
            return true;
        }
        sendInvalid(sender);
        return false;
    }

    /**
     * args[1] is safe to read below, because args.length 1 has already returned through the status
     * branch.
     */
    private boolean handleBackupCommand(CommandSender sender, String[] args) {
        if (args.length == 1 || (args.length == 2 && args[1].equalsIgnoreCase("status"))) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean enabled = getConfig().getBoolean("backup_enabled", false);
            String none = Lang.get(sender, "cmd.backup.none");
            sender.sendMessage(Lang.get(sender, "cmd.backup.status_header"));
            sender.sendMessage(Lang.get(sender, "cmd.backup.status_line",
                    Lang.get(sender, "cmd.backup.label_enabled"), String.valueOf(enabled)));
            sender.sendMessage(Lang.get(sender, "cmd.backup.status_line",
                    Lang.get(sender, "cmd.backup.label_interval"),
                    String.valueOf(getConfig().getInt("backup_interval_hours", 24))));
            sender.sendMessage(Lang.get(sender, "cmd.backup.status_line",
                    Lang.get(sender, "cmd.backup.label_retention"),
                    String.valueOf(getConfig().getInt("backup_retention", 10))));
            long last = backups.lastBackupMillis();
            sender.sendMessage(Lang.get(sender, "cmd.backup.status_line",
                    Lang.get(sender, "cmd.backup.label_last"),
                    last > 0 ? fmt.format(new Date(last)) : Lang.get(sender, "cmd.backup.never")));
            sender.sendMessage(Lang.get(sender, "cmd.backup.status_line",
                    Lang.get(sender, "cmd.backup.label_next"),
                    enabled ? fmt.format(new Date(backups.nextBackupMillis())) : none));
            long deadline = backups.disableAtMillis();
            sender.sendMessage(Lang.get(sender, "cmd.backup.status_line",
                    Lang.get(sender, "cmd.backup.label_deadline"),
                    deadline > 0 ? fmt.format(new Date(deadline)) : none));
            sender.sendMessage(Lang.get(sender, "cmd.backup.status_line",
                    Lang.get(sender, "cmd.backup.label_count"),
                    String.valueOf(backups.backupCount())));
            String pendingRestore = backups.pendingRestore();
            sender.sendMessage(Lang.get(sender, "cmd.backup.status_line",
                    Lang.get(sender, "cmd.backup.label_restore"),
                    pendingRestore != null ? pendingRestore : none));
            return true;
        }
        if (args[1].equalsIgnoreCase("restore") && args.length == 3) {
            // "cancel" is checked before the backup lookup, so a backup with that name cannot be
            // restored through this command.
            if (args[2].equalsIgnoreCase("cancel")) {
                if (backups.cancelRestore()) {
                    sender.sendMessage(Lang.get(sender, "cmd.backup.restore_cancelled"));
                } else {
                    sender.sendMessage(Lang.get(sender, "cmd.backup.no_restore_pending"));
                }
                return true;
            }
            if (!backups.backupExists(args[2])) {
                sender.sendMessage(Lang.get(sender, "cmd.backup.restore_not_found", args[2]));
                return false;
            }
            // The restore is only scheduled here. The status output shows it as pending until
            // then.
            backups.scheduleRestore(args[2]);
            sender.sendMessage(Lang.get(sender, "cmd.backup.restore_scheduled", args[2]));
            return true;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("now")) {
            backups.runBackupNow(sender);
            return true;
        }
        if (args[1].equalsIgnoreCase("enable") && args.length <= 3) {
            Integer hours = null;
            if (args.length == 3) {
                int parsed;
                // Unparsable input maps to 0 and is rejected the same way as 0 or a negative
                // number.
                try { parsed = Integer.parseInt(args[2]); } catch (NumberFormatException e) { parsed = 0; }
                if (parsed < 1) {
                    sender.sendMessage(Lang.get(sender, "cmd.backup.invalid_duration"));
                    return false;
                }
                hours = parsed;
            }
            // A null value means enabling without a duration.
            backups.enable(hours);
            if (hours != null) {
                sender.sendMessage(Lang.get(sender, "cmd.backup.enabled_for", String.valueOf(hours)));
            } else {
                sender.sendMessage(Lang.get(sender, "cmd.backup.enabled"));
            }
            return true;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("disable")) {
            backups.disable();
            sender.sendMessage(Lang.get(sender, "cmd.backup.disabled"));
            return true;
        }
        sendInvalid(sender);
        return false;
    }

    /**
     * The usage lines depend on the sender. The console gets the admin list. A player for whom
     * canManageSelf is false sees only the remove line. Everyone else gets player commands, plus
     * control and data for super players.
     */
    private void sendInvalid(CommandSender sender) {
        sender.sendMessage(Lang.get(sender, "cmd.usage.header"));
        if (isConsole(sender)) {
            sender.sendMessage(Lang.get(sender, "cmd.usage.add"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.remove"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.whitelist"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.whitelist_switch"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.config_console"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.control"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.data"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.backup"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.update"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.patchnote"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.info"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.reset"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.reload"));
        } else if (sender instanceof Player p && !canManageSelf(p)) {
            sender.sendMessage(Lang.get(sender, "cmd.usage.remove"));
        } else {
            sender.sendMessage(Lang.get(sender, "cmd.usage.add"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.remove"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.config"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.hotbar"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.switch"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.switch_mob"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.palette"));
            sender.sendMessage(Lang.get(sender, "cmd.usage.info"));
            if (isSuperSylazoPlayer(sender)) {
                sender.sendMessage(Lang.get(sender, "cmd.usage.control"));
                sender.sendMessage(Lang.get(sender, "cmd.usage.data"));
            }
            sender.sendMessage(Lang.get(sender, isSuperSylazoPlayer(sender)
                    ? "cmd.usage.whitelist" : "cmd.usage.whitelist_self"));
        }
    }

    /**
     * Leaves the recipient with the controller's tab entry but with the entity hidden. The pair is
     * recorded as no longer tab-removed.
     */
    private void addToTabOnly(Player controller, Player recipient) {
        if (!isEnabled()) return;
        String key = recipient.getUniqueId() + ":" + controller.getUniqueId();
        // Show then hide again so the recipient gets the tab entry but not the entity.
        suppressTabRemoveFor.put(key, Boolean.TRUE);
        try {
            recipient.showPlayer(this, controller);
            recipient.hidePlayer(this, controller);
        } finally {
            suppressTabRemoveFor.remove(key);
        }
        tabRemovedFor.remove(key);
    }

    private void applyEntityVisibility(Player controller, Iterable<? extends Player> recipients) {
        if (!isEnabled()) return;
        // A disguised controller is always shown, whatever its invisibility settings.
        boolean shownToAll = DisguiseAPI.getDisguise(controller) != null;
        SylazoConfig cfg = getPlayerConfig(controller.getUniqueId());
        for (Player recipient : recipients) {
            // A player's visibility of themselves is never changed.
            if (recipient.equals(controller)) continue;
            boolean recipIsSylazo = isSylazo(recipient);
            // Sylazo recipients use the sylazo setting, and all other recipients use the players
            // setting.
            boolean hide = !shownToAll && (recipIsSylazo ? cfg.isSylazoInvisible() : cfg.isPlayersInvisible());
            if (hide) recipient.hidePlayer(this, controller);
            else recipient.showPlayer(this, controller);
        }
    }

    /**
     * Re-adds the controller to each recipient's tab list. A visible entity is shown normally, and
     * a hidden one gets a tab-only entry.
     */
    private void sendTabAdd(Player controller, Iterable<? extends Player> recipients) {
        if (!isEnabled()) return;
        boolean shownToAll = DisguiseAPI.getDisguise(controller) != null;
        SylazoConfig cfg = getPlayerConfig(controller.getUniqueId());
        for (Player recipient : recipients) {
            if (recipient.equals(controller)) continue;
            boolean recipIsSylazo = isSylazo(recipient);
            boolean entityHidden = !shownToAll &&
                    (recipIsSylazo ? cfg.isSylazoInvisible() : cfg.isPlayersInvisible());
            if (!entityHidden) {
                String key = recipient.getUniqueId() + ":" + controller.getUniqueId();
                // Removing the key both reads and clears the marker, so a resend happens at most
                // once per removal.
                boolean clientMissingEntry = tabRemovedFor.remove(key);
                // showPlayer on a player who can already be seen would not resend the entry, which
                // is why the hide and show pair is used.
                if (clientMissingEntry && recipient.canSee(controller)) {
                    // Already visible server-side: hide and show to resend the tab entry.
                    recipient.hidePlayer(this, controller);
                    recipient.showPlayer(this, controller);
                } else {
                    recipient.showPlayer(this, controller);
                }
            } else {
                addToTabOnly(controller, recipient);
            }
        }
    }

    /**
     * Hiding presence takes precedence over entity invisibility. A recipient whose presence is
     * hidden gets removed from the tab list and no tab-only entry.
     */
    public void applyTabVisibility(Player controller, Iterable<? extends Player> recipients) {
        if (!isEnabled()) return;
        boolean shownToAll = DisguiseAPI.getDisguise(controller) != null;
        SylazoConfig cfg = getPlayerConfig(controller.getUniqueId());
        List<Player> toRemove = new ArrayList<>();
        for (Player recipient : recipients) {
            if (recipient.equals(controller)) continue;
            boolean recipIsSylazo = isSylazo(recipient);
            boolean hidePresence = recipIsSylazo ? cfg.isSylazoHidePresence() : cfg.isPlayersHidePresence();
            boolean entityHidden = !shownToAll && (recipIsSylazo ? cfg.isSylazoInvisible() : cfg.isPlayersInvisible());
            if (hidePresence) {
                toRemove.add(recipient);
            } else if (entityHidden) {
                addToTabOnly(controller, recipient);
            }
        }
        // Removals are sent in one batch after the loop, and only when at least one recipient
        // needs one.
        if (!toRemove.isEmpty()) sendTabRemove(controller, toRemove);
    }

    /**
     * Restores the entry only for online recipients that have a recorded removal. Others are
     * skipped.
     */
    private void restoreTabForAll(Player controller) {
        if (!isEnabled()) return;
        for (Player recipient : Bukkit.getOnlinePlayers()) {
            if (recipient.equals(controller)) continue;
            String key = recipient.getUniqueId() + ":" + controller.getUniqueId();
            if (!tabRemovedFor.remove(key)) continue;
            // A recipient who already sees the controller needs a hide and show to get the entry
            // resent. Otherwise one show is enough.
            if (recipient.canSee(controller)) {
                recipient.hidePlayer(this, controller);
                recipient.showPlayer(this, controller);
            } else {
                recipient.showPlayer(this, controller);
            }
        }
    }
}
