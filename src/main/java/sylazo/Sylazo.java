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

public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    // ==================== STATE ====================

    // UUIDs of the current Sylazo players.
    public Set<UUID> dominuses;

    // Players who have been a Sylazo at some point.
    private final java.util.Set<java.util.UUID> everSylazo = new java.util.HashSet<>();
    /**
     * The set is only added to and never cleared, so this stays true after the player stops being
     * a Sylazo.
     */
    public boolean isEverSylazo(java.util.UUID uuid) { return everSylazo.contains(uuid); }
    // Game mode each player had before becoming a Sylazo.
    private final Map<UUID, GameMode> preSylazoGameModes = new HashMap<>();

    // Per-Sylazo configuration (keyed by UUID)
    private final Map<UUID, SylazoConfig> playerConfigs = new ConcurrentHashMap<>();

    // Two distinct whitelists, both <UUID, name>.
    private final Map<UUID, String> sylazoWhitelist = new LinkedHashMap<>();
    private final Map<UUID, String> superSylazoWhitelist = new LinkedHashMap<>();

    // Permission attachments per Sylazo
    private final Map<UUID, org.bukkit.permissions.PermissionAttachment> commandAccessAttachments = new HashMap<>();

    // Inventory backups, kept in memory only
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();

    // Notifications waiting for players who were offline
    private final Map<UUID, List<String>> pendingNotifications = new HashMap<>();

    // Per-player set of already-shown info message keys.
    private final Map<UUID, java.util.Set<String>> infoSeen = new HashMap<>();

    // In-memory copy of config.yml used when saving settings.
    private YamlConfiguration configControl = new YamlConfiguration();

    // Tab-list removal bookkeeping, keyed by player name.
    private final java.util.concurrent.ConcurrentHashMap<String, Boolean> suppressTabRemoveFor = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Backed by ConcurrentHashMap, so unlike the plain sets above it may be read and written from
     * other threads.
     */
    private final java.util.Set<String> tabRemovedFor = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Submodules
    private Random random;
    private java.util.Map<java.util.UUID, org.bukkit.entity.Entity> heldEntities;
    private SuperMobs superMobs;
    private sylazo.maintenance.Backups backups;
    private sylazo.maintenance.Updater updater;
    private BukkitTask timeTask;       // fixes the time while active
    private BukkitTask entityHolderTask; // keeps held entity riders with the sylazo
    private BukkitTask modeBarTask;    // keeps the mode BossBar in sync with toggle state
    private final Map<UUID, org.bukkit.boss.BossBar> modeBars = new HashMap<>();

    // Immutable snapshot of held vehicle passengers.
    private volatile java.util.Set<java.util.UUID> heldVehiclePassengers = java.util.Collections.emptySet();

    // Players with an active SnowBall Big transformation right now.
    private final java.util.Set<java.util.UUID> snowBigActive = new java.util.HashSet<>();

    // Players with an active Drain Small transformation right now.
    private final java.util.Set<java.util.UUID> drainSmallActive = new java.util.HashSet<>();
    /**
     * The sets and maps in this block are plain HashSet/HashMap, so they should be touched only
     * from the main server thread.
     */
    private final java.util.Set<java.util.UUID> recentPluginDrop = new java.util.HashSet<>();
    // playerId -> raw slot of a pending plugin item pickup.
    private final java.util.Map<java.util.UUID, Integer> pluginPickupRawSlot = new java.util.HashMap<>();
    // Plugin-owned items cleared from a creative player, by slot, in insertion order.
    private final java.util.Map<java.util.UUID, java.util.LinkedHashMap<Integer, org.bukkit.inventory.ItemStack>> creativeClearedPluginItems = new java.util.HashMap<>();
    // Players currently viewing their inventory screen.
    private final java.util.Set<java.util.UUID> inventoryScreenOpen = new java.util.HashSet<>();
    // Players whose entity interaction was already handled.
    private final java.util.Set<java.util.UUID> entityInteractHandled = new java.util.HashSet<>();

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
                org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard();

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

}
