package sylazo;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

import sylazo.maintenance.Backups;
import sylazo.supermobs.SuperMobs;
import sylazo.worldcontroller.Items;
import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    public Set<UUID> dominuses;
    /** Whitelisted Sylazo UUIDs mapped to their last-known names. */
    private final Map<UUID, String> sylazoWhitelist = new LinkedHashMap<>();
    /** Whitelisted Super Sylazo UUIDs mapped to their last-known names. */
    private final Map<UUID, String> superSylazoWhitelist = new LinkedHashMap<>();
    /** Plugin-owned permission attachments granting command access, per player. */
    private final Map<UUID, PermissionAttachment> commandAccessAttachments = new HashMap<>();

    private YamlConfiguration configControl = new YamlConfiguration();

    /** Keys of the form "viewerUUID:targetUUID". */
    private final Set<String> tabRemovedFor = ConcurrentHashMap.newKeySet();

    private Map<UUID, Entity> heldEntities;
    private SuperMobs superMobs;
    private Backups backups;

    /** One mode boss bar per player: shows the current mode (World/Mob/disguised as
     * <mob>) plus the active Dry/Bee feature, batched into a single bar. */
    private final Map<UUID, BossBar> modeBars = new HashMap<>();

    private final Set<UUID> recentPluginDrop = new HashSet<>();
    /** Raw slot a plugin item was just picked up into. */
    private final Map<UUID, Integer> pluginPickupRawSlot = new HashMap<>();
    /**
     * Per-sylazo record of player items cleared on creative pickup so the plugin's
     * hotbar items can be placed. Insertion-ordered raw slot → the original stack.
     */
    private final Map<UUID, LinkedHashMap<Integer, ItemStack>> creativeClearedPluginItems = new HashMap<>();
    /** Dominuses whose inventory screen is open. */
    private final Set<UUID> inventoryScreenOpen = new HashSet<>();

    private static final List<String> CONFIG_YML_LANGUAGE_KEYS =
            List.of("console_language", "default_player_language");
    private static final List<String> CONFIG_YML_BOOLEAN_KEYS =
            List.of("remove_unlisted_sylazo_on_disconnect",
                    "backup_enabled", "auto_update", "auto_update_files");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("sylazo") || !sender.hasPermission("sylazo.use")) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        boolean isConsole = isConsole(sender);
        boolean superD = isSuperSylazoPlayer(sender);
        // "graded" means whitelisted as a Sylazo or Super Sylazo; a sylazo who is not
        // whitelisted can still configure but cannot add or whitelist.
        boolean graded = superD || (sender instanceof Player pl && sylazoWhitelist.containsKey(pl.getUniqueId()));
        boolean canConfig = graded || (sender instanceof Player pd && isSylazo(pd));
        // Only the console and Super Dominuses get other players' names for add and remove;
        // everyone else is offered only their own name.
        boolean canTargetOthers = isConsole || superD;

        if (args.length == 1) {
            if (isConsole) {
                out.addAll(List.of("add", "remove", "whitelist", "config", "control",
                        "data", "backup", "update", "patchnote", "info", "reset", "reload"));
            } else {
                // Offer only the subcommands this player's grade allows; remove is always offered.
                if (graded) out.add("add");
                out.add("remove");
                if (canConfig) { out.add("config"); out.add("hotbar"); out.add("switch"); out.add("switch_mob"); out.add("palette"); out.add("info"); }
                if (graded) out.add("whitelist");
                if (superD) {
                    out.add("control");
                    out.add("data");
                }
            }
        } else if (args[0].equalsIgnoreCase("data")
                && (isConsole || superD) && args.length >= 2) {
            if (args.length == 2) {
                if (isConsole) {
                    out.addAll(List.of("all", "whitelist-super-sylazo"));
                }
                out.addAll(List.of("sylazo", "whitelist-sylazo", "unlisted"));
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Non-console senders don't see other online Super Dominuses.
                    if (isConsole || !superSylazoWhitelist.containsKey(p.getUniqueId())
                            || (sender instanceof Player sp && sp.getUniqueId().equals(p.getUniqueId()))) {
                        out.add(p.getName());
                    }
                }
                out.addAll(sylazoWhitelist.values());
                if (isConsole) {
                    out.addAll(superSylazoWhitelist.values());
                }
            } else if (args.length == 3) {
                out.addAll(List.of("reset", "set"));
            } else if (args.length == 4 && args[2].equalsIgnoreCase("set")) {
                out.add("previous_gamemode");
            } else if (args.length == 5 && args[2].equalsIgnoreCase("set")
                    && args[3].equalsIgnoreCase("previous_gamemode")) {
                out.addAll(List.of("survival", "creative", "adventure", "spectator"));
            }
        } else if (args[0].equalsIgnoreCase("backup") && isConsole) {
            if (args.length == 2) {
                out.addAll(List.of("status", "now", "enable", "disable", "restore"));
            } else if (args.length == 3 && args[1].equalsIgnoreCase("restore")) {
                out.addAll(backups.backupNames());
                if (backups.pendingRestore() != null) out.add("cancel");
            }
        } else if (args[0].equalsIgnoreCase("update") && isConsole && args.length == 2) {
            out.addAll(List.of("status", "check", "download"));
        } else if (args[0].equalsIgnoreCase("control")
                && (isConsole || superD) && args.length >= 2
                && (args.length == 2
                    || (!args[1].equalsIgnoreCase("enable") && !args[1].equalsIgnoreCase("disable")))) {
            // The "player" form inserts a player name at index 2, shifting the category and value
            // arguments one place to the right.
            int base = args[1].equalsIgnoreCase("player") ? 3 : 2;
            if (args.length == 2) {
                if (isConsole) {
                    out.addAll(List.of("enable", "disable", "all", "whitelist-super-sylazo"));
                }
                out.addAll(List.of("whitelist-sylazo", "unlisted", "player"));
            } else if (args[1].equalsIgnoreCase("player") && args.length == 3) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Non-console senders don't see other online Super Dominuses.
                    if (isConsole || !superSylazoWhitelist.containsKey(p.getUniqueId())
                            || (sender instanceof Player sp && sp.getUniqueId().equals(p.getUniqueId()))) {
                        out.add(p.getName());
                    }
                }
                ConfigurationSection playersSec = configControl.getConfigurationSection("players");
                // Names from the control file's players section are offered too, so players who
                // are offline can still be targeted.
                if (playersSec != null) out.addAll(playersSec.getKeys(false));
            } else if (args.length == base + 1) {
                out.addAll(List.of("general", "players", "sylazo", "language", "clear"));
            } else if (args.length == base + 2) {
                String cat = args[base].toLowerCase();
                if (cat.equals("language")) {
                    out.addAll(Lang.AVAILABLE);
                    out.add("clear");
                } else if (cat.equals("general") || cat.equals("players") || cat.equals("sylazo")) {
                    out.add("master");
                    out.addAll(configSubOptions(cat));
                }
            } else if (args.length == base + 3) {
                String cat = args[base].toLowerCase();
                if (cat.equals("general") || cat.equals("players") || cat.equals("sylazo")) {
                    if (args[base + 1].equalsIgnoreCase("master")) {
                        out.addAll(List.of("true", "false", "personalize", "clear"));
                    } else {
                        out.addAll(List.of("true", "false", "clear"));
                    }
                }
            }
        } else if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "add":
                    if (canTargetOthers) {
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            if (!isSylazo(p)) out.add(p.getName());
                        }
                    } else if (graded && sender instanceof Player p) {
                        out.add(p.getName());
                    }
                    break;
                case "remove":
                    if (canTargetOthers) {
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            if (isSylazo(p)) out.add(p.getName());
                        }
                    } else if (sender instanceof Player p) {
                        out.add(p.getName());
                    }
                    break;
                case "config":
                    if (isConsole) {
                        out.addAll(CONFIG_YML_LANGUAGE_KEYS);
                        out.addAll(CONFIG_YML_BOOLEAN_KEYS);
                    } else {
                        if (canConfig) out.addAll(List.of("general", "players", "sylazo", "reset", "language", "page"));
                    }
                    break;
                case "hotbar":
                    if (canConfig) out.add("reset");
                    break;
                case "palette":
                    if (canConfig) out.addAll(SuperMobs.paletteCategoryNames());
                    break;
                case "info":
                    // Offer only what this sender can actually read.
                    if (graded || isConsole) out.add("sylazo");
                    if (superD || isConsole) out.add("super-sylazo");
                    if (canConfig || isConsole) out.add("command");
                    break;
                case "whitelist":
                    if (isConsole) {
                        out.addAll(List.of("sylazo", "super-sylazo", "switch"));
                    } else if (superD) {
                        out.addAll(List.of("sylazo", "super-sylazo"));
                    } else if (graded) {
                        out.add("sylazo");
                    }
                    break;
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
            if (args[1].equalsIgnoreCase("switch")) {
                // switch {target}: any whitelisted sylazo
                if (isConsole) {
                    out.addAll(sylazoWhitelist.values());
                    out.addAll(superSylazoWhitelist.values());
                }
            } else {
                boolean superList = args[1].equalsIgnoreCase("super-sylazo");
                // Super Dominuses fully manage only the sylazo list; on the super list they may
                // only remove, which is limited to themselves.
                boolean fullMgmt = isConsole || (superD && !superList);
                if (fullMgmt) {
                    out.addAll(List.of("add", "remove", "list"));
                } else if ((superD && superList) || (graded && !superList)) {
                    out.add("remove");
                }
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("whitelist")) {
            boolean superList = args[1].equalsIgnoreCase("super-sylazo");
            Map<UUID, String> list = superList ? superSylazoWhitelist : sylazoWhitelist;
            boolean fullMgmt = isConsole || (superD && !superList);
            if (args[2].equalsIgnoreCase("add") && fullMgmt) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (!list.containsKey(p.getUniqueId())) out.add(p.getName());
                }
            } else if (args[2].equalsIgnoreCase("remove")) {
                // Full managers may remove anyone; others may only offer themselves for removal.
                if (fullMgmt) {
                    out.addAll(list.values());
                } else if (sender instanceof Player p && list.containsKey(p.getUniqueId())) {
                    out.add(p.getName());
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("info")
                && args[1].equalsIgnoreCase("command")) {
            out.addAll(infoCommandsFor(sender));
        } else if (args.length == 3 && args[0].equalsIgnoreCase("config") && isConsole) {
            String key = args[1].toLowerCase();
            if (CONFIG_YML_LANGUAGE_KEYS.contains(key)) {
                out.addAll(Lang.AVAILABLE);
            } else if (CONFIG_YML_BOOLEAN_KEYS.contains(key)) {
                out.addAll(List.of("true", "false"));
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("config") && canConfig) {
            String cat = args[1].toLowerCase();
            if (cat.equals("page")) {
                out.addAll(List.of("1", "2", "3"));
            } else if (cat.equals("general") || cat.equals("players") || cat.equals("sylazo")) {
                out.addAll(List.of("true", "false", "personalize"));
                out.addAll(configSubOptions(cat));
            } else if (cat.equals("language")) {
                out.addAll(Lang.AVAILABLE);
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("config") && canConfig) {
            String cat = args[1].toLowerCase();
            if ((cat.equals("general") || cat.equals("players") || cat.equals("sylazo"))
                    && configSubOptions(cat).contains(args[2].toLowerCase())) {
                out.addAll(List.of("true", "false"));
            }
        }

        // Completions are filtered by a case-insensitive prefix of the last argument and sorted,
        // so an empty last argument returns every candidate.
        String partial = args[args.length - 1].toLowerCase();
        return out.stream()
                .filter(s -> s.toLowerCase().startsWith(partial))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * "players" and "sylazo" share one option set; any other category yields an empty list.
     */
    private static List<String> configSubOptions(String category) {
        return switch (category) {
            case "general" -> List.of("replay_info_messages", "vanilla_fidelity", "view_self_disguise",
                    "hide_mount_riders", "auto_redisguise_on_reconnect", "show_mode_bar", "show_boss_bar",
                    "night_vision", "toggle_glow", "allow_pickups", "allow_xp_absorption");
            case "players", "sylazo" -> List.of("invisible", "hide_presence", "mute_sounds", "hide_particles");
            default -> List.of();
        };
    }

    /** Shows the sylazo mode bar immediately. */
    public void showModeBar(Player player) {
        sendModeBar(player);
    }

    /** Keeps the single mode bar in sync, batching mode + Dry/Bee feature onto it: shows
     * "World"/"Mob", or "disguised as <mob>" while disguised, plus " — <feature>" when a
     * Dry or Bee feature is active. Hidden entirely when neither is shown. */
    private void sendModeBar(Player player) {
        String dry = superMobs.dryBarText(player);
        // The Dry feature text takes precedence; the Bee text is used only when no Dry text is
        // present.
        if (dry == null) dry = superMobs.beeBarText(player);
        String mode = null;
        // show_mode_bar gates only the mode label; when it is off, the bar shows just the
        // feature (or hides if no feature is active).
        if (getPlayerConfig(player.getUniqueId()).isShowModeBar()) {
            Disguise disguise = DisguiseAPI.getDisguise(player);
            mode = disguise != null
                    ? Lang.getMob(player, "mode.disguise", disguise.getType().getEntityType())
                    : Lang.get(player, superMobs.isMobMode(player) ? "mode.mob" : "mode.world");
        }
        if (mode == null && dry == null) {
            hideModeBar(player.getUniqueId());
            return;
        }
        // With both parts present the title is the mode, a color reset, then a gray dash and the
        // feature, for example "Mob — <feature>".
        String text = mode == null ? dry
                : (dry == null ? mode : mode + "§r §7— " + dry);
        // One bar is created per player and reused afterwards; hideModeBar only hides it, while
        // removeModeBar detaches the viewer and forgets the bar.
        BossBar bar = modeBars.computeIfAbsent(player.getUniqueId(),
                id -> Bukkit.createBossBar("", BarColor.WHITE, BarStyle.SOLID));
        bar.setTitle(text);
        // The bar is added only when the player is missing from it, so repeated updates never
        // register the same viewer twice.
        if (!bar.getPlayers().contains(player)) bar.addPlayer(player);
        bar.setVisible(true);
    }

    private void hideModeBar(UUID uuid) {
        BossBar bar = modeBars.get(uuid);
        if (bar != null) bar.setVisible(false);
    }

    private void removeModeBar(UUID uuid) {
        BossBar bar = modeBars.remove(uuid);
        if (bar != null) bar.removeAll();
    }

    private void removeSylazo(Player player) {
        dominuses.remove(player.getUniqueId());
        // Removal clears the player's whole inventory, not only the plugin items.
        player.getInventory().clear();
        heldEntities.remove(player.getUniqueId());
        removeModeBar(player.getUniqueId());
    }

    @EventHandler
    public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent e) {
        if (e.isCancelled()) return;
        if (!(e.getDamager() instanceof Player player)) return;
        if (!isSylazo(player)) return;

        ItemStack mainHand = player.getInventory().getItem(player.getInventory().getHeldItemSlot());

        // Punching with a switcher item switches mode instead of attacking.
        if (ItemUtils.isSimilar(mainHand, Items.getWorldSwitcher())) {
            e.setCancelled(true);
            switchMode(player, false);
            return;
        }
        if (ItemUtils.isSimilar(mainHand, Items.getMobSwitcher())) {
            e.setCancelled(true);
            switchMode(player, true);
            return;
        }

        // The fling (slap an entity away with the Entity Holder) only works outside Mob mode;
        // in Mob mode the Entity Holder slot punches for real.
        if (superMobs.isMobMode(player)) return;

        if (!ItemUtils.isSimilar(mainHand, Items.getEntityHolder())) return;

        // Cancelled before throwing or flinging so the Entity Holder never deals real damage
        // outside Mob mode.
        e.setCancelled(true);

        // When something is already held, the punch throws it instead of flinging the struck
        // entity; the damage stays cancelled either way.
        if (throwHeldEntity(player)) return;

        Entity target = e.getEntity();
        Vector dir = target.getLocation().toVector().subtract(player.getLocation().toVector());
        // A target standing exactly on the player gives a zero vector, and normalizing that would
        // divide by zero, so it is launched straight up with no horizontal push.
        if (dir.lengthSquared() > 0) dir.normalize();
        // Direction is normalized to a unit vector, then scaled to 3 blocks per tick horizontally
        // with a fixed 0.6 upward lift; for a target 4 blocks east the result is (3, 0.6, 0).
        target.setVelocity(dir.multiply(3.0).setY(0.6));
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDamageEvent(EntityDamageEvent e) {
        if (e.getCause() != EntityDamageEvent.DamageCause.FALL
                && e.getCause() != EntityDamageEvent.DamageCause.SUFFOCATION) return;
        // Held entities can be wedged in blocks or dropped while carried, so fall and suffocation
        // damage to them is cancelled; other causes pass through.
        if (heldEntities.containsValue(e.getEntity())) e.setCancelled(true);
    }

    @EventHandler
    public void onPreAttackEntity(PrePlayerAttackEntityEvent e) {
        if (e.isCancelled()) return;
        Player p = e.getPlayer();
        if (!isSylazo(p)) return;

        ItemStack mainHand = p.getInventory().getItem(p.getInventory().getHeldItemSlot());

        // Switcher items switch mode instead of attacking.
        if (ItemUtils.isSimilar(mainHand, Items.getWorldSwitcher())) {
            e.setCancelled(true);
            switchMode(p, false);
            return;
        }
        if (ItemUtils.isSimilar(mainHand, Items.getMobSwitcher())) {
            e.setCancelled(true);
            switchMode(p, true);
            return;
        }

        if (!ItemUtils.isSimilar(mainHand, Items.getEntityHolder())) return;
        if (superMobs.isMobMode(p)) return;
        // Unlike the damage handler, an empty Entity Holder does not cancel here, so the attack
        // goes on and reaches the fling in onEntityDamageByEntityEvent.
        if (!heldEntities.containsKey(p.getUniqueId())) return;

        e.setCancelled(true);
        throwHeldEntity(p);
    }

    /** Whether the entity is currently held by a Sylazo. */
    public boolean isHeldEntity(Entity e) {
        return heldEntities.containsValue(e);
    }

    /** Drops a held entity without fall damage; when a player rides it, it is made to
     * descend at least 0.2 blocks per tick. */
    private void dropHeldEntity(Entity held) {
        if (held == null) return;
        // A negative fall distance absorbs the next few blocks of falling, so a dropped entity
        // takes no fall damage from a short drop.
        held.setFallDistance(-10f);
        if (carriesPlayer(held)) {
            Vector v = held.getVelocity();
            // Math.min keeps any faster downward speed and only raises the descent to at least 0.2
            // blocks per tick; a carried vehicle rising at 0.5 is set to -0.2.
            held.setVelocity(new Vector(v.getX(), Math.min(v.getY(), -0.2), v.getZ()));
        }
    }

    /** True when any passenger anywhere in this vehicle's tree is a player. */
    private boolean carriesPlayer(Entity vehicle) {
        for (Entity passenger : vehicle.getPassengers()) {
            if (passenger instanceof Player) return true;
            if (carriesPlayer(passenger)) return true;
        }
        return false;
    }

    /** Adds the UUID of every player riding anywhere in this vehicle's tree to {@code out}. */
    private void collectVehiclePassengers(Entity vehicle, java.util.Set<java.util.UUID> out) {
        for (Entity passenger : vehicle.getPassengers()) {
            if (passenger instanceof Player p) out.add(p.getUniqueId());
            collectVehiclePassengers(passenger, out);
        }
    }

    /** Sends a VEHICLE_MOVE with the vehicle's true position to every player riding it
     * directly. Failures are ignored. */
    private void resyncVehiclePassengers(Entity vehicle) {
        // Only direct passengers receive the packet; players riding deeper in the tree are not
        // sent one.
        List<Entity> passengers = vehicle.getPassengers();
        if (passengers.isEmpty()) return;
        boolean hasPlayer = false;
        for (Entity passenger : passengers) {
            if (passenger instanceof Player) { hasPlayer = true; break; }
        }
        if (!hasPlayer) return;
        try {
            ProtocolManager pm = ProtocolLibrary.getProtocolManager();
            Location loc = vehicle.getLocation();
            PacketContainer packet = pm.createPacket(PacketType.Play.Server.VEHICLE_MOVE);
            // The packet carries the vehicle's absolute position and its yaw and pitch, so the
            // rider's client snaps to the server's copy.
            packet.getVectors().write(0, new Vector(loc.getX(), loc.getY(), loc.getZ()));
            packet.getFloat().write(0, loc.getYaw()).write(1, loc.getPitch());
            for (Entity passenger : passengers) {
                if (passenger instanceof Player rider) {
                    // A failed send to one rider is skipped, so the remaining riders still get the
                    // packet.
                    try { pm.sendServerPacket(rider, packet); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    public void releaseHeldEntity(java.util.UUID uuid) {
        Entity held = heldEntities.remove(uuid);
        // Only the fall-distance reset is applied here; unlike dropHeldEntity, no downward
        // velocity is forced for riders.
        if (held != null) held.setFallDistance(-10f);
    }

    public boolean isRecentPluginDrop(java.util.UUID uuid) { return recentPluginDrop.contains(uuid); }

    /** Whether this sylazo's inventory screen is currently open. */
    public boolean isInventoryScreenOpen(UUID uuid) { return inventoryScreenOpen.contains(uuid); }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerQuitEvent(PlayerQuitEvent e) {
        java.util.UUID quitId = e.getPlayer().getUniqueId();
        String quitPrefix = quitId + ":";
        String quitSuffix = ":" + quitId;
        // Keys are "viewer:target", so the prefix test drops entries where the quitter was the
        // viewer and the suffix test drops entries where the quitter was the target.
        tabRemovedFor.removeIf(k -> k.startsWith(quitPrefix) || k.endsWith(quitSuffix));
        commandAccessAttachments.remove(quitId);
        removeModeBar(quitId);
        inventoryScreenOpen.remove(quitId);
        pluginPickupRawSlot.remove(quitId);

        if (isSylazo(e.getPlayer())) {
            Player quitter = e.getPlayer();
            // Give back the player items cleared for the plugin's items.
            restoreClearedPluginItems(quitter);
            heldEntities.remove(quitter.getUniqueId());
            // Dismount all riders; player riders get their ride state resynced a tick later.
            for (Entity rider : new java.util.ArrayList<>(quitter.getPassengers())) {
                quitter.removePassenger(rider);
                if (rider instanceof Player riderPlayer) {
                    // Resyncing a tick later lets the dismount take effect on the server before
                    // the rider's client state is corrected.
                    Bukkit.getScheduler().runTaskLater(this,
                            () -> resyncRideState(riderPlayer), 1L);
                }
            }
            if (quitter.getVehicle() != null) {
                quitter.leaveVehicle();
            }
            // Replace the broadcast quit message: each observer gets the real left-message
            // unless the quitter's hide_presence setting for the observer's group hides it.
            e.quitMessage(null);
            SylazoConfig cfg = getPlayerConfig(quitter.getUniqueId());
            Component realLeft = Component.translatable(
                    "multiplayer.player.left",
                    quitter.displayName()
            ).color(NamedTextColor.YELLOW);
            for (Player observer : Bukkit.getOnlinePlayers()) {
                if (observer.equals(quitter)) continue;
                boolean recipIsSylazo = isSylazo(observer);
                // Sylazo observers are checked against the sylazo-group setting and everyone
                // else against the players-group setting.
                boolean fakeMsg = recipIsSylazo
                        ? cfg.isSylazoHidePresence()
                        : cfg.isPlayersHidePresence();
                if (!fakeMsg) observer.sendMessage(realLeft);
            }

            // An unlisted sylazo whose record expires is handled entirely by
            // expireUnlistedSylazo; otherwise the glow is refreshed to account for the sylazo
            // who left.
            if (shouldExpireUnlisted(quitter)) {
                expireUnlistedSylazo(quitter);
            } else {
                refreshGlow();
            }
        } else {
            // Drop any cached cleared items for non-sylazo quitters.
            creativeClearedPluginItems.remove(quitId);
        }
    }

}
