package sylazo;

import sylazo.maintenance.Backups;
import sylazo.maintenance.Updater;
import sylazo.supermobs.SuperMobs;
import sylazo.worldcontroller.util.Lang;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.libraryaddict.disguise.DisguiseAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point and the single handler for every /sylazo sub-command. The sub-command is
 * picked by args[0] with a case-insensitive match, and the branches are tried in order. Anything
 * that is not a named sub-command falls through to the two-argument form "<add|remove> <player>"
 * at the end.
 */
public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener
{
    /**
     * UUIDs of the players who are currently sylazo. Reset and remove copy this set before they
     * iterate it, because the loop bodies can change it.
     */
    public Set<UUID> dominuses;
    /**
     * Game mode each sylazo had before "add" switched them to creative. "remove" and "reset" take
     * the entry out and fall back to SURVIVAL when none is stored.
     */
    private final Map<UUID, GameMode> preSylazoGameModes = new HashMap<>();
    private final Map<UUID, SylazoConfig> playerConfigs = new ConcurrentHashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so "whitelist list" prints names in the order they were
     * added. The value is the name stored when the player was listed.
     */
    private final Map<UUID, String> sylazoWhitelist = new LinkedHashMap<>();
    private final Map<UUID, String> superSylazoWhitelist = new LinkedHashMap<>();
    /**
     * Inventory contents captured by "add" and put back by "remove" or "reset". Offline dominuses
     * keep their entry through a reset.
     */
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();
    /**
     * Message keys queued for players who were offline when the event happened. This is persisted
     * through saveSylazo, which is why several branches save after queueing.
     */
    private final Map<UUID, List<String>> pendingNotifications = new HashMap<>();
    /**
     * Players who have been sylazo at least once. Reload uses it to pin the old default language
     * when the default changes.
     */
    private final Set<UUID> everSylazo = new HashSet<>();

    /**
     * Info topics each player has already been shown. The first explicit view of a topic adds it
     * here and saves.
     */
    private final Map<UUID, Set<String>> infoSeen = new HashMap<>();
    private Map<UUID, Entity> heldEntities;
    private SuperMobs superMobs;
    private Backups backups;
    private Updater updater;

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args)
    {
        // Outside the console every sub-command needs the base sylazo.use permission.
        // Per-command access (super-sylazo, self-only) is checked inside each branch.
        if (!command.getName().equalsIgnoreCase("sylazo"))
        {
            return false;
        }

        // The console bypasses the base permission, but every player needs sylazo.use even to
        // reach sub-commands with stricter checks of their own.
        if (!isConsole(sender) && !sender.hasPermission("sylazo.use"))
        {
            sender.sendMessage(Lang.get(sender, "cmd.no_permission"));
            return false;
        }

        if (args.length == 0)
        {
            sendInvalid(sender); return false;
        }

        if (args[0].equalsIgnoreCase("reset"))
        {
            // Console-only: revert the server to a clean, plugin-install state.
            if (!isConsole(sender))
            {
                sender.sendMessage(Lang.get(sender, "cmd.reset.console_only")); return false;
            }
            // The console language is captured before the data folder is wiped and the languages
            // are reloaded. This lets the success messages at the end use the language that was
            // active before the reset.
            final String consoleLangBefore = Lang.getConsoleLanguage();
            // These snapshots are taken before anything is cleared. They are the only record of
            // who to notify once the live maps are emptied further down.
            final Set<UUID> resetSylazo = new HashSet<>(dominuses);
            final Set<UUID> resetListed = new HashSet<>(sylazoWhitelist.keySet());
            resetListed.addAll(superSylazoWhitelist.keySet());

            // Strip every online sylazo back to a normal player.
            for (final UUID uuid : new HashSet<>(dominuses))
            {
                Player p = Bukkit.getPlayer(uuid);
                if (p == null)
                {
                    continue;   // offline sylazo: handled below
                }

                final SylazoConfig cfg = getPlayerConfig(uuid);
                // The presence flags are read before the config is cleared. After the reset every
                // observer who got a fake leave message needs a matching fake join.
                final boolean playersFakeMsg = cfg.isPlayersHidePresence();
                final boolean sylazoFakeMsg = cfg.isSylazoHidePresence();

                superMobs.setMobMode(p, false);

                // The game mode is removed here but applied only after the inventory is restored.
                // The mode switch is the last step on this player.
                final GameMode restoredGM = preSylazoGameModes.remove(uuid);
                superMobs.undisguise(p, false, true, false);
                superMobs.invisStatus(p, false);
                restoreTabForAll(p);
                p.playerListName(null);
                // The sylazo hotbar is cleared first, so that a player with no saved inventory
                // ends up empty instead of keeping the tools.
                p.getInventory().clear();
                heldEntities.remove(uuid);
                removeModeBar(uuid);
                ItemStack[] savedInv = savedInventories.remove(uuid);
                if (savedInv != null)
                {
                    p.getInventory().setContents(savedInv);
                }
                p.setGameMode(restoredGM != null ? restoredGM : GameMode.SURVIVAL);

                // Fake join for the observers the presence was hidden from.
                if (playersFakeMsg || sylazoFakeMsg)
                {
                    final Component joinMsg = Component.translatable("multiplayer.player.joined",
                            p.displayName()).color(NamedTextColor.YELLOW);
                    for (final Player observer : Bukkit.getOnlinePlayers())
                    {
                        if (observer.equals(p))
                        {
                            continue;
                        }
                        final boolean recipIsSylazo = isSylazo(observer);
                        // A sylazo observer follows the sylazo-presence flag and any other
                        // observer follows the players-presence flag. This is the same rule that
                        // chose who received the earlier fake leave.
                        if (recipIsSylazo ? sylazoFakeMsg : playersFakeMsg)
                        {
                            observer.sendMessage(joinMsg);
                        }
                    }
                }

                p.sendMessage(Lang.get(p, "cmd.reset.you_were_reset"));
            }

            // Offline dominuses keep their saved inventory and game mode, but lose their status.
            final Set<UUID> resetOffline = new HashSet<>();
            for (final UUID uuid : resetSylazo)
                if (Bukkit.getPlayer(uuid) == null) resetOffline.add(uuid);

            dominuses.clear();
            playerConfigs.clear();
            everSylazo.clear();
            infoSeen.clear();
            // Only offline dominuses keep entries here. The online ones were already removed in
            // the loop above.
            preSylazoGameModes.keySet().retainAll(resetOffline);
            savedInventories.keySet().retainAll(resetOffline);

            superMobs.clearPersistedState();

            sylazoWhitelist.clear();
            superSylazoWhitelist.clear();
            pendingNotifications.clear();

            // Offline dominuses learn of the reset at their next login; players only listed
            // in a whitelist are told their listing was cleared.
            for (final UUID uuid : resetSylazo)
                if (Bukkit.getPlayer(uuid) == null) queueNotification(uuid, "cmd.reset.you_were_reset");
            for (final UUID uuid : resetListed)
            {
                // A player who was both sylazo and listed gets only the reset notice, never two
                // messages.
                if (resetSylazo.contains(uuid)) continue;   // already told above
                notifyOrQueue(uuid, "cmd.reset.whitelist_cleared");
            }

            // Refresh the derived state of every online player.
            for (final Player online : Bukkit.getOnlinePlayers())
            {
                updateTabPrefix(online);
                refreshCommandAccess(online);
                applyNightVision(online);
                applyCollisionRule(online);
            }
            refreshGlow();

            // Then wipe the data folder and rebuild its files from scratch.
            deleteFolderContents(getDataFolder());
            saveDefaultConfig();
            reloadConfig();
            reloadLanguages();
            loadConfigControl();
            saveSylazo();
            saveWhitelists();
            backups.reloadState();
            updater.reloadState();

            // The message uses the captured language because reloadLanguages above may have
            // changed the console language.
            sender.sendMessage(Lang.getIn(consoleLangBefore, "cmd.reset.success"));
            if (sender instanceof RemoteConsoleCommandSender)
            {
                getLogger().info(Lang.getIn(consoleLangBefore, "cmd.reset.log_console"));
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("reload"))
        {
            // Console-only.
            if (!isConsole(sender))
            {
                sender.sendMessage(Lang.get(sender, "cmd.reload.console_only")); return false;
            }
            // When the default language changes, keep the old one for players who were ever sylazo.
            final String oldPlayerDefault = Lang.getDefaultLanguage();
            reloadConfig();
            verifyConfigYml();
            reloadLanguages();
            if (!Lang.getDefaultLanguage().equals(oldPlayerDefault))
                pinDefaultLanguageForEverSylazo(oldPlayerDefault);

            // Keep snapshots of the whitelists to tell who was added, switched or removed by
            // the reload and send them the matching notification.
            final Map<UUID, String> oldSylazoWl = new LinkedHashMap<>(sylazoWhitelist);
            final Map<UUID, String> oldSuperWl = new LinkedHashMap<>(superSylazoWhitelist);
            sylazoWhitelist.clear();
            superSylazoWhitelist.clear();
            loadWhitelists();

            // Re-read the config control, then push it onto the live dominuses.
            loadConfigControl();
            // The control settings are applied before the whitelist diffs. The reloaded whitelists
            // are already in place at that point, so the applied values match the new grades.
            applyConfigControlToAll(true);
            backups.applySettings();
            updater.applySettings();
            verifyDataFiles();
            flushFileVerification();

            for (final UUID uuid : sylazoWhitelist.keySet())
            {
                if (oldSylazoWl.containsKey(uuid)) continue;
                // Being new to the sylazo list while present in the old super list means the
                // player switched grades, not that they were freshly added.
                notifyOrQueue(uuid, oldSuperWl.containsKey(uuid)
                        ? "cmd.whitelist.you_switched_sylazo" : "cmd.whitelist.you_added_sylazo");
            }
            for (final UUID uuid : superSylazoWhitelist.keySet())
            {
                if (oldSuperWl.containsKey(uuid)) continue;
                notifyOrQueue(uuid, oldSylazoWl.containsKey(uuid)
                        ? "cmd.whitelist.you_switched_super" : "cmd.whitelist.you_added_super");
            }
            for (final UUID uuid : oldSylazoWl.keySet())
            {
                // A player counts as removed only when absent from both new lists. Someone who
                // moved to the other list already got the "switched" notice above.
                if (!sylazoWhitelist.containsKey(uuid) && !superSylazoWhitelist.containsKey(uuid))
                    notifyOrQueue(uuid, "cmd.whitelist.you_removed_sylazo");
            }
            for (final UUID uuid : oldSuperWl.keySet())
            {
                if (!superSylazoWhitelist.containsKey(uuid) && !sylazoWhitelist.containsKey(uuid))
                    notifyOrQueue(uuid, "cmd.whitelist.you_removed_super");
            }
            // Queued notifications for offline players are persisted only when something is
            // pending.
            if (!pendingNotifications.isEmpty()) saveSylazo();

            // Refresh tab prefixes, command access and night vision of every online player.
            for (final Player online : Bukkit.getOnlinePlayers())
            {
                updateTabPrefix(online);
                refreshCommandAccess(online);
                applyNightVision(online);
            }
            refreshGlow();

            sender.sendMessage(Lang.get(sender, "cmd.reload.success"));
            if (sender instanceof RemoteConsoleCommandSender)
            {
                // Unlike reset, this line uses the sender's current language, which may already
                // reflect the reloaded config.
                getLogger().info(Lang.get(sender, "cmd.reload.log_console"));
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("control"))
        {
            // Console or Super-Sylazo players only.
            if (!isConsole(sender) && !isSuperSylazoPlayer(sender))
            {
                sender.sendMessage(Lang.get(sender, "cmd.no_permission")); return false;
            }
            return handleControlCommand(sender, args);
        }

        if (args[0].equalsIgnoreCase("data"))
        {
            // Console or Super-Sylazo players only.
            if (!isConsole(sender) && !isSuperSylazoPlayer(sender))
            {
                sender.sendMessage(Lang.get(sender, "cmd.no_permission")); return false;
            }
            return handleDataCommand(sender, args);
        }

        if (args[0].equalsIgnoreCase("backup"))
        {
            // Console-only.
            if (!isConsole(sender))
            {
                sender.sendMessage(Lang.get(sender, "cmd.backup.console_only")); return false;
            }
            return handleBackupCommand(sender, args);
        }

        if (args[0].equalsIgnoreCase("update"))
        {
            // Console-only.
            if (!isConsole(sender))
            {
                sender.sendMessage(Lang.get(sender, "cmd.update.console_only")); return false;
            }
            return handleUpdateCommand(sender, args);
        }

        if (args[0].equalsIgnoreCase("patchnote"))
        {
            // Console-only.
            if (!isConsole(sender))
            {
                sender.sendMessage(Lang.get(sender, "cmd.patchnote.console_only")); return false;
            }
            if (args.length != 1)
            {
                sendInvalid(sender); return false;
            }
            updater.showPatchNote(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("info"))
        {
            // An explicit /sylazo info always shows the topic; a player's first view of it
            // also marks it as seen.
            final boolean isConsole = isConsole(sender);
            // info command has no gate here
            if (args.length >= 2 && args[1].equalsIgnoreCase("command"))
            {
                return handleInfoCommand(sender, args);
            }
            final String topic;
            // With no topic given, the console sees "console" and a player sees "main". The
            // accepted argument words map to other internal topic names: "sylazo" becomes
            // "whitelist" and "super-sylazo" becomes "super".
            if (args.length == 1) topic = isConsole ? "console" : "main";
            else if (args.length == 2 && args[1].equalsIgnoreCase("sylazo")) topic = "whitelist";
            else if (args.length == 2 && args[1].equalsIgnoreCase("super-sylazo")) topic = "super";
            else
            {
                sendInvalid(sender); return false;
            }
            if (!isConsole)
            {
                // The sender is not the console but may still be something other than a player,
                // such as a command block. Only players are allowed past this point.
                if (!(sender instanceof Player p))
                {
                    sender.sendMessage(Lang.get(sender, "cmd.players_only")); return false;
                }
                final boolean allowed = switch (topic)
                {
                    case "super" -> isSuperSylazoPlayer(p);
                    case "whitelist" -> hasGrade(p);
                    default -> canManageSelf(p);   // main
                };
                if (!allowed)
                {
                    sender.sendMessage(Lang.get(sender, "cmd.no_permission")); return false;
                }
                // The topic is shown in full on every call. The "first" flag only changes how
                // showInfo presents it and decides whether the seen set is saved.
                final Set<String> seen = infoSeen.computeIfAbsent(p.getUniqueId(), k -> new HashSet<>());
                final boolean first = !seen.contains(topic);
                showInfo(p, topic, first);
                if (first) { seen.add(topic); saveSylazo(); }
                return true;
            }
            showInfo(sender, topic, false);
            return true;
        }

        if (args[0].equalsIgnoreCase("config"))
        {
            if (isConsole(sender)) return handleConsoleConfig(sender, args);
            if (!(sender instanceof Player p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.players_only")); return false;
            }
            if (!canManageSelf(p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.no_permission")); return false;
            }
            final SylazoConfig cfg = getPlayerConfig(p.getUniqueId());
            // Config changes are always stored, but their visible effects apply immediately only
            // while the player is sylazo.
            final boolean applyEffects = isSylazo(p);
            // Presence flags before the change, for the fake connect messages.
            final boolean oldPlayersFake = cfg.isPlayersHidePresence();
            final boolean oldSylazoFake = cfg.isSylazoHidePresence();
            if (args.length == 1)
            {
                displayConfig(sender, cfg);
                return true;
            }
            if (args[1].equalsIgnoreCase("page"))
            {
                int page = 1;
                if (args.length == 3)
                {
                    try
                    {
                        // A non-number keeps page 1. A parsed number is passed on as is, including
                        // zero or a negative value.
                        page = Integer.parseInt(args[2]);
                    }
                    catch (NumberFormatException e)
                    {
                        // not a number: stay on the first page
                    }
                }
                displayConfig(sender, cfg, page);
                return true;
            }
            if (args.length == 2 && args[1].equalsIgnoreCase("reset"))
            {
                final SylazoConfig defaults = new SylazoConfig();
                // The player's config is replaced with a fresh default object instead of being
                // edited in place. This means the local cfg above is stale after this line.
                playerConfigs.put(p.getUniqueId(), defaults);
                // Controlled options are reapplied on top of the defaults, so a reset cannot
                // unlock them.
                applyConfigControl(p.getUniqueId(), p.getName(), false);
                if (applyEffects)
                {
                    applyEntityVisibility(p, Bukkit.getOnlinePlayers());
                    reconcileTabFully(p);
                    sendFakeConnectMessages(p, oldPlayersFake, oldSylazoFake, defaults);
                }
                superMobs.refreshSelfDisguiseView(p);
                if (applyEffects) applyNightVision(p);
                saveSylazo();
                sender.sendMessage(Lang.get(sender, "cmd.config.reset_success"));
                displayConfig(sender, defaults);
                return true;
            }
            if (args[1].equalsIgnoreCase("language"))
            {
                if (isControlledOption(p, "language"))
                {
                    sender.sendMessage(Lang.get(sender, "cmd.control.locked")); return false;
                }
                if (args.length == 3 && Lang.AVAILABLE.contains(args[2].toLowerCase()))
                {
                    cfg.language = args[2].toLowerCase();
                    saveSylazo();
                    // The hotbar items carry translated names.
                    if (isSylazo(p))
                    {
                        // The hotbar is rebuilt in whichever mode the player is currently in, so
                        // the item names switch to the new language.
                        if (superMobs.isMobMode(p)) superMobs.giveHotbar(p);
                        else giveHotbar(p);
                    }
                    sender.sendMessage(Lang.get(p, "cmd.config.language_set", cfg.language));
                    displayConfig(sender, cfg);
                    return true;
                }
                sender.sendMessage(Lang.get(p, "cmd.config.language_invalid", String.join(", ", Lang.AVAILABLE)));
                return false;
            }
            final String category = args[1].toLowerCase();
            // Only these three categories are valid. "language", "page" and "reset" were handled
            // above.
            if (!category.equals("general") && !category.equals("players") && !category.equals("sylazo"))
            {
                sendInvalid(sender); return false;
            }
            // /sylazo config <category> <true|false|personalize>: set the category master.
            if (args.length == 3 && (args[2].equalsIgnoreCase("true") || args[2].equalsIgnoreCase("false")
                    || args[2].equalsIgnoreCase("personalize")))
            {
                // A controlled master value is rejected before the config is touched.
                if (isControlledOption(p, controlCategoryKey(category) + ".master"))
                {
                    sender.sendMessage(Lang.get(sender, "cmd.control.locked")); return false;
                }
                final SylazoConfig.MasterState master = switch (args[2].toLowerCase())
                {
                    case "true" -> SylazoConfig.MasterState.TRUE;
                    case "false" -> SylazoConfig.MasterState.FALSE;
                    default -> SylazoConfig.MasterState.PERSONALIZE;
                };
                switch (category)
                {
                    case "general" ->
                    {
                        cfg.general = master;
                        // refreshGlow and the self-disguise view run even when the player is not
                        // sylazo. The mode bar and night vision wait for sylazo status.
                        refreshGlow();
                        superMobs.refreshSelfDisguiseView(p);
                        if (applyEffects)
                        {
                            applyNightVision(p);
                            if (cfg.isShowModeBar()) showModeBar(p);
                            else hideModeBar(p.getUniqueId());
                        }
                    }
                    case "players" ->
                    {
                        cfg.visibilityPlayers = master;
                        if (applyEffects)
                        {
                            applyEntityVisibility(p, Bukkit.getOnlinePlayers());
                            reconcileTabFully(p);
                            sendFakeConnectMessages(p, oldPlayersFake, oldSylazoFake, cfg);
                        }
                    }
                    case "sylazo" ->
                    {
                        cfg.visibilitySylazo = master;
                        if (applyEffects)
                        {
                            applyEntityVisibility(p, Bukkit.getOnlinePlayers());
                            reconcileTabFully(p);
                            sendFakeConnectMessages(p, oldPlayersFake, oldSylazoFake, cfg);
                        }
                    }
                    default ->
                    {
                    }
                }
                saveSylazo();
                sender.sendMessage(Lang.get(sender, "cmd.config.category_set", category, args[2].toLowerCase()));
                displayConfig(sender, cfg, configPageForCategory(category));
                return true;
            }
            // /sylazo config <category> <option> <true|false>: only while the category is personalized.
            if (args.length == 4)
            {
                if (!args[3].equalsIgnoreCase("true") && !args[3].equalsIgnoreCase("false"))
                {
                    sender.sendMessage(Lang.get(sender, "cmd.config.invalid_value")); return false;
                }
                final boolean val = Boolean.parseBoolean(args[3]);
                final String option = args[2].toLowerCase();
                if (isControlledOption(p, controlCategoryKey(category) + "." + option))
                {
                    sender.sendMessage(Lang.get(sender, "cmd.control.locked")); return false;
                }
                // An individual option can be set only while its category master is PERSONALIZE.
                // Under TRUE or FALSE the master decides every option in the category.
                final SylazoConfig.MasterState catMaster = switch (category)
                {
                    case "general" -> cfg.general;
                    case "players" -> cfg.visibilityPlayers;
                    default -> cfg.visibilitySylazo;
                };
                if (catMaster != SylazoConfig.MasterState.PERSONALIZE)
                {
                    sender.sendMessage(Lang.get(sender, "cmd.config.set_personalize_first", category)); return false;
                }
                switch (category)
                {
                    case "general" ->
                    {
                        switch (option)
                        {
                            case "replay_info_messages" -> cfg.replayInfoMessages = val;
                            case "view_self_disguise" ->
                            {
                                cfg.viewSelfDisguise = val;
                                superMobs.refreshSelfDisguiseView(p);
                            }
                            case "hide_mount_riders" ->
                            {
                                cfg.hideMountRiders = val;
                                if (applyEffects) superMobs.applyRiderVisibility(p);
                            }
                            case "vanilla_fidelity" -> cfg.vanillaFidelity = val;
                            case "toggle_glow" ->
                            {
                                cfg.toggleGlow = val;
                                refreshGlow();
                            }
                            case "allow_pickups" -> cfg.allowPickups = val;
                            case "allow_xp_absorption" -> cfg.allowXpAbsorption = val;
                            case "auto_redisguise_on_reconnect" -> cfg.autoRedisguiseOnReconnect = val;
                            case "show_mode_bar" ->
                            {
                                cfg.showModeBar = val;
                                if (applyEffects)
                                {
                                    if (val) showModeBar(p);
                                    else hideModeBar(p.getUniqueId());
                                }
                            }
                            case "show_boss_bar" ->
                            {
                                cfg.showBossBar = val;
                                if (applyEffects) superMobs.refreshBossBar(p);
                            }
                            case "night_vision" ->
                            {
                                cfg.nightVision = val;
                                if (applyEffects) applyNightVision(p);
                            }
                            // Unknown options return before saveSylazo, so nothing is persisted.
                            // Earlier options in the switch also write a field only when the
                            // option matches.
                            default ->
                            {
                                sender.sendMessage(Lang.get(sender, "cmd.config.unknown_option", option));
                                return false;
                            }
                        }
                    }
                    case "players" ->
                    {
                        switch (option)
                        {
                            case "invisible" ->
                            {
                                cfg.playersInvisible = val;
                                if (applyEffects)
                                {
                                    applyEntityVisibility(p, Bukkit.getOnlinePlayers());
                                    reconcileTabFully(p);
                                }
                            }
                            case "hide_presence" ->
                            {
                                cfg.playersHidePresence = val;
                                if (applyEffects)
                                {
                                    reconcileTabFully(p);
                                    sendFakeConnectMessages(p, oldPlayersFake, oldSylazoFake, cfg);
                                }
                            }
                            case "mute_sounds" -> cfg.playersMuteSounds = val;
                            case "hide_particles" -> cfg.playersHideParticles = val;
                            default ->
                            {
                                sender.sendMessage(Lang.get(sender, "cmd.config.unknown_option", option));
                                return false;
                            }
                        }
                    }
                    case "sylazo" ->
                    {
                        switch (option)
                        {
                            case "invisible" ->
                            {
                                cfg.sylazoInvisible = val;
                                if (applyEffects)
                                {
                                    applyEntityVisibility(p, Bukkit.getOnlinePlayers());
                                    reconcileTabFully(p);
                                }
                            }
                            case "hide_presence" ->
                            {
                                cfg.sylazoHidePresence = val;
                                if (applyEffects)
                                {
                                    reconcileTabFully(p);
                                    sendFakeConnectMessages(p, oldPlayersFake, oldSylazoFake, cfg);
                                }
                            }
                            case "mute_sounds" -> cfg.sylazoMuteSounds = val;
                            case "hide_particles" -> cfg.sylazoHideParticles = val;
                            default ->
                            {
                                sender.sendMessage(Lang.get(sender, "cmd.config.unknown_option", option));
                                return false;
                            }
                        }
                    }
                    default ->
                    {
                    }
                }
                saveSylazo();
                displayConfig(sender, cfg, configPageForCategory(category));
                return true;
            }
            sendInvalid(sender); return false;
        }

        if (args[0].equalsIgnoreCase("hotbar"))
        {
            if (!(sender instanceof Player p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.players_only")); return false;
            }
            if (!canManageSelf(p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.no_permission")); return false;
            }
            if (args.length == 2 && args[1].equalsIgnoreCase("reset"))
            {
                if (!isSylazo(p))
                {
                    sender.sendMessage(Lang.get(sender, "cmd.hotbar.not_sylazo")); return false;
                }
                if (superMobs.isMobMode(p)) superMobs.giveHotbar(p);
                else giveHotbar(p);
                sender.sendMessage(Lang.get(sender, "cmd.hotbar.reset_success"));
                return true;
            }
            sendInvalid(sender); return false;
        }

        if (args[0].equalsIgnoreCase("switch"))
        {
            if (!(sender instanceof Player p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.players_only")); return false;
            }
            if (!canManageSelf(p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.no_permission")); return false;
            }
            if (args.length != 1)
            {
                sendInvalid(sender); return false;
            }
            if (!isSylazo(p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.switch.not_sylazo")); return false;
            }
            // True means the player is now in mob mode and will go back to world mode. The message
            // key uses the same flag.
            boolean toWorld = superMobs.isMobMode(p);
            switchMode(p, !toWorld);
            sender.sendMessage(Lang.get(sender, toWorld ? "cmd.switch.to_world" : "cmd.switch.to_mob"));
            return true;
        }

        if (args[0].equalsIgnoreCase("switch_mob"))
        {
            if (!(sender instanceof Player p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.players_only")); return false;
            }
            if (!canManageSelf(p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.no_permission")); return false;
            }
            if (args.length != 1)
            {
                sendInvalid(sender); return false;
            }
            if (!isSylazo(p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.switch_mob.not_sylazo")); return false;
            }
            // Switching mount needs an active disguise, and switchMount returns false when there
            // is no partner to switch to.
            if (DisguiseAPI.getDisguise(p) == null)
            {
                sender.sendMessage(Lang.get(sender, "cmd.switch_mob.not_disguised")); return false;
            }
            if (!superMobs.switchMount(p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.switch_mob.no_partner")); return false;
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("palette"))
        {
            if (!(sender instanceof Player p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.players_only")); return false;
            }
            if (!canManageSelf(p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.no_permission")); return false;
            }
            if (args.length > 2)
            {
                sendInvalid(sender); return false;
            }
            if (!isSylazo(p))
            {
                sender.sendMessage(Lang.get(sender, "cmd.palette.not_sylazo")); return false;
            }
            if (args.length == 2)
            {
                if (!superMobs.openPaletteCategory(p, args[1])) { sendInvalid(sender); return false; }
                return true;
            }
            superMobs.openPaletteMenu(p);
            return true;
        }

        if (args[0].equalsIgnoreCase("whitelist"))
        {
            // /sylazo whitelist switch <name>: console-only, convert to the other grade.
            if (args.length >= 2 && args[1].equalsIgnoreCase("switch"))
            {
                if (!isConsole(sender))
                {
                    sender.sendMessage(Lang.get(sender, "cmd.whitelist.switch_console_only")); return false;
                }
                if (args.length != 3)
                {
                    sendInvalid(sender); return false;
                }
                final UUID inSuper = findInWhitelist(superSylazoWhitelist, args[2]);
                final UUID inSylazo = findInWhitelist(sylazoWhitelist, args[2]);
                if (inSuper == null && inSylazo == null)
                {
                    sender.sendMessage(Lang.get(sender, "cmd.whitelist.not_listed_any", args[2]));
                    return true;
                }
                // The switch goes to super when the player is absent from the super list. A player
                // found in both lists is treated as super and moved down to sylazo.
                final boolean toSuper = inSuper == null;
                final String switchedName;
                if (toSuper)
                {
                    switchedName = sylazoWhitelist.remove(inSylazo);
                    superSylazoWhitelist.put(inSylazo, switchedName);
                }
                else
                {
                    switchedName = superSylazoWhitelist.remove(inSuper);
                    sylazoWhitelist.put(inSuper, switchedName);
                }
                saveWhitelists();
                final UUID switchedId = toSuper ? inSylazo : inSuper;
                final Player switched = Bukkit.getPlayer(switchedId);
                if (switched != null)
                {
                    updateTabPrefix(switched);
                    refreshCommandAccess(switched);
                }
                notifyOrQueue(switchedId, toSuper
                        ? "cmd.whitelist.you_switched_super" : "cmd.whitelist.you_switched_sylazo");
                // applyConfigControl returns true when it changed the stored config, and only then
                // is a save needed.
                if (applyConfigControl(switchedId, switchedName, true)) saveSylazo();
                // New grade, new permission set to introduce.
                if (switched != null) maybeShowInfo(switched, toSuper ? "super" : "whitelist");
                // An offline target had the notice queued, so it has to be saved to disk here.
                if (switched == null) saveSylazo();   // persist the queued notification
                sender.sendMessage(Lang.get(sender, toSuper
                        ? "cmd.whitelist.switched_super" : "cmd.whitelist.switched_sylazo", switchedName));
                return true;
            }
            if (args.length < 3)
            {
                sendInvalid(sender); return false;
            }
            final boolean superList = args[1].equalsIgnoreCase("super-sylazo");
            if (!superList && !args[1].equalsIgnoreCase("sylazo"))
            {
                sendInvalid(sender); return false;
            }
            final Map<UUID, String> list = superList ? superSylazoWhitelist : sylazoWhitelist;
            String action = args[2].toLowerCase();
            // Self-removal applies only when the sender names themselves and is on that same list.
            // It skips the grade checks so any listed player can drop themselves.
            final boolean selfRemoval = action.equals("remove") && args.length == 4
                    && sender instanceof Player self
                    && self.getName().equalsIgnoreCase(args[3])
                    && list.containsKey(self.getUniqueId());
            if (!selfRemoval)
            {
                // Super-Sylazo whitelist: Console only.
                if (superList && !isConsole(sender))
                {
                    sender.sendMessage(Lang.get(sender, "cmd.whitelist.only_console")); return false;
                }
                // Sylazo whitelist: Console or a Super-Sylazo player only, self-removal aside.
                if (!superList && !isConsole(sender) && !isSuperSylazoPlayer(sender))
                {
                    sender.sendMessage(Lang.get(sender, "cmd.whitelist.only_super"));
                    return false;
                }
            }
            switch (action)
            {
                case "list" ->
                {
                    String names = list.isEmpty() ? Lang.get(sender, "cmd.whitelist.list_empty")
                            : String.join(", ", list.values());
                    sender.sendMessage(Lang.get(sender, superList ? "cmd.whitelist.list_super" : "cmd.whitelist.list_sylazo", names));
                    return true;
                }
                case "add" ->
                {
                    if (args.length != 4)
                    {
                        sendInvalid(sender); return false;
                    }
                    // Adding requires the target to be online, because the UUID and exact name are
                    // taken from the live player.
                    Player target = Bukkit.getPlayerExact(args[3]);
                    if (target == null)
                    {
                        sender.sendMessage(Lang.get(sender, "cmd.player_not_found", args[3]));
                        return false;
                    }
                    if (list.containsKey(target.getUniqueId())) { sender.sendMessage(Lang.get(sender, "cmd.whitelist.already_listed", target.getName()));
                        return true;
                    }
                    Map<UUID, String> other = superList ? sylazoWhitelist : superSylazoWhitelist;
                    // A player may sit on only one of the two lists. The console's "whitelist
                    // switch" moves them between lists.
                    if (other.containsKey(target.getUniqueId())) { sender.sendMessage(Lang.get(sender, "cmd.whitelist.already_other", target.getName()));
                        return false;
                    }
                    list.put(target.getUniqueId(), target.getName());
                    saveWhitelists();
                    updateTabPrefix(target);
                    refreshCommandAccess(target);
                    if (!target.equals(sender))
                    {
                        target.sendMessage(Lang.get(target, superList ? "cmd.whitelist.you_added_super" : "cmd.whitelist.you_added_sylazo"));
                    }
                    sender.sendMessage(Lang.get(sender, superList ? "cmd.whitelist.super_added" : "cmd.whitelist.sylazo_added", target.getName()));
                    if (applyConfigControl(target.getUniqueId(), target.getName(), true)) saveSylazo();
                    // Introduce the freshly granted permissions.
                    maybeShowInfo(target, superList ? "super" : "whitelist");
                    return true;
                }
                case "remove" ->
                {
                    if (args.length != 4)
                    {
                        sendInvalid(sender); return false;
                    }
                    // Removal looks names up in the stored list, so offline players can be
                    // removed.
                    UUID found = findInWhitelist(list, args[3]);
                    if (found == null)
                    {
                        sender.sendMessage(Lang.get(sender, "cmd.whitelist.not_listed", args[3]));
                        return true;
                    }
                    String removedName = list.remove(found);
                    saveWhitelists();
                    Player target = Bukkit.getPlayer(found);
                    if (target != null)
                    {
                        updateTabPrefix(target);
                        refreshCommandAccess(target);
                    }
                    // No notice is sent when the sender removed themselves.
                    if (!(sender instanceof Player self2 && self2.getUniqueId().equals(found)))
                    {
                        notifyOrQueue(found, superList ? "cmd.whitelist.you_removed_super" : "cmd.whitelist.you_removed_sylazo");
                        if (target == null) saveSylazo();   // persist the queued notification
                    }
                    if (applyConfigControl(found, removedName, true)) saveSylazo();
                    sender.sendMessage(Lang.get(sender, superList ? "cmd.whitelist.super_removed" : "cmd.whitelist.sylazo_removed", removedName));
                    return true;
                }
                default ->
                {
                    sendInvalid(sender);
                    return false;
                }
            }
        }

        if (args.length != 2)
        {
            sendInvalid(sender); return false;
        }

        Player p;
        // A player naming themselves is accepted whatever their grade. Whether they are listed is
        // checked in "add".
        if (sender instanceof Player self && self.getName().equalsIgnoreCase(args[1]))
        {
            p = self;   // always allowed to target themselves
        }
        else
        {
            // Targeting another player needs console or a Super-Sylazo player.
            if (!isConsole(sender) && !isSuperSylazoPlayer(sender))
            {
                // A non-console, non-player sender such as a command block reaches this point and
                // gets the players-only message.
                if (sender instanceof Player) { sender.sendMessage(Lang.get(sender, "cmd.self_only")); return false; }
                sender.sendMessage(Lang.get(sender, "cmd.players_only")); return false;
            }
            p = Bukkit.getPlayerExact(args[1]);
            if (p == null)
            {
                sender.sendMessage(Lang.get(sender, "cmd.player_not_found", args[1])); return false;
            }
        }
        if (args[0].equalsIgnoreCase("add"))
        {
            // Self-add requires being on either whitelist. Console and Super-Sylazo senders can
            // add unlisted players.
            if (sender.equals(p) && !sylazoWhitelist.containsKey(p.getUniqueId()) && !superSylazoWhitelist.containsKey(p.getUniqueId()))
            {
                sender.sendMessage(Lang.get(sender, "cmd.add.not_whitelisted"));
                return false;
            }
            if (dominuses.contains(p.getUniqueId()))
            {
                sender.sendMessage(Lang.get(sender, "cmd.add.already_sylazo"));
                return true;
            }
            // Save inventory and game mode before overwriting them.
            ItemStack[] invSnapshot = p.getInventory().getContents().clone();
            savedInventories.put(p.getUniqueId(), invSnapshot);
            preSylazoGameModes.put(p.getUniqueId(), p.getGameMode());
            dominuses.add(p.getUniqueId());
            everSylazo.add(p.getUniqueId());
            final SylazoConfig cfg = getPlayerConfig(p.getUniqueId());
            p.setGameMode(GameMode.CREATIVE);
            giveHotbar(p);
            showModeBar(p);
            p.setGlowing(false);
            updateTabPrefix(p);
            refreshCommandAccess(p);
            applyNightVision(p);
            applyCollisionRule(p);

            // Entity visibility for the new sylazo relative to all online players
            applyEntityVisibility(p, Bukkit.getOnlinePlayers());
            // Entity visibility for every existing sylazo relative to the new one
            for (UUID uuid : dominuses)
            {
                if (uuid.equals(p.getUniqueId())) continue;
                Player existingCtrl = Bukkit.getPlayer(uuid);
                if (existingCtrl != null)
                {
                    applyEntityVisibility(existingCtrl, Collections.singleton(p));
                    applyTabVisibility(existingCtrl, Collections.singleton(p));
                }
            }
            applyTabVisibility(p, Bukkit.getOnlinePlayers());
            saveSylazo();
            // Fake leave for observers who should not see the sylazo
            if (cfg.isPlayersHidePresence() || cfg.isSylazoHidePresence())
            {
                Component leaveMsg = Component.translatable("multiplayer.player.left", p.displayName())
                        .color(NamedTextColor.YELLOW);
                for (Player player : Bukkit.getOnlinePlayers())
                {
                    if (player.equals(p)) continue;
                    boolean recipIsSylazo = isSylazo(player);
                    if (recipIsSylazo ? cfg.isSylazoHidePresence() : cfg.isPlayersHidePresence())
                    {
                        player.sendMessage(leaveMsg);
                    }
                }
            }
            refreshGlow();
            if (sender.equals(p))
            {
                p.sendMessage(Lang.get(p, "cmd.add.success"));
            }
            else
            {
                p.sendMessage(isConsole(sender) ? Lang.get(p, "cmd.add.by_server") : Lang.get(p, "cmd.add.by_super", sender.getName()));
                sender.sendMessage(Lang.get(sender, "cmd.add.console_success", p.getName()));
            }
            // Control settings are applied after the effects above. If they changed anything, the
            // config is saved again.
            if (applyConfigControl(p.getUniqueId(), p.getName(), true)) saveSylazo();
            maybeShowInfo(p, "main");
            return true;
        }
        else if (args[0].equalsIgnoreCase("remove"))
        {
            if (!dominuses.contains(p.getUniqueId()))
            {
                sender.sendMessage(Lang.get(sender, "cmd.remove.not_sylazo"));
                return true;
            }
            // The presence flags are read before removal so that the matching fake join can be
            // sent at the end.
            final SylazoConfig cfg = getPlayerConfig(p.getUniqueId());
            final boolean playersFakeMsg = cfg.isPlayersHidePresence();
            final boolean sylazoFakeMsg = cfg.isSylazoHidePresence();

            // The player is undisguised and marked as no longer sylazo before the tab and command
            // refresh, so those refreshes see the player as a normal player.
            superMobs.undisguise(p, false, true, false);
            removeSylazo(p);
            updateTabPrefix(p);
            refreshCommandAccess(p);
            superMobs.setMobMode(p, false);
            GameMode restoredGM = preSylazoGameModes.remove(p.getUniqueId());
            applyNightVision(p);
            applyCollisionRule(p);
            saveSylazo();
            if (sender.equals(p))
            {
                p.sendMessage(Lang.get(p, "cmd.remove.success"));
            }
            else
            {
                p.sendMessage(isConsole(sender) ? Lang.get(p, "cmd.remove.by_server") : Lang.get(p, "cmd.remove.by_super", sender.getName()));
                sender.sendMessage(Lang.get(sender, "cmd.remove.console_success", p.getName()));
            }
            superMobs.invisStatus(p, false);
            restoreTabForAll(p);
            // removeSylazo has already taken the player out of the set, so this loop reaches only
            // the remaining dominuses. The extra equals check only guards against the removed
            // player.
            for (UUID uuid : dominuses)
            {
                Player ctrl = Bukkit.getPlayer(uuid);
                if (ctrl != null && !ctrl.equals(p))
                {
                    applyEntityVisibility(ctrl, Collections.singleton(p));
                    applyTabVisibility(ctrl, Collections.singleton(p));
                }
            }
            // The sylazo hotbar is cleared first, so a player without a saved inventory ends up
            // empty.
            p.getInventory().clear();
            ItemStack[] savedInv = savedInventories.remove(p.getUniqueId());
            if (savedInv != null) p.getInventory().setContents(savedInv);
            p.setGameMode(restoredGM != null ? restoredGM : GameMode.SURVIVAL);
            saveSylazo();
            refreshGlow();
            // Fake join for the observers the presence was hidden from.
            if (playersFakeMsg || sylazoFakeMsg)
            {
                Component joinMsg = Component.translatable("multiplayer.player.joined", p.displayName())
                        .color(NamedTextColor.YELLOW);
                for (Player player : Bukkit.getOnlinePlayers())
                {
                    if (player.equals(p)) continue;
                    boolean recipIsSylazo = isSylazo(player);
                    if (recipIsSylazo ? sylazoFakeMsg : playersFakeMsg) player.sendMessage(joinMsg);
                }
            }
            return true;
        }
        else
        {
            sendInvalid(sender); return false;
        }
    }
}
