package sylazo;

import sylazo.supermobs.SuperMobs;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import sylazo.maintenance.Backups;
import sylazo.maintenance.Updater;
import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;
import io.papermc.paper.entity.TeleportFlag;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import me.libraryaddict.disguise.DisguiseAPI;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import sylazo.worldcontroller.Items;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import java.util.stream.Collectors;
import me.libraryaddict.disguise.disguisetypes.Disguise;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.util.Vector;
import java.util.Comparator;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import java.util.Arrays;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.AbstractArrow;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.nio.file.Files;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Boat;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.RayTraceResult;

/**
 * Plugin entry point and the single handler for every /sylazo sub-command. The sub-command is
 * picked by args[0] with a case-insensitive match, and the branches are tried in order. Anything
 * that is not a named sub-command falls through to the two-argument form "<add|remove> <player>"
 * at the end.
 *
 * Acts as the command executor, tab completer and event listener for the plugin. Besides that, it
 * controls which other players can see a controller's entity and tab-list entry.
 */
public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    // ==================== STATE ====================

    // UUIDs of the current Sylazo players.
    // Every player currently granted Sylazo
    // Persisted dominuses (UUIDs)
    /**
     * UUIDs of the players who are currently sylazo. Reset and remove copy this set before they
     * iterate it, because the loop bodies can change it.
     */
    public Set<UUID> dominuses;

    // Players who have been a Sylazo at some point.
    // Players who have ever been a sylazo
    // players who have ever been Sylazo; used when pinning the old default language
    /**
     * Players who have been sylazo at least once. Reload uses it to pin the old default language
     * when the default changes.
     */
    private final Set<UUID> everSylazo = new HashSet<>();
    /**
     * The set is only added to and never cleared, so this stays true after the player stops being
     * a Sylazo.
     */
    public boolean isEverSylazo(UUID uuid) { return everSylazo.contains(uuid); }
    // Game mode each player had before becoming a Sylazo.
    // Previous gamemodes stored when becoming sylazo
    /**
     * Game mode each sylazo had before "add" switched them to creative. "remove" and "reset" take
     * the entry out and fall back to SURVIVAL when none is stored.
     */
    private final Map<UUID, GameMode> preSylazoGameModes = new HashMap<>();

    // Per-Sylazo configuration (keyed by UUID)
    // Per-player personalizations (everything saved in players.yml), in-memory cache
    private final Map<UUID, SylazoConfig> playerConfigs = new ConcurrentHashMap<>();

    // Two distinct whitelists, both <UUID, name>.
    // Players whitelisted as a normal Sylazo, uuid -> player name.
    // Whitelists mapping player UUID → display name.
    // UUID -> player name
    /**
     * LinkedHashMap keeps insertion order, so "whitelist list" prints names in the order they were
     * added. The value is the name stored when the player was listed.
     */
    /** Whitelisted Sylazo UUIDs mapped to their last-known names. */
    /** Whitelisted Dominuses (name by UUID) */
    private final Map<UUID, String> sylazoWhitelist = new LinkedHashMap<>();       // white-list_sylazo.txt
    // Super Sylazo whitelist, uuid -> player name.
    /** Whitelisted Super Sylazo UUIDs mapped to their last-known names. */
    /** Whitelisted Super Dominuses (name by UUID) */
    private final Map<UUID, String> superSylazoWhitelist = new LinkedHashMap<>();  // white-list_super-sylazo.txt

    // Permission attachments per Sylazo
    /** Plugin-owned permission attachments granting command access, per player. */
    private final Map<UUID, PermissionAttachment> commandAccessAttachments = new HashMap<>();

    // Inventory backups, kept in memory only
    // Inventories saved while a player is a sylazo, restored on removal
    // Saved inventories for players who haven't reconnected yet
    // Inventories saved per player.
    /**
     * Inventory contents captured by "add" and put back by "remove" or "reset". Offline dominuses
     * keep their entry through a reset.
     */
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();

    // Notifications waiting for players who were offline
    // Pending chat notifications to deliver when the player reconnects
    // Messages to deliver the next time a player is online.
    /**
     * Message keys queued for players who were offline when the event happened. This is persisted
     * through saveSylazo, which is why several branches save after queueing.
     */
    /** Queued notification entries ("key|arg|...") per player, delivered when they next log in */
    private final Map<UUID, List<String>> pendingNotifications = new HashMap<>();

    // Per-player set of already-shown info message keys.
    // Topics the player already saw the auto-briefing for (persisted)
    /**
     * Info topics each player has already been shown. The first explicit view of a topic adds it
     * here and saves.
     */
    private final Map<UUID, Set<String>> infoSeen = new HashMap<>(); // UUID -> info topics already shown

    // In-memory copy of config.yml used when saving settings.
    // Sylazo control config: group sections (all players, whitelisted Sylazo,
    // whitelisted Super-Sylazo, unlisted Sylazo) and per-player sections,
    // applied as overrides to the players they cover.
    private YamlConfiguration configControl = new YamlConfiguration();

    // Tab-list removal bookkeeping, keyed by player name.
    // Keys are "<viewerUuid>:<playerUuid>". Presence = suppress that player's
    // PLAYER_INFO_REMOVE towards that viewer.
    /**
     * Keys have the form "recipientUUID:controllerUUID". An entry exists only while addToTabOnly
     * runs its show-then-hide pair, and is removed in a finally block, so it cannot outlive that
     * pair.
     */
    private final ConcurrentHashMap<String, Boolean> suppressTabRemoveFor = new ConcurrentHashMap<>();
    // "recipient:controller" pairs for which the controller's tab entry was removed
    /**
     * Backed by ConcurrentHashMap, so unlike the plain sets above it may be read and written from
     * other threads.
     */
    /** Keys of the form "viewerUUID:targetUUID". */
    /**
     * Holds "recipientUUID:controllerUUID" keys for recipients whose tab entry for that controller
     * was removed. Keys are taken out again once the entry is resent, so each pair is restored at
     * most once.
     */
    private final Set<String> tabRemovedFor = ConcurrentHashMap.newKeySet();

    // Submodules
    private Random random;
    private Map<UUID, Entity> heldEntities;
    private SuperMobs superMobs;
    private Backups backups;
    private Updater updater;
    private BukkitTask timeTask;       // fixes the time while active
    private BukkitTask entityHolderTask; // keeps held entity riders with the sylazo
    private BukkitTask modeBarTask;    // keeps the mode BossBar in sync with toggle state
    // Per-Sylazo BossBar summarising active world-control modes.
    /** One mode boss bar per player: shows the current mode (World/Mob/disguised as
     * <mob>) plus the active Dry/Bee feature, batched into a single bar. */
    private final Map<UUID, BossBar> modeBars = new HashMap<>();

    // Immutable snapshot of held vehicle passengers.
    // Vehicle riders currently carried by the entity-holder. Their VEHICLE_MOVE packets
    // are cancelled so they don't override the holder-issued teleports.
    private volatile Set<UUID> heldVehiclePassengers = Collections.emptySet();

    // Players with an active SnowBall Big transformation right now.
    private final Set<UUID> snowBigActive = new HashSet<>();

    // Players with an active Drain Small transformation right now.
    private final Set<UUID> drainSmallActive = new HashSet<>();
    // Players who just dropped a plugin item; their left-click interactions are
    // cancelled so the drop does not use the dropped item.
    /**
     * The sets and maps in this block are plain HashSet/HashMap, so they should be touched only
     * from the main server thread.
     */
    private final Set<UUID> recentPluginDrop = new HashSet<>();
    // playerId -> raw slot of a pending plugin item pickup.
    /** Raw slot a plugin item was just picked up into. */
    /** Raw inventory slot of the plugin item each player most recently picked
     * up from, so a throw can return it exactly where it came from. Only
     * plugin-item pickups are recorded, not every normal pickup. */
    private final Map<UUID, Integer> pluginPickupRawSlot = new HashMap<>();
    // Plugin-owned items cleared from a creative player, by slot, in insertion order.
    /**
     * Per-sylazo record of player items cleared on creative pickup so the plugin's
     * hotbar items can be placed. Insertion-ordered raw slot → the original stack.
     */
    /** Plugin items cleared from a player's own inventory by creative-mode
     * clicks, keyed by slot, so closing the inventory can put back any that
     * were not really dropped. Only plugin items are ever recorded.
     */
    private final Map<UUID, LinkedHashMap<Integer, ItemStack>> creativeClearedPluginItems = new HashMap<>();
    // Players currently viewing their inventory screen.
    // Players with an inventory screen open; their left-click interactions are
    // cancelled so Sylazo powers cannot fire through inventories.
    /** Dominuses whose inventory screen is open. */
    /** Sylazo players who currently have an inventory screen open: added on
     * any inventory click, removed when the inventory is closed.
     */
    private final Set<UUID> inventoryScreenOpen = new HashSet<>();
    // Players whose entity interaction was already handled.
    /**
     * Players whose entity interaction with the entity holder was handled this
     * tick. Cleared on the next tick, so the paired interact event of the same
     * click is ignored.
     */
    private final Set<UUID> entityInteractHandled = new HashSet<>();

    // ==================== SINGLETON ====================

    private static Sylazo instance;

    // ==================== CONFIG DATA CLASS ====================

    public static class SylazoConfig {
        // MasterState: TRUE = turn all children ON, FALSE = turn all OFF, PERSONALIZE = use sub-values
        public enum MasterState { TRUE, FALSE, PERSONALIZE }

        // ── General ──
        public String language = null;                       // locale code (e.g. "it"); null = default language
        public MasterState general = MasterState.PERSONALIZE;
        public boolean replayInfoMessages = false; // replay the info messages

        public boolean viewSelfDisguise = false;   // see own disguise
        public boolean hideMountRiders = false;    // hide mounted riders from my own view
        // Sub-options only activate when general == PERSONALIZE.
        public boolean vanillaFidelity = true;   // Sylazo hits behave like a player (default ON)
        public boolean toggleGlow = true;         // Sylazo glows
        public boolean allowPickups = false;      // Sylazo can pick up items from the world
        public boolean allowXpAbsorption = false; // Sylazo can absorb XP orbs from the world
        public boolean autoRedisguiseOnReconnect = true; // reconnecting while disguised restores the disguise
        public boolean showModeBar = true;        // show the mode bar
        public boolean showBossBar = true;        // show the boss bar
        public boolean nightVision = true;       // auto night-vision while Sylazo

        // ── Visibility: Players ──
        public MasterState visibilityPlayers = MasterState.TRUE;
        public boolean playersInvisible = true;
        public boolean playersHidePresence = true;
        public boolean playersMuteSounds = true;
        public boolean playersHideParticles = true;

        // ── Visibility: Sylazo ──
        public MasterState visibilitySylazo = MasterState.FALSE;
        public boolean sylazoInvisible = false;
        public boolean sylazoHidePresence = false;
        public boolean sylazoMuteSounds = false;
        public boolean sylazoHideParticles = false;

        // ── Getters resolve the master state ──
        public boolean isReplayInfoMessages() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && replayInfoMessages); }
        public boolean isViewSelfDisguise() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && viewSelfDisguise); }
        public boolean isHideMountRiders() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && hideMountRiders); }
        public boolean isVanillaFidelity() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && vanillaFidelity); }
        public boolean isToggleGlow() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && toggleGlow); }
        public boolean isAllowPickups() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && allowPickups); }
        public boolean isAllowXpAbsorption() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && allowXpAbsorption); }
        public boolean isAutoRedisguiseOnReconnect() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && autoRedisguiseOnReconnect); }
        public boolean isShowModeBar() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && showModeBar); }
        public boolean isShowBossBar() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && showBossBar); }
        public boolean isNightVision() { return general == MasterState.TRUE || (general == MasterState.PERSONALIZE && nightVision); }
        public boolean isPlayersInvisible() { return resolve(visibilityPlayers, playersInvisible); }
        public boolean isPlayersHidePresence() { return resolve(visibilityPlayers, playersHidePresence); }
        public boolean isPlayersMuteSounds() { return resolve(visibilityPlayers, playersMuteSounds); }
        public boolean isPlayersHideParticles() { return resolve(visibilityPlayers, playersHideParticles); }
        public boolean isSylazoInvisible() { return resolve(visibilitySylazo, sylazoInvisible); }
        public boolean isSylazoHidePresence() { return resolve(visibilitySylazo, sylazoHidePresence); }
        public boolean isSylazoMuteSounds() { return resolve(visibilitySylazo, sylazoMuteSounds); }
        public boolean isSylazoHideParticles() { return resolve(visibilitySylazo, sylazoHideParticles); }

        /**
         * PERSONALIZE (or any other state) falls through to the sub-value; with visibilitySylazo
         * FALSE every sylazo* getter returns false whatever its field holds.
         */
        private static boolean resolve(MasterState m, boolean sub) {
            if (m == MasterState.TRUE) return true;
            if (m == MasterState.FALSE) return false;
            return sub;
        }
    }

    public SylazoConfig getPlayerConfig(UUID uuid) {
        // Creates and stores defaults the first time a UUID is seen, so this never returns null
        // and every call for the same player returns the same object.
        return playerConfigs.computeIfAbsent(uuid, k -> new SylazoConfig());
    }

    // ==================== SCOREBOARD / COLLISION ====================

    // Maintains the "nocollide" scoreboard team membership and collidability for a player.
    public void applyCollisionRule(Player player) {
        org.bukkit.scoreboard.Scoreboard board =
                Bukkit.getScoreboardManager().getMainScoreboard();

        org.bukkit.scoreboard.Team team = board.getTeam("nocollide");
        // Membership follows the current isSylazo result, so calling this again after a role
        // change moves the player into or out of the team.
        if (isSylazo(player)) {
            // Create the team lazily
            if (team == null) {
                // The team is created only when a Sylazo needs it, with collision set to NEVER; a
                // team that already exists keeps whatever options it has.
                team = board.registerNewTeam("nocollide");
                team.setOption(org.bukkit.scoreboard.Team.Option.COLLISION_RULE,
                        org.bukkit.scoreboard.Team.OptionStatus.NEVER);
            }
            // Entries are player names, so a renamed player is matched by the new name, not the
            // old entry.
            if (!team.hasEntry(player.getName())) team.addEntry(player.getName());
            // A Sylazo is not collidable; everyone else gets collision back below.
            player.setCollidable(false);
        } else {
            // Removal is guarded because the team may not exist yet or may not contain this name.
            if (team != null && team.hasEntry(player.getName())) {
                team.removeEntry(player.getName());
            }
            // Collision is restored for every non-Sylazo on each call, even if it was never
            // turned off here.
            player.setCollidable(true);
        }
    }

    // ==================== NIGHT VISION ====================

    // Applies or removes the plugin's hidden, infinite Night Vision.
    public void applyNightVision(Player player) {
        // Night vision is wanted only while the player is a Sylazo and their resolved config
        // allows it, so general FALSE turns it off.
        boolean wanted = isSylazo(player)
                && getPlayerConfig(player.getUniqueId()).isNightVision();
        // Our own effect: legacy (amplifier 254 marker), or infinite + ambient + no icon.
        // Any other Night Vision effect is left alone.
        PotionEffect current = player.getPotionEffect(PotionEffectType.NIGHT_VISION);
        boolean legacy = current != null && current.getAmplifier() == 254;
        // Counts as ours when it is the legacy form or matches the exact shape added below:
        // duration -1 (infinite), ambient, no icon. A player's own potion or beacon effect has a
        // finite duration or shows an icon, so it is never removed here.
        boolean isOurs = legacy || (current != null && current.getDuration() == -1
                && current.isAmbient() && !current.hasIcon());
        // Re-apply only when ours is missing or is the legacy form.
        if (wanted && (!isOurs || legacy)) {
            // The legacy effect is removed first so the add below is not weighed against an
            // existing effect with a higher amplifier.
            if (legacy) player.removePotionEffect(PotionEffectType.NIGHT_VISION);
            // Duration -1 is infinite, amplifier 0 is level I, and ambient with no particles and
            // no icon keeps it hidden; these flags must match the isOurs test above or the effect
            // would be re-added or never cleaned up.
            player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, -1, 0, true, false, false));
        } else if (!wanted && isOurs) {
            player.removePotionEffect(PotionEffectType.NIGHT_VISION);
        }
    }

    /**
     * Returns null until the field has been set.
     */
    public static Sylazo getInstance() {
        return instance;
    }



    @Override
    public void onEnable() {
        instance = this;

        // Apply any staged restore before the default config is written
        final String restored = Backups.applyPendingRestore( this );

        saveDefaultConfig();
        verifyConfigYml();
        reloadLanguages();

        // The restore message is sent only after languages are loaded, so Lang can resolve the
        // key.
        if (restored != null) {
            Bukkit.getConsoleSender().sendMessage( Lang.get( Bukkit.getConsoleSender(), "cmd.backup.restored", restored ) );
        }

        // A copy-on-write set lets the packet listeners iterate dominuses from other threads while
        // the main thread changes it.
        dominuses = new CopyOnWriteArraySet<>();
        random = new Random();
        heldEntities = new HashMap<>();
        superMobs = new SuperMobs();

        getServer().getPluginManager().registerEvents( this, this );

        getCommand( "sylazo" ).setExecutor( this );
        getCommand( "sylazo" ).setTabCompleter( this );

        entityHolderTask = Bukkit.getScheduler().runTaskTimer( this, () -> {
            // Rebuild the vehicle-passenger set every tick; listeners read the volatile
            // reference, so no lock is needed for the holder state.
            final Set<UUID> vehiclePassengers = new HashSet<>();
            for ( Iterator<Map.Entry<UUID, Entity>> iterator = heldEntities.entrySet().iterator(); iterator.hasNext(); ) {
                final Map.Entry<UUID, Entity> entry = iterator.next();
                // Held entities that were removed or died are dropped first, before their owner is
                // looked up.
                if ( !entry.getValue().isValid() ) {
                    iterator.remove();
                    continue;
                }

                final Player player = Bukkit.getPlayer( entry.getKey() );
                // An offline holder keeps its entry but the entity is not moved, and it is left
                // out of this tick's passenger set.
                if ( player != null ) {
                    // The entity_holder is bound to the main hand; release the held
                    // entity once it is no longer held there.
                    final ItemStack currentMain = player.getInventory().getItem( player.getInventory().getHeldItemSlot() );
                    if ( !"entity_holder".equals( ItemUtils.getItemId( currentMain ) ) ) {
                        iterator.remove();
                        // A negative fall distance means the released entity takes no fall damage
                        // when it lands.
                        entry.getValue().setFallDistance( -10f );
                        continue;
                    }

                    // Resetting ticks lived keeps held items and falling blocks from despawning
                    // while they are carried.
                    if ( entry.getValue() instanceof Item || entry.getValue() instanceof FallingBlock ) entry.getValue().setTicksLived( 1 );

                    // Keeps the entity 3 blocks out along the eye direction, measured from the
                    // feet location and not the eyes.
                    final Location loc = player.getLocation().add( player.getEyeLocation().getDirection().normalize().multiply( 3 ) );
                    final Entity held = entry.getValue();
                    // RETAIN_PASSENGERS lets a carried vehicle move together with its riders.
                    held.teleport( loc, TeleportFlag.EntityState.RETAIN_PASSENGERS );
                    // Force rider/vehicle sync after moving the held entity.
                    resyncVehiclePassengers( held );
                    collectVehiclePassengers( held, vehiclePassengers );
                }
            }
            // Publishes the new passenger set as a single volatile write, so readers see either
            // the old set or the new one.
            heldVehiclePassengers = vehiclePassengers;
        }, 0L, 1L );

        // Refresh the mode bar of every online Sylazo every 2 ticks.
        modeBarTask = Bukkit.getScheduler().runTaskTimer( this, () -> {
            for ( final UUID uuid : dominuses ) {
                final Player ctrl = Bukkit.getPlayer( uuid );
                if ( ctrl == null ) continue;
                sendModeBar( ctrl );
            }
        }, 0L, 2L );

        getLogger().info( "Sylazo 15.125.3 enabled for Paper 1.21+." );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.ENTITY_SOUND
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                final boolean observerIsSylazo = isSylazo( event.getPlayer() );
                try {
                    final int entityId = event.getPacket().getIntegers().read( 0 );
                    for ( final UUID uuid : dominuses ) {
                        final Player ctrl = Bukkit.getPlayer( uuid );
                        if ( ctrl == null ) continue;
                        if ( ctrl.getEntityId() == entityId ) {
                            final SylazoConfig cfg = getPlayerConfig( uuid );
                            // The first Sylazo whose entity id matches decides the packet, and
                            // the loop ends with it whether or not the sound is muted.
                            final boolean mute = observerIsSylazo ? cfg.isSylazoMuteSounds() : cfg.isPlayersMuteSounds();
                            if ( mute ) event.setCancelled( true );
                            return;
                        }
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.NAMED_SOUND_EFFECT
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                if ( dominuses.isEmpty() ) return;
                final boolean observerIsSylazo = isSylazo( event.getPlayer() );
                try {
                    // Sound positions arrive as integers in eighths of a block, so dividing by 8.0
                    // gives block coordinates; a raw value of 84 becomes 10.5.
                    final double px = event.getPacket().getIntegers().read( 0 ) / 8.0;
                    final double py = event.getPacket().getIntegers().read( 1 ) / 8.0;
                    final double pz = event.getPacket().getIntegers().read( 2 ) / 8.0;
                    for ( final UUID uuid : dominuses ) {
                        final Player ctrl = Bukkit.getPlayer( uuid );
                        if ( ctrl == null ) continue;
                        final SylazoConfig cfg = getPlayerConfig( uuid );
                        final boolean mute = observerIsSylazo ? cfg.isSylazoMuteSounds() : cfg.isPlayersMuteSounds();
                        if ( !mute ) continue;
                        if ( ctrl.getWorld() != event.getPlayer().getWorld() ) continue;
                        final Location l = ctrl.getLocation();
                        // Mutes sounds inside a 4x4x4 box centred on the muting Sylazo's feet
                        // (strictly under 2 blocks on each axis); the first muting Sylazo found
                        // cancels the packet.
                        if ( Math.abs( px - l.getX() ) < 2.0 && Math.abs( py - l.getY() ) < 2.0 && Math.abs( pz - l.getZ() ) < 2.0 ) {
                            event.setCancelled( true );
                            return;
                        }
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.ENTITY_EQUIPMENT
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                final boolean isSylazo = isSylazo( event.getPlayer() );
                try {
                    final int entityId = event.getPacket().getIntegers().read( 0 );

                    for ( final UUID uuid : dominuses ) {
                        final Player player = Bukkit.getPlayer( uuid );
                        if ( player == null ) continue;

                        if ( player.getEntityId() == entityId ) {
                            final SylazoConfig config = getPlayerConfig( uuid );
                            final boolean toHide = isSylazo ? config.isSylazoInvisible() : config.isPlayersInvisible();
                            // Equipment is hidden only while the Sylazo is not disguised, so a
                            // disguise still shows its own equipment.
                            if ( toHide && DisguiseAPI.getDisguise( player ) == null ) {
                                event.setCancelled( true );
                            }
                            // Entity ids are unique, so the loop stops at the first match.
                            break;
                        }
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.ENTITY_METADATA
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {

                // A Sylazo viewer with toggleGlow set gets metadata unchanged and keeps seeing
                // glow on everyone.
                if ( isSylazo( event.getPlayer() ) && getPlayerConfig( event.getPlayer().getUniqueId() ).isToggleGlow() ) return;
                if ( superMobs != null && anyOnlineSylazoWantsGlow() ) {
                    try {
                        final int entityId = event.getPacket().getIntegers().read( 0 );
                        // Only strip the glow bit from non-Sylazo players.
                        boolean isOtherPlayer = false;
                        for ( final Player p : Bukkit.getOnlinePlayers() ) {
                            if ( p.getEntityId() == entityId ) {
                                isOtherPlayer = !isSylazo( p );
                                break;
                            }
                        }
                        // Only non-Sylazo players are stripped; other entities and Sylazo
                        // players keep their glow bit.
                        if ( !isOtherPlayer ) return;
                        final List<WrappedDataValue> values = event.getPacket().getDataValueCollectionModifier().read( 0 );
                        if ( values == null ) return;
                        boolean modified = false;
                        for ( int i = 0; i < values.size(); i++ ) {
                            final WrappedDataValue val = values.get( i );
                            if ( val.getIndex() == 0 && val.getValue() instanceof Byte b ) {
                                // Clears only bit 0x40 of the index-0 flags byte and keeps the
                                // other bits, so 0x41 becomes 0x01; when the bit was already clear
                                // the value is left alone and nothing is rewritten.
                                final byte newByte = ( byte ) ( b & ~0x40 );
                                if ( newByte != b ) {
                                    values.set( i, new WrappedDataValue( 0, val.getSerializer(), newByte ) );
                                    modified = true;
                                }
                                break;
                            }
                        }
                        if ( modified ) event.getPacket().getDataValueCollectionModifier().write( 0, values );
                    } catch ( Exception ignored ) {}
                }
            }
        } );

        // Cancel PLAYER_INFO_REMOVE for players flagged in suppressTabRemoveFor
        // towards the receiving viewer.
        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.HIGHEST,
                PacketType.Play.Server.PLAYER_INFO_REMOVE
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                // Skips the list read when nothing is flagged, since every player-info removal
                // passes through here.
                if ( suppressTabRemoveFor.isEmpty() ) return;
                try {
                    @SuppressWarnings( "unchecked" )
                    final List<UUID> uuids = (List<UUID>) event.getPacket().getModifier().read( 0 );
                    if ( uuids == null ) return;
                    final String viewerPrefix = event.getPlayer().getUniqueId() + ":";
                    // Keys are built as "<viewerUuid>:<playerUuid>", so a flag hides the removal
                    // only from that one viewer; one flagged UUID cancels the whole packet,
                    // including any unflagged players in it.
                    if ( uuids.stream().anyMatch( u -> suppressTabRemoveFor.containsKey( viewerPrefix + u ) ) ) {
                        event.setCancelled( true );
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.PLAYER_INFO
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                if ( dominuses.isEmpty() ) return;
                final Player recipient = event.getPlayer();
                // Sylazo viewers keep the display name; only regular-player viewers
                // get Sylazo entries without a display name.
                if ( recipient == null || isSylazo( recipient ) ) return;
                try {
                    // The entries are held in the last player-info list modifier.
                    final int entriesIndex = event.getPacket().getPlayerInfoDataLists().size() - 1;
                    final List<PlayerInfoData> list = event.getPacket().getPlayerInfoDataLists().read( entriesIndex );
                    if ( list == null || list.isEmpty() ) return;
                    boolean modified = false;
                    final List<PlayerInfoData> out = new ArrayList<>( list.size() );
                    for ( final PlayerInfoData d : list ) {
                        // Falls back to the profile UUID when the entry has no profile id, so an
                        // entry with neither is passed through as it is.
                        UUID subjectId = d == null ? null : d.getProfileId();
                        if ( subjectId == null && d != null && d.getProfile() != null ) {
                            subjectId = d.getProfile().getUUID();
                        }
                        // Only Sylazo entries that carry a display name are rebuilt, with the
                        // display name set to null and the other fields copied; all other entries,
                        // null ones included, keep their order in the output list.
                        if ( d != null && d.getDisplayName() != null && subjectId != null && dominuses.contains( subjectId ) ) {
                            out.add( new PlayerInfoData(
                                    subjectId,
                                    d.getLatency(),
                                    d.isListed(),
                                    d.getGameMode(),
                                    d.getProfile(),
                                    null,
                                    d.getRemoteChatSessionData()
                            ) );
                            modified = true;
                        } else {
                            out.add( d );
                        }
                    }
                    // The list is written back only if an entry changed, so packets with no
                    // Sylazo entries go out untouched.
                    if ( modified ) {
                        event.getPacket().getPlayerInfoDataLists().write( entriesIndex, out );
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Server.WORLD_PARTICLES
        ) {
            @Override
            public void onPacketSending( PacketEvent event ) {
                if ( dominuses.isEmpty() ) return;
                final boolean observerIsSylazo = isSylazo( event.getPlayer() );
                try {
                    final double px = event.getPacket().getDoubles().read( 0 );
                    final double py = event.getPacket().getDoubles().read( 1 );
                    final double pz = event.getPacket().getDoubles().read( 2 );
                    for ( final UUID uuid : dominuses ) {
                        final Player ctrl = Bukkit.getPlayer( uuid );
                        if ( ctrl == null ) continue;
                        final SylazoConfig cfg = getPlayerConfig( uuid );
                        final boolean hide = observerIsSylazo ? cfg.isSylazoHideParticles() : cfg.isPlayersHideParticles();
                        if ( !hide ) continue;
                        if ( ctrl.getWorld() != event.getPlayer().getWorld() ) continue;
                        final Location loc = ctrl.getLocation();
                        // Cancel particles around the Sylazo's body.
                        if ( Math.abs( px - loc.getX() ) < 1.5
                                && Math.abs( py - loc.getY() - 1.0 ) < 1.5
                                && Math.abs( pz - loc.getZ() ) < 1.5 ) {
                            event.setCancelled( true );
                            return;
                        }
                    }
                } catch ( Exception ignored ) {}
            }
        } );

        // A disguised Sylazo swinging the undisguiser in the main hand drops the disguise.
        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Client.ARM_ANIMATION
        ) {
            @Override
            public void onPacketReceiving( PacketEvent event ) {
                final Player player = event.getPlayer();
                if ( player == null || !isSylazo( player ) ) return;
                // Packet receipt can run off the main thread, so the inventory and disguise checks
                // are moved to a main-thread task and repeated there, because Sylazo status may
                // change before the task runs.
                Bukkit.getScheduler().runTask( Sylazo.this, () -> {
                    if ( !isSylazo( player ) ) return;
                    if ( DisguiseAPI.getDisguise( player ) == null ) return;
                    if ( !"undisguiser".equals( ItemUtils.getItemId( player.getInventory().getItemInMainHand() ) ) ) return;
                    superMobs.undisguise( player, false, true, true );
                    player.sendMessage( Lang.get( player, "mob.undisguised" ) );
                } );
            }
        } );

        // Cancel vehicle moves from passengers carried by the entity holder so they
        // don't fight the holder's teleports.
        ProtocolLibrary.getProtocolManager().addPacketListener( new PacketAdapter(
                this,
                ListenerPriority.NORMAL,
                PacketType.Play.Client.VEHICLE_MOVE
        ) {
            @Override
            public void onPacketReceiving( PacketEvent event ) {
                final Player player = event.getPlayer();
                if ( player == null ) return;
                // Reads the set published by the holder task; that task swaps in a new set on
                // every tick and never changes an existing one, so no lock is taken here.
                if ( heldVehiclePassengers.contains( player.getUniqueId() ) ) {
                    event.setCancelled( true );
                }
            }
        } );

        // The console always has the sylazo.use permission
        Bukkit.getConsoleSender().addAttachment( this, "sylazo.use", true );

        loadWhitelists();
        loadSylazo();

        // Apply config_control overrides on top of config.yml.
        loadConfigControl();
        applyConfigControlToAll( true );

        verifyDataFiles();
        flushFileVerification();

        // Saves only when loading queued notifications, so they are written back to disk.
        if ( pendingNotifications.isEmpty() == false ) saveSylazo();

        // Re-applies hiding to players who were already online at enable, since they had no join
        // event.
        for ( final UUID uuid : dominuses ) {
            final Player ctrl = Bukkit.getPlayer( uuid );
            if ( ctrl == null ) continue;
            applyEntityVisibility( ctrl, Bukkit.getOnlinePlayers() );
            applyTabVisibility( ctrl, Bukkit.getOnlinePlayers() );
        }
        for ( final Player p : Bukkit.getOnlinePlayers() ) {
            updateTabPrefix( p );
            refreshCommandAccess( p );
        }
        refreshGlow();

        backups = new Backups( this );
        backups.start();
        updater = new Updater( this );
        updater.start();
    }

    /** Returns the plugin jar file. */
    public File pluginJarFile() {
        return getFile();
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled and mode bars cleared before saving, so no timer touches state
        // during shutdown.
        if ( entityHolderTask != null ) entityHolderTask.cancel();
        if (modeBarTask != null) modeBarTask.cancel();
        for (BossBar b : modeBars.values()) b.removeAll();
        modeBars.clear();
        stopTimeChange();
        if ( backups != null ) backups.stop();
        if ( updater != null ) updater.stop();
        // A failure in SuperMobs cleanup is logged and does not stop the Sylazo data from being
        // saved.
        try { superMobs.onDisable(); } catch (Exception e) { getLogger().log(Level.SEVERE, "Sylazo shutdown cleanup failed", e); }
        saveSylazo();

        // Clearing the static instance keeps the disabled plugin from being reached through it.
        instance = null;
    }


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
                    if (!(sender instanceof Player self && self.getUniqueId().equals(found)))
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
    private void collectVehiclePassengers(Entity vehicle, Set<UUID> out) {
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

    public void releaseHeldEntity(UUID uuid) {
        Entity held = heldEntities.remove(uuid);
        // Only the fall-distance reset is applied here; unlike dropHeldEntity, no downward
        // velocity is forced for riders.
        if (held != null) held.setFallDistance(-10f);
    }

    public boolean isRecentPluginDrop(UUID uuid) { return recentPluginDrop.contains(uuid); }

    /** Whether this sylazo's inventory screen is currently open. */
    public boolean isInventoryScreenOpen(UUID uuid) { return inventoryScreenOpen.contains(uuid); }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerQuitEvent(PlayerQuitEvent e) {
        UUID quitId = e.getPlayer().getUniqueId();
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
            releaseHeldEntity(quitter.getUniqueId());
            // Dismount all riders; player riders get their ride state resynced a tick later.
            for (Entity rider : new ArrayList<>(quitter.getPassengers())) {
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



	// Best-effort client resync: mount the passenger on a disposable invisible
	// marker armor stand and dismount them two ticks later, forcing the client to
	// refresh its riding state. It schedules its own cleanup.
	public void resyncRideState(Player passenger) {
		if (!passenger.isOnline()) return;
		if (passenger.getVehicle() != null) passenger.leaveVehicle();
		// The stand is non-persistent, so it is not saved with the chunk if cleanup never runs.
		// The scheduled task below removes it after two ticks.
		org.bukkit.entity.ArmorStand anchor = passenger.getWorld().spawn(passenger.getLocation(), org.bukkit.entity.ArmorStand.class, stand -> {
			stand.setInvisible(true);
			stand.setMarker(true);
			stand.setGravity(false);
			stand.setInvulnerable(true);
			stand.setSilent(true);
			stand.setPersistent(false);
		});
		anchor.addPassenger(passenger);
		Bukkit.getScheduler().runTaskLater(this, () -> {
			anchor.removePassenger(passenger);
			anchor.remove();
		}, 2L);
	}

	// Should this sylazo be auto-removed because they have no grade?
	// Controlled by the remove_unlisted_sylazo_on_disconnect setting (on by default).
	private boolean shouldExpireUnlisted(Player player) {
		return isSylazo(player)
				&& !hasGrade(player)
				&& getConfig().getBoolean("remove_unlisted_sylazo_on_disconnect", true);
	}

	private void expireUnlistedSylazo(Player player) {
		UUID uuid = player.getUniqueId();
		superMobs.undisguise(player, false, true, false);
		superMobs.setMobMode(player, false);
		removeSylazo(player);
		GameMode restoredGM = preSylazoGameModes.remove(uuid);
		ItemStack[] savedInv = savedInventories.remove(uuid);
		if (savedInv != null) player.getInventory().setContents(savedInv);
		// Falls back to survival when no earlier game mode was recorded.
		player.setGameMode(restoredGM != null ? restoredGM : GameMode.SURVIVAL);
		player.playerListName(null);
		refreshCommandAccess(player);
		applyNightVision(player);
		applyCollisionRule(player);
		superMobs.invisStatus(player, false);
		refreshGlow();
		queueNotification(uuid, "cmd.remove.expired_on_disconnect");
		saveSylazo();
	}

	/**
	 * Sets up a joining player: expires an unlisted sylazo, restores sylazo
	 * state and hotbar for a sylazo, or restores the saved game mode and
	 * inventory of a former sylazo, then refreshes visibility.
	 */
	@EventHandler(ignoreCancelled = true)
    public void onPlayerJoinEvent(PlayerJoinEvent event) {

        Player joined = event.getPlayer();

        // Expiry runs before anything else on join, so the sylazo branch below sees the player's
        // post-expiry state.
        if (shouldExpireUnlisted(joined)) expireUnlistedSylazo(joined);
        applyCollisionRule(joined);
        if (applyConfigControl(joined.getUniqueId(), joined.getName(), true)) saveSylazo();
        deliverPendingNotifications(joined);
        // After a short delay, show the most significant intro not yet seen:
        // super before whitelist, then the main intro.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!joined.isOnline()) return;
            Set<String> seen = infoSeen.computeIfAbsent(joined.getUniqueId(), k -> new HashSet<>());
            // At most one of super or whitelist is shown, with super taking priority. The main
            // intro can be shown in addition to either.
            if (superSylazoWhitelist.containsKey(joined.getUniqueId()) && !seen.contains("super")) maybeShowInfo(joined, "super");
            else if (sylazoWhitelist.containsKey(joined.getUniqueId()) && !seen.contains("whitelist")) maybeShowInfo(joined, "whitelist");
            if (isSylazo(joined) && !seen.contains("main")) maybeShowInfo(joined, "main");
        }, 40L);

        if(isSylazo(joined)) {

            event.joinMessage(null);
            SylazoConfig joinedMsgCfg = getPlayerConfig(joined.getUniqueId());
            Component realJoin = Component.translatable("multiplayer.player.joined", joined.displayName()).color(NamedTextColor.YELLOW);
            for (Player observer : Bukkit.getOnlinePlayers()) {
                if (observer.equals(joined)) continue;
                boolean recipIsSylazo = isSylazo(observer);
                // Each observer gets the real join message unless the joiner hides presence from
                // that observer's class. The vanilla broadcast was cleared above, so hidden joins
                // produce no message at all.
                boolean fakeMsg = recipIsSylazo ? joinedMsgCfg.isSylazoHidePresence() : joinedMsgCfg.isPlayersHidePresence();
                if (!fakeMsg) observer.sendMessage(realJoin);
            }
            joined.removePotionEffect(PotionEffectType.INVISIBILITY);
            joined.setGameMode(GameMode.CREATIVE);
            updateTabPrefix(joined);
            refreshCommandAccess(joined);
            applyNightVision(joined);

            // Scan inventory for plugin items
            boolean hasPluginItem = false;
            boolean hasOrphanUndisguiser = false;
            for (ItemStack invItem : joined.getInventory().getContents()) {
                if (ItemUtils.isPluginItem(invItem)) {
                    hasPluginItem = true;
                    // An undisguiser alone counts as leftover. It forces the hotbar to be given
                    // even though a plugin item is present.
                    if ("undisguiser".equals(ItemUtils.getItemId(invItem))) {
                        hasOrphanUndisguiser = true;
                        break;
                    }
                }
            }

            // Give the hotbar if the player carries no plugin item or a leftover undisguiser
            if (!hasPluginItem || hasOrphanUndisguiser) {
                if (superMobs.isMobMode(joined)) {
                    superMobs.giveHotbar(joined);
                } else {
                    giveHotbar(joined);
                }
            }

            showModeBar(joined);

            // Apply the joined sylazo's visibility to every online player, and
            // every other online sylazo's visibility to the joined player.
            Bukkit.getScheduler().runTask(this, () -> {
                applyEntityVisibility(joined, Bukkit.getOnlinePlayers());
                applyTabVisibility(joined, Bukkit.getOnlinePlayers());
                for (UUID uuid : dominuses) {
                    if (uuid.equals(joined.getUniqueId())) continue;
                    Player ctrl = Bukkit.getPlayer(uuid);
                    if (ctrl == null) continue;
                    applyEntityVisibility(ctrl, Collections.singleton(joined));
                    applyTabVisibility(ctrl, Collections.singleton(joined));
                }
            });

        } else {
            // Non-sylazo arrival - restore any saved game mode and inventory.
            GameMode restoredGM = preSylazoGameModes.remove(joined.getUniqueId());
            ItemStack[] savedInv = savedInventories.remove(joined.getUniqueId());
            if (savedInv != null) joined.getInventory().setContents(savedInv);
            if (restoredGM != null) joined.setGameMode(restoredGM);
            // Saved only when something was actually restored, so the persisted maps stay in step.
            if (savedInv != null || restoredGM != null) saveSylazo();

            // Strip any plugin items left in their inventory.
            ItemStack[] contents = joined.getInventory().getContents();
            boolean changed = false;
            for (int i = 0; i < contents.length; i++) {
                if (ItemUtils.isPluginItem(contents[i])) {
                    // A non-sylazo may never keep plugin items. The stripped array is written
                    // back only if something changed.
                    contents[i] = null;
                    changed = true;
                }
            }
            if (changed) joined.getInventory().setContents(contents);

            updateTabPrefix(joined);
            refreshCommandAccess(joined);

            // Push the new player through the per-(controller, observer) visibility
            // model in case any currently-online sylazo should have this player hidden.
            Bukkit.getScheduler().runTask(this, () -> {
                for (UUID uuid : dominuses) {
                    Player ctrl = Bukkit.getPlayer(uuid);
                    if (ctrl == null) continue;
                    applyEntityVisibility(ctrl, Collections.singleton(joined));
                    applyTabVisibility(ctrl, Collections.singleton(joined));
                }
            });

        }

    }

	@EventHandler
	public void onPlayerInteractEntityEvent(PlayerInteractEntityEvent event) {

		// Only the main-hand event is handled, so a single click is never processed twice.
		if (event.getHand() != EquipmentSlot.HAND) return;
		Player player = event.getPlayer();
		if (!isSylazo(player)) return;

		// The held slot is read directly rather than from the event, because entity events carry
		// no item.
		ItemStack mainHand = player.getInventory().getItem(player.getInventory().getHeldItemSlot());

		// Plugin items never perform vanilla entity interactions.
		if (ItemUtils.isPluginItem(mainHand)) event.setCancelled(true);

		// A right click on an entity can raise both a PlayerInteractAtEntityEvent and a plain
		// PlayerInteractEntityEvent. The At variant always reaches the holder logic, while the
		// plain variant is dropped once the same tick has already been handled.
		boolean isAt = event instanceof PlayerInteractAtEntityEvent;
		boolean holderItem = ItemUtils.isSimilar(mainHand, Items.getEntityHolder());

		if (!isAt) {
			// Non-holder plugin items get a synthetic RIGHT_CLICK_AIR event, so right-clicking an
			// entity behaves like right-clicking air. The item is passed as the event item, which
			// lets onPlayerInteractEvent match it.
			if (ItemUtils.isPluginItem(mainHand) && !holderItem) {
				// Other plugin items: fire their right-click-air action instead.
				PlayerInteractEvent synthetic = new PlayerInteractEvent(
						player, Action.RIGHT_CLICK_AIR, mainHand, null, BlockFace.SELF, EquipmentSlot.HAND);
				Bukkit.getPluginManager().callEvent(synthetic);
				return;
			}
			// Ignore the paired event of an interaction already handled this tick.
			if (entityInteractHandled.contains(player.getUniqueId())) return;
		}

		if (holderItem) {
			// Arm cross-event suppression, cleared on the next tick.
			UUID uuid = player.getUniqueId();
			entityInteractHandled.add(uuid);
			// Removed one tick later, so only events of the same click are suppressed. The next
			// click on a later tick is handled normally.
			Bukkit.getScheduler().runTask(this, () -> entityInteractHandled.remove(uuid));

			if (heldEntities.containsKey(player.getUniqueId())) {
				// Holding something - release it
				dropHeldEntity(heldEntities.remove(player.getUniqueId()));
			} else {
				Entity target = event.getRightClicked();
				// Non-holding: grab only non-sylazo targets.
				if (!(target instanceof Player tp) || !isSylazo(tp)) grabEntity(player, target);
			}
		}

	}

	/**
	 * Throws the held entity in the player's look direction.
	 * Returns false if nothing was held.
	 **/
	private boolean throwHeldEntity(Player player) {
		Entity held = heldEntities.remove(player.getUniqueId());
		if (held == null) return false;
		// A negative fall distance keeps the thrown entity from taking fall damage on the first
		// part of the drop.
		held.setFallDistance(-10f);
		// For example, facing level gives a horizontal speed of 3 blocks per tick plus a 0.3
		// upward lift.
		held.setVelocity(player.getEyeLocation().getDirection().normalize().multiply(3.0).add(new Vector(0, 0.3, 0)));
		return true;
	}

	/**
	 * Starts holding the entity, unless it is a backing merchant or is already held.
	 */
	private void grabEntity(Player player, Entity entity) {
		if (superMobs.isBackingMerchant(entity)) return;

		// Someone is already holding this entity.
		if (heldEntities.containsValue(entity)) return;

		// Dismount the entity before holding it.
		if (entity.isInsideVehicle()) {
			entity.leaveVehicle();
		}
		heldEntities.put(player.getUniqueId(), entity);
	}

	/**
	 * Perform special interactions based on the item that the sylazo is holding.
	 **/
	@EventHandler
	public void onPlayerInteractEvent(PlayerInteractEvent event) {

		Player player = event.getPlayer();
		if (!isSylazo(player)) return;

		// While the paired left-click event is armed by a recent drop, cancel it
		// so the drop itself does not "use" the dropped item.
		if (recentPluginDrop.contains(player.getUniqueId())) {
			Action act = event.getAction();
			if (act == Action.LEFT_CLICK_AIR || act == Action.LEFT_CLICK_BLOCK) {
				event.setCancelled(true);
				return;
			}
		}

		// Left clicks while an inventory screen is open do nothing.
		if (inventoryScreenOpen.contains(player.getUniqueId())) {
			Action act = event.getAction();
			if (act == Action.LEFT_CLICK_AIR || act == Action.LEFT_CLICK_BLOCK) {
				event.setCancelled(true);
				return;
			}
		}

		// Only handle the main hand.
		if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) return;

		// Spawner: spawns a mob of its type nearby, unless the player is using a
		// spawn egg, in which case vanilla handles it.
		if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null && event.getClickedBlock().getType() == Material.SPAWNER) {
			if (event.getItem() == null || !event.getItem().getType().name().endsWith("_SPAWN_EGG")) {
				CreatureSpawner spawner = (CreatureSpawner) event.getClickedBlock().getState();
				EntityType spawnedType = spawner.getSpawnedType();
				// A spawner with no type returns before cancelling, so vanilla handling of the
				// click proceeds.
				if (spawnedType == null) return;
				event.setCancelled(true);

				// Random search place to spawn a mob - up to 250 tries for open air above solid ground
				for (int i = 0; i < 250; i++) {
					// Each offset is a magnitude from nextInt, with the sign picked by a coin
					// flip. This gives -4..4 on X and Z and -1..1 on Y, with zero twice as likely
					// as any other value.
					Location add = spawner.getLocation().clone().add(random.nextBoolean() ? random.nextInt(5) : -random.nextInt(5), random.nextBoolean() ? random.nextInt(2) : -random.nextInt(2), random.nextBoolean() ? random.nextInt(5) : -random.nextInt(5));
					// The spot needs a non-solid block resting on a solid one. The 0.5 offset
					// below centres the mob on that block. If all 250 tries fail, nothing spawns,
					// but the click stays cancelled.
					if (!add.getBlock().getType().isSolid() && add.clone().add(0, -1, 0).getBlock().getType().isSolid()) {
						add.getWorld().spawnEntity(add.add(0.5, 0, 0.5), spawnedType);
						break;
					}
				}
			}
			return;
		}

		ItemStack item = event.getItem();
		if (item == null || item.getType().isAir()) {
			// Falls back to the held slot when the event carries no item. This happens with some
			// left clicks and with the synthetic event sent from entity interaction.
			item = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
		}
		if (item == null || item.getType().isAir()) return;

		if (ItemUtils.isSimilar(item, Items.getTimeItem())) {

			// Perform double action - left and right click
			if (player.getWorld().getEnvironment() != World.Environment.NORMAL) return;
			if (event.getAction() == Action.PHYSICAL) return;

			// Any click while a time change is running stops it, regardless of direction.
			if (timeTask != null) {
				stopTimeChange();
				player.sendMessage(Lang.get(player, "cmd.time.stopped"));
			} else {
				boolean forward = event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR;
				player.sendMessage(Lang.get(player, "cmd.time.enabled", Lang.get(player, forward ? "cmd.time.forward" : "cmd.time.backwards")));
				moveTime(player.getWorld(), forward);
				event.setCancelled(true);
			}

		} else if(ItemUtils.isSimilar(item, Items.getSnow())) {

			event.setCancelled(true);
			Action action = event.getAction();
			World world = player.getWorld();

			// Perform double action - left and right click
			if (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR) {
				UUID uuid = player.getUniqueId();
				snowBigActive.add(uuid);
				Bukkit.getScheduler().runTaskLater(this, () -> snowBigActive.remove(uuid), 2L);

				Block target = player.getTargetBlockExact(50, FluidCollisionMode.ALWAYS);
				Location center = target != null ? target.getLocation() : player.getLocation();

				// The ranges -5..4 cover a 10x10 column area, offset by one toward negative X and
				// Z around the target.
				for (int x = -5; x < 5; x++) {
					for(int z = -5; z < 5; z++) {
						int wx = center.getBlockX() + x, wz = center.getBlockZ() + z;
						int highY = world.getHighestBlockYAt(wx, wz);
						Block top = world.getBlockAt(wx, highY, wz);
						if (!top.getType().isSolid()) continue;
						Block above = top.getRelative(BlockFace.UP);
						// Snow is placed only on air above the highest solid block. Columns whose
						// top is liquid or another non-solid block are skipped.
						if (above.getType() == Material.AIR) above.setType(Material.SNOW);
					}
				}
			} else if(action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR) {
				UUID uuid = player.getUniqueId();
				Bukkit.getScheduler().runTaskLater(this, () -> {
					// Same pairing as the drainer: a right click marks snowBigActive for two
					// ticks, and the snowfall is deferred one tick so it can see that mark and
					// give way to the big snow.
					if (snowBigActive.contains(uuid)) return;
					snowfall(player, world);
				}, 1L);
			}

		} else if (ItemUtils.isSimilar(item, Items.getEntityHolder())) {
		// Entity holder - left click throws, right click grabs or releases

			event.setCancelled(true);
			// Left click throws only when something is held; with nothing held the click falls
			// through to the right-click check, which it does not match, so an empty-handed left
			// click does nothing.
			if ((event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) && throwHeldEntity(player)) return;

			if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) {
				if (heldEntities.containsKey(player.getUniqueId())) {
					// Held something - release it (right-click releases)
					dropHeldEntity(heldEntities.remove(player.getUniqueId()));
				} else {
					Entity lookingAt = getLookingAt(player);
					if (lookingAt != null) grabEntity(player, lookingAt);
				}
			}

		} else if(ItemUtils.isSimilar(item, Items.getDrainer())) {

			// Perform dual action - left and right click
			event.setCancelled(true);
			boolean bigDrain = event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR;

			if (bigDrain) {
				UUID uuid = player.getUniqueId();
				Bukkit.getScheduler().runTaskLater(this, () -> {
					// A right click sets drainSmallActive for two ticks, and this check runs one
					// tick after the left click. A left click paired with a right click on the
					// same press is skipped, so only the small drain of 5 runs.
					if (drainSmallActive.contains(uuid)) return; // small-drain path handled the click; skip
					drain(player, 20);
				}, 1L);
			} else {
				drainSmallActive.add(player.getUniqueId());
				Bukkit.getScheduler().runTaskLater(this, () -> drainSmallActive.remove(player.getUniqueId()), 2L);
				drain(player, 5);
			}

		} else if(ItemUtils.isSimilar(item, Items.getBlockGravity())) {

			event.setCancelled(true);
			Block targetBlock = player.getTargetBlockExact(50, FluidCollisionMode.ALWAYS);
			if(targetBlock == null) return;

			// The circle is centred 14 blocks below the target, with the two numeric arguments
			// passed as-is to generateCircle. Sorting by ascending Y converts lower blocks first,
			// so a block is tested for unsupported-ness after anything beneath it has already
			// become a falling block.
			for(Location location : generateCircle(targetBlock.getLocation().clone().add(0, -14, 0), 7, 29, false, false).stream().sorted(Comparator.comparingInt(Location::getBlockY)).toList()) {
				Block block = location.getBlock();
				// Only solid, non-bedrock blocks with nothing solid directly below are converted.
				// Supported blocks and bedrock stay in place.
				if (!block.getType().isSolid() || block.getType() == Material.BEDROCK || block.getRelative(BlockFace.DOWN).getType().isSolid()) continue;

				Location newLocation = block.getLocation().clone().add(0.5, 0, 0.5);
				BlockData blockData = block.getBlockData();
				block.setType(Material.AIR);
				block.getWorld().spawnFallingBlock(newLocation, blockData);
			}

		} else if(ItemUtils.isSimilar(item, Items.getLightningRod())) {

			event.setCancelled(true);
			if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) {
				Block targetBlock = player.getTargetBlockExact(50, FluidCollisionMode.ALWAYS);
				if(targetBlock != null) player.getWorld().strikeLightning(targetBlock.getRelative(BlockFace.UP).getLocation());
			} else if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) {
				player.getWorld().setStorm(!player.getWorld().hasStorm());
				player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(Lang.get(player, player.getWorld().hasStorm() ? "cmd.rain.activated" : "cmd.rain.deactivated")));
			}

		} else if(ItemUtils.isSimilar(item, Items.getTsunamiWater())) {
			event.setCancelled(true);
			createTsunami(player, Material.WATER, event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR);
		} else if(ItemUtils.isSimilar(item, Items.getTsunamiLava())) {
			event.setCancelled(true);
			createTsunami(player, Material.LAVA, event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR);
		} else if (ItemUtils.isSimilar(item, Items.getWorldSwitcher())) {
			event.setCancelled(true);
			if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) {
				switchMode(player, false);
			}
		} else if (ItemUtils.isSimilar(item, Items.getMobSwitcher())) {
			event.setCancelled(true);
			if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) {
				switchMode(player, true);
			}
		}

	}

	/** Keep sylazo advancements out of chat and revoke every awarded criterion,
	     so the advancement is not kept. */
	@EventHandler
	public void onPlayerAdvancementDoneEvent(PlayerAdvancementDoneEvent event) {
		if (!isSylazo(event.getPlayer())) return;
		event.message(null);
		org.bukkit.advancement.AdvancementProgress progress = event.getPlayer().getAdvancementProgress(event.getAdvancement());
		// The awarded criteria are copied first, because revoking them while iterating the live
		// collection would change it underneath the loop.
		for (String criterion : new HashSet<>(progress.getAwardedCriteria())) {
			progress.revokeCriteria(criterion);
		}
	 }

	/**
	 * Outside of /sylazo, refuses any command naming an online sylazo whose
	 * presence is hidden from the sender, answering as if the player were not found.
	 */
	@EventHandler(ignoreCancelled = true)
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
		Player sender = event.getPlayer();
		// Splitting on runs of spaces keeps empty tokens from appearing between doubled spaces. A
		// command with no arguments has nothing to check.
		String[] tokens = event.getMessage().split(" +");
		if (tokens.length < 2) return;

		String root = tokens[0].toLowerCase();

		// Both /sylazo and namespaced forms like plugin:sylazo are exempt, so commands of this
		// plugin may still name hidden dominuses.
		if (!root.equals("/sylazo") && !root.endsWith(":sylazo")) {
			boolean senderIsSylazo = isSylazo(sender);
			for (UUID uuid : dominuses) {
				Player ctrl = Bukkit.getPlayer(uuid);
				if (ctrl == null || ctrl.equals(sender)) continue;
				SylazoConfig cfg = getPlayerConfig(uuid);
				// Which hide setting applies depends on whether the sender is a sylazo. Names are
				// compared case-insensitively against every argument.
				boolean hidden = senderIsSylazo ? cfg.isSylazoHidePresence() : cfg.isPlayersHidePresence();
				if (!hidden) continue;
				for (int i = 1; i < tokens.length; i++) {
					if (tokens[i].equalsIgnoreCase(ctrl.getName())) {
						event.setCancelled(true);
						sender.sendMessage(Component.translatable("argument.entity.notfound.player").color(NamedTextColor.RED));
						return;
					}
				}
			}
			return;
		}
	}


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
    public void onPlayerDropItemEvent(PlayerDropItemEvent event) {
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
    // Config file verification
    // -------------------------------------------------------------------------

    /**
     * Keys ending in "_duration_hours" accept 0 and up. The others accept 1 and up.
     */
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


    // Reconcile tab add/remove for every online recipient of `controller`.
    private void reconcileTabFully(Player controller) {
        // Skipped when the plugin is disabled, for example when a delayed task fires after
        // shutdown.
        if (!isEnabled()) return;
        SylazoConfig cfg = getPlayerConfig(controller.getUniqueId());
        List<Player> toAdd = new ArrayList<>();
        List<Player> toRemove = new ArrayList<>();
        for (Player recipient : Bukkit.getOnlinePlayers()) {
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
            ProtocolManager pm = ProtocolLibrary.getProtocolManager();
            PacketContainer packet =
                pm.createPacket(PacketType.Play.Server.PLAYER_INFO_REMOVE);
            // One packet, built once and reused for every recipient. It lists only the
            // controller's UUID.
            packet.getModifier().write(0, Collections.singletonList(controller.getUniqueId()));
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

    public boolean saveSylazo() {
        try {
            getDataFolder().mkdirs();
            YamlConfiguration yaml = new YamlConfiguration();
            Set<UUID> mobModes = superMobs != null
                    ? superMobs.getMobModeDominuses() : Collections.emptySet();
            // The union of every per-player store, with current dominuses first. A player with any
            // stored state gets a section, even if no longer a sylazo; one with none is dropped
            // from the file on this save.
            java.util.LinkedHashSet<UUID> uuids = new java.util.LinkedHashSet<>(dominuses);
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
                List<String> notifs = pendingNotifications.get(uuid);
                if (notifs != null && !notifs.isEmpty()) yaml.set(base + "pending_notifications", notifs);
                Set<String> seenTopics = infoSeen.get(uuid);
                if (seenTopics != null && !seenTopics.isEmpty())
                    yaml.set(base + "info_seen", new ArrayList<>(seenTopics));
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
            // The whole file is rewritten from memory on each save. Any failure is logged and
            // returns false, leaving the previous file as it was, or partially written if the save
            // itself failed.
            yaml.save(new File(getDataFolder(), "players.yml"));
            return true;
        } catch (Exception e) {
            getLogger().warning("Could not save players.yml: " + e.getMessage());
            return false;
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
                UUID uuid;
                try { uuid = UUID.fromString(key); }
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
                List<String> notifs = ps.getStringList("pending_notifications");
                if (!notifs.isEmpty())
                    pendingNotifications.computeIfAbsent(uuid, k -> new ArrayList<>()).addAll(0, notifs);
                List<String> seenTopics = ps.getStringList("info_seen");
                if (!seenTopics.isEmpty())
                    infoSeen.computeIfAbsent(uuid, k -> new HashSet<>()).addAll(seenTopics);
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
        if (language != null && Lang.AVAILABLE.contains(language)) cfg.language = language;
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
        // loses both copies. A failed save keeps them for the next start.
        if (!saveSylazo()) return;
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
                        UUID prefUuid = UUID.fromString(prefParts[0]);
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
                UUID uuid = UUID.fromString(parts[0]);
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
                UUID uuid;
                try { uuid = UUID.fromString(key); }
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
        for (UUID uuid : dominuses) {
            // Only online dominuses count, so glow turns off once the last glow-wanting sylazo
            // disconnects.
            if (Bukkit.getPlayer(uuid) != null && getPlayerConfig(uuid).isToggleGlow()) return true;
        }
        return false;
    }

    /**
     * Recomputes the glow: every online non-sylazo glows while any online
     * sylazo wants it, otherwise all non-sylazo lose their glow.
     */
    private void refreshGlow() {
        // Clear the glow of every non-sylazo first.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Dominuses are never touched here, so their own glow state is left as it is.
            if (!isSylazo(p)) p.setGlowing(false);
        }
        // Re-evaluate on the next tick.
        Bukkit.getScheduler().runTask(this, () -> {
            boolean glowOn = anyOnlineSylazoWantsGlow();
            for (var p : Bukkit.getOnlinePlayers()) {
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
            boolean sP = cfg.visibilitySylazo == SylazoConfig.MasterState.PERSONALIZE;
            lines.add(subLine(sender, "invisible", cfg.isSylazoInvisible(), sP, cfg.sylazoInvisible, "/sylazo config sylazo invisible "));
            lines.add(subLine(sender, "hide_presence", cfg.isSylazoHidePresence(), sP, cfg.sylazoHidePresence, "/sylazo config sylazo hide_presence "));
            lines.add(subLine(sender, "mute_sounds", cfg.isSylazoMuteSounds(), sP, cfg.sylazoMuteSounds, "/sylazo config sylazo mute_sounds "));
            lines.add(subLine(sender, "hide_particles", cfg.isSylazoHideParticles(), sP, cfg.sylazoHideParticles, "/sylazo config sylazo hide_particles "));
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
                    ? Component.translatable("multiplayer.player.left",   player.displayName()).color(NamedTextColor.YELLOW)
                    : Component.translatable("multiplayer.player.joined", player.displayName()).color(NamedTextColor.YELLOW);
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
                if (lineWidth + wordWidth > CHAT_PIXEL_WIDTH) {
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
                if (wordWidth > CHAT_PIXEL_WIDTH) {
                    lines++;
                    lineWidth = 0;
                    wordWidth = charPixelWidth(c);
                }
            }
        }
        // The last word has no trailing space, so it gets its own final fit check.
        if (lineWidth + wordWidth > CHAT_PIXEL_WIDTH) {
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


    // sub-commands whose info sheet the sender may view; the console sees all of its commands
    private List<String> infoCommandsFor(CommandSender sender) {
        if (isConsole(sender)) {
            return List.of("add", "remove", "whitelist", "config", "control", "data",
                    "backup", "update", "patchnote", "info", "reset", "reload");
        }
        List<String> out = new ArrayList<>();
        if (sender instanceof Player player) {
            boolean superD = isSuperSylazoPlayer(player);
            boolean graded = hasGrade(player);
            boolean canCfg = canManageSelf(player);
            if (graded) out.add("add");
            out.add("remove");
            if (canCfg) {
                out.add("config");
                out.add("hotbar");
                out.add("switch");
                out.add("switch_mob");
                out.add("palette");
                out.add("info");
            }
            if (superD) {
                out.add("control");
                out.add("data");
            }
            if (graded) out.add("whitelist");
            return out;
        }
        return out; // non-player viewers other than the console get nothing
    }

    private boolean handleInfoCommand(CommandSender sender, String[] args) {
        List<String> available = infoCommandsFor(sender);
        if (available.isEmpty()) { sender.sendMessage(Lang.get(sender, "cmd.no_permission")); return false; }
        // The console types commands without a leading slash, so hints shown to it drop it.
        String slash = isConsole(sender) ? "" : "/";
        // "info command" alone lists the sheets this sender may view; "info command <name>" shows
        // one sheet; any other length is invalid.
        if (args.length == 2) {
            List<String> lines = new ArrayList<>();
            lines.add(Lang.get(sender, "info.command.list_header"));
            for (String command : available) {
                lines.add(Lang.get(sender, "info.command.list_line", slash + "sylazo info command " + command));
            }
            sendChatBlock(sender, lines);
            return true;
        }
        if (args.length != 3) { sendInvalid(sender); return false; }
        // Names are matched in lower case, so the lists above must hold lower-case names only.
        String name = args[2].toLowerCase();
        if (!available.contains(name)) {
            // a known command hidden from this sender -> permission; unknown -> invalid
            if (name.equals("hotbar") || name.equals("switch") || name.equals("switch_mob")
                    || name.equals("palette")
                    || infoCommandsFor(Bukkit.getConsoleSender()).contains(name)) {
                sender.sendMessage(Lang.get(sender, "cmd.no_permission"));
            } else {
                sendInvalid(sender);
            }
            return false;
        }
        showCommandInfo(sender, name);
        return true;
    }

    private void showCommandInfo(CommandSender viewer, String name) {
        List<String> lines = new ArrayList<>();
        String base = "info.command." + name + ".";
        lines.add(Lang.get(viewer, base + "header"));
        String prefix = "line";
        // console-only variant of a command info sheet, only if it exists in the language file
        if (isConsole(viewer)
                && !Lang.get(viewer, base + "console_line1").equals(base + "console_line1")) {
            prefix = "console_line";
        }
        for (int i = 1; i <= 30; i++) {
            String key = base + prefix + i;
            String line = Lang.get(viewer, key);
            // Lang.get hands back the key itself when no text exists, so a key equal to its result
            // marks the end of the sheet; at most 30 lines are read even if more exist.
            if (line.equals(key)) break;   // stops at the sheet's first missing line
            lines.add(line);
        }
        lines.add(Lang.get(viewer, "info.replay_hint",
                (isConsole(viewer) ? "" : "/") + "sylazo info command " + name));
        sendChatBlock(viewer, lines);
    }

    // a topic is always shown the first time; later only if the player replays info messages
    private void maybeShowInfo(Player player, String topic) {
        Set<String> seen = infoSeen.computeIfAbsent(player.getUniqueId(), id -> new HashSet<>());
        boolean first = !seen.contains(topic);
        // Repeated views are skipped unless the player turned on replaying info messages.
        if (!first && !getPlayerConfig(player.getUniqueId()).isReplayInfoMessages()) return;
        showInfo(player, topic, first);
        if (first) {
            seen.add(topic);
            // Saved only on a topic's first view, since that is the only time the seen set
            // changes.
            saveSylazo();
        }
    }

    // ever-Sylazo players without a chosen language keep the old default language
    private void pinDefaultLanguageForEverSylazo(String oldDefault) {
        boolean changed = false;
        for (UUID uuid : everSylazo) {
            SylazoConfig config = getPlayerConfig(uuid);
            if (config.language == null) {
                config.language = oldDefault;
                changed = true;
            }
        }
        // Saved once after the loop, and only when some language was actually pinned.
        if (changed) saveSylazo();
    }


    private void reloadLanguages() {
        // If no default_player_language is set, the older "language" setting is used, then "en".
        Lang.load(this, getConfig().getString("console_language", "en"),
                getConfig().getString("default_player_language", getConfig().getString("language", "en")));
    }

    // ---- whitelists ----------------------------------------------------------

    private void loadWhitelists() {
        loadWhitelist("white-list_sylazo.txt", sylazoWhitelist);
        loadWhitelist("white-list_super-sylazo.txt", superSylazoWhitelist);
        // a player on both lists is dropped from the Super-Sylazo list and told so
        List<UUID> conflicts = new ArrayList<>();
        for (UUID uuid : superSylazoWhitelist.keySet()) {
            if (sylazoWhitelist.containsKey(uuid)) conflicts.add(uuid);
        }
        if (conflicts.isEmpty()) return;
        String consoleLang = Lang.getConsoleLanguage();
        for (UUID uuid : conflicts) {
            String name = superSylazoWhitelist.remove(uuid);
            getLogger().warning(Lang.getIn(consoleLang, "cmd.whitelist.conflict_console", name));
            getLogger().warning(Lang.getIn(consoleLang, "cmd.whitelist.conflict_switch_hint", name));
            notifyOrQueue(uuid, "cmd.whitelist.you_conflict");
            // online players are refreshed right away
            Player conflicted = Bukkit.getPlayer(uuid);
            if (conflicted != null) {
                updateTabPrefix(conflicted);
                refreshCommandAccess(conflicted);
            }
        }
        // Written back only when a conflict was removed, so the Super-Sylazo file on disk no
        // longer lists that player.
        saveWhitelists();
    }

    private void loadWhitelist(String fileName, Map<UUID, String> target) {
        File file = new File(getDataFolder(), fileName);
        // A missing file leaves the map as it is, so a first start begins with an empty list.
        if (!file.exists()) return;
        try {
            // Each line reads "uuid:name". The name is everything after the first colon, so it may
            // hold further colons; a later line with the same UUID overwrites an earlier one.
            for (String line : Files.readAllLines(file.toPath())) {
                line = line.trim();
                if (line.isEmpty()) continue;
                int sep = line.indexOf(':');
                // A line with no colon, or one starting with a colon, has no UUID and is skipped;
                // a malformed UUID is skipped by the catch below.
                if (sep <= 0) continue;
                try { target.put(UUID.fromString(line.substring(0, sep)), line.substring(sep + 1)); }
                catch (IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            getLogger().warning("Could not load " + fileName + ": " + e.getMessage());
        }
    }

    private void saveWhitelists() {
        saveWhitelist("white-list_sylazo.txt", sylazoWhitelist);
        saveWhitelist("white-list_super-sylazo.txt", superSylazoWhitelist);
    }

    private void saveWhitelist(String fileName, Map<UUID, String> source) {
        try {
            getDataFolder().mkdirs();
            List<String> lines = new ArrayList<>();
            for (Map.Entry<UUID, String> entry : source.entrySet()) {
                lines.add(entry.getKey() + ":" + entry.getValue());
            }
            // The whole file is rewritten, in the map's insertion order; the LinkedHashMap keeps
            // players in the order they were loaded or added.
            Files.write(new File(getDataFolder(), fileName).toPath(), lines);
        } catch (Exception e) {
            getLogger().warning("Could not save " + fileName + ": " + e.getMessage());
        }
    }

    // ---- items / abilities ---------------------------------------------------

    private void giveHotbar(Player player) {
        // hotbar items are named in the player's language
        String lang = Lang.languageOf(player);
        // Clearing wipes the whole inventory, not just the hotbar, before the nine tools are
        // placed in slots 0 to 8.
        player.getInventory().clear();
        player.getInventory().setItem(0, Items.getTimeItem(lang));
        player.getInventory().setItem(1, Items.getBlockGravity(lang));
        player.getInventory().setItem(2, Items.getLightningRod(lang));
        player.getInventory().setItem(3, Items.getDrainer(lang));
        player.getInventory().setItem(4, Items.getTsunamiWater(lang));
        player.getInventory().setItem(5, Items.getTsunamiLava(lang));
        player.getInventory().setItem(6, Items.getEntityHolder(lang));
        player.getInventory().setItem(7, Items.getSnow(lang));
        player.getInventory().setItem(8, Items.getMobSwitcher(lang));
    }

    private void switchMode(Player player, boolean toMob) {
        if (toMob) {
            superMobs.setMobMode(player, true);
            superMobs.giveHotbar(player);
        } else {
            // drop the mob disguise before going back
            if (DisguiseAPI.getDisguise(player) != null) superMobs.undisguise(player, false, true, false);
            superMobs.setMobMode(player, false);
            giveHotbar(player);
        }
        showModeBar(player);
    }

    private void createTsunami(Player player, Material fluid, boolean big) {
        Vector lookDir = player.getLocation().getDirection();
        // A zero look vector cannot be normalized, so the wave then heads toward +Z.
        if (lookDir.lengthSquared() < 0.001) lookDir = new Vector(0, 0, 1);
        lookDir.normalize();

        // This is the horizontal perpendicular to the look direction. For look (0,0,1) it is
        // (-1,0,0), and up = right x look = (0,1,0).
        Vector right = new Vector(-lookDir.getZ(), 0, lookDir.getX());
        // Looking straight up or down gives a zero horizontal component, so a fixed sideways axis
        // is used instead.
        if (right.lengthSquared() < 0.001) right = new Vector(1, 0, 0);
        right.normalize();
        Vector up = right.clone().crossProduct(lookDir).normalize();

        Location center = player.getLocation();
        // A big wave is at most 19 by 12 = 228 source blocks aimed 60 blocks ahead; a small one is
        // at most 5 by 4 = 20 blocks aimed 30 ahead.
        int halfWidth = big ? 9 : 2;
        int height = big ? 12 : 4;
        int distance = big ? 60 : 30;
        Location target = center.clone().add(lookDir.clone().multiply(distance));
        Vector targetVec = target.toVector();

        List<Block> sourceBlocks = new ArrayList<>();
        // Only the blocks the wave itself filled are cleared again; fluid already there stays.
        Set<Block> placed = new HashSet<>();
        for (int w = -halfWidth; w <= halfWidth; w++) {
            for (int h = 0; h < height; h++) {
                Block b = center.clone().add(right.clone().multiply(w)).add(up.clone().multiply(h)).getBlock();
                // Solid blocks are never replaced, so walls inside the wave's face leave gaps in
                // it.
                if (!b.getType().isSolid()) {
                    if (b.getType() != fluid) placed.add(b);
                    b.setType(fluid);
                    sourceBlocks.add(b);
                }
            }
        }

        // Lava moves one block every 3 ticks and water one block every tick.
        long delay = fluid == Material.LAVA ? 3L : 1L;
        for (Block srcBlock : sourceBlocks) {
            Vector blockVec = srcBlock.getLocation().toVector();
            Vector direction = targetVec.clone().subtract(blockVec).normalize();
            int dist = (int) Math.ceil(blockVec.distance(targetVec));

            BlockIterator iterator = new BlockIterator(player.getWorld(), blockVec, direction, 0, dist);
            if (!iterator.hasNext()) {
                // With nothing to walk along, the source block is cleared at once so no stray
                // fluid is left behind.
                if (srcBlock.getType() == fluid && placed.remove(srcBlock)) srcBlock.setType(Material.AIR);
                continue;
            }

            // This is a one-element array so the repeating task can move its current block
            // forward; a plain local could not be reassigned inside the lambda.
            Block[] next = {iterator.next()};
            if (!next[0].getType().isSolid() && next[0].getType() != fluid && placed.add(next[0])) next[0].setType(fluid);

            // Each source block gets its own repeating task. Every tick it clears the previous
            // block only if the wave filled it and it still holds this fluid, then steps on, and
            // the task cancels itself once the path ends.
            Bukkit.getScheduler().runTaskTimer(this, task -> {
                if (next[0].getType() == fluid && placed.remove(next[0])) next[0].setType(Material.AIR);
                if (iterator.hasNext()) {
                    next[0] = iterator.next();
                    if (!next[0].getType().isSolid() && next[0].getType() != fluid && placed.add(next[0])) next[0].setType(fluid);
                    // Only entities whose block is exactly the wave's current block are pushed;
                    // each step adds 0.6 along the path to their velocity.
                    for (Entity entity : next[0].getChunk().getEntities()) {
                        // push living entities standing in the wave's block; players only in survival
                        if (entity instanceof LivingEntity
                                && (!(entity instanceof Player pushed) || pushed.getGameMode() == GameMode.SURVIVAL)
                                && entity.getLocation().getBlock().equals(next[0])) {
                            entity.setVelocity(entity.getVelocity().add(direction.clone().multiply(0.6)));
                        }
                    }
                } else {
                    task.cancel();
                }
            }, delay, delay);
        }
    }

    // block locations of a filled or hollow cylinder, or of a sphere
    private List<Location> generateCircle(Location centre, int radius, int height, boolean hollow, boolean sphere) {
        List<Location> blocks = new ArrayList<>();
        int cx = centre.getBlockX(), cy = centre.getBlockY(), cz = centre.getBlockZ();
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                // A cylinder spans height layers upward from the centre's Y; a sphere ignores
                // height and uses the radius vertically.
                for (int y = sphere ? (cy - radius) : cy; y < (sphere ? (cy + radius) : (cy + height)); y++) {
                    // This is a squared distance. With radius 3, the offset (2,2) gives 8 < 9 and
                    // is kept; a hollow shape also needs at least (3-1)^2 = 4, so (1,1) with a
                    // value of 2 is dropped.
                    double dist = (cx - x) * (cx - x) + (cz - z) * (cz - z) + (sphere ? (cy - y) * (cy - y) : 0);
                    if (dist < radius * radius && !(hollow && dist < (radius - 1) * (radius - 1))) {
                        blocks.add(new Location(centre.getWorld(), x, y, z));
                    }
                }
            }
        }
        return blocks;
    }

    private Entity getLookingAt(Player player) {
        Location eye = player.getEyeLocation();
        // Searches up to 60 blocks with a 1.0 ray width. The looker, Sylazo players and merchant
        // backing entities are skipped, so a Sylazo can never target another Sylazo.
        RayTraceResult hit = player.getWorld().rayTraceEntities(eye, eye.getDirection(), 60, 1.0, entity ->
                !entity.equals(player)
                        && (!(entity instanceof Player p) || !isSylazo(p))
                        && !superMobs.isBackingMerchant(entity)
                        && (entity instanceof LivingEntity || entity instanceof Item || entity instanceof Boat
                        || entity instanceof Minecart || entity instanceof TNTPrimed
                        || entity instanceof FallingBlock || entity instanceof ExperienceOrb));
        return hit != null ? hit.getHitEntity() : null;
    }
}
