package sylazo.supermobs;

import sylazo.Sylazo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.libraryaddict.disguise.disguisetypes.DisguiseType;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class SuperMobs implements Listener {
    private final HashMap<UUID, Integer> vineEvents = new HashMap<>();
    private final Map<UUID, Set<Location>> spiderVineLocations = new HashMap<>();
    /**
     * Concurrent set, so it can be read and written outside the main thread without a
     * ConcurrentModificationException.
     */
    private final Set<UUID> provokedMobs = ConcurrentHashMap.newKeySet();
    // Where each player stood before changing worlds.
    private final Map<UUID, Location> preWorldChangeLocation = new HashMap<>();
    private final Random random = new Random();
    private BukkitTask periodicTask;

    private final Map<UUID, GameMode> savedGameModes = new HashMap<>();
    // Saved base attribute values per player, kept so they can be restored later.
    private final Map<UUID, Double> savedMovementSpeeds = new HashMap<>();
    private final Map<UUID, Double> savedJumpStrengths = new HashMap<>();
    private final Map<UUID, Double> savedScales = new HashMap<>();
    private final Set<UUID> mobModeDominuses = new HashSet<>();
    private final Set<UUID> beesStung = new HashSet<>();
    private final Set<UUID> illusionerClones = new HashSet<>();

    /**
     * Per illusioner host, the offset of each of its clones from the host.
     */
    private final Map<UUID, Map<UUID, Vector>> illusionerCloneOffsets = new HashMap<>();
    private final Map<UUID, BukkitTask> illusionerCloneTasks = new HashMap<>();
    private final Map<UUID, Long> sonicBoomVictims = new HashMap<>();
    // Disguises applied by short-lived ability transforms.
    private final Set<UUID> ephemeralDisguise = new HashSet<>();
    // Armadillo disguises that are currently rolled up.
    private final Set<UUID> armadilloRolled = new HashSet<>();
    // Creeper disguises that are currently primed.
    private final Set<UUID> primedCreepers = new HashSet<>();
    /**
     * The keys take their namespace from the plugin instance, so this object must not be
     * constructed before Sylazo.getInstance() returns the loaded plugin.
     */
    private final NamespacedKey paletteTypeKey = new NamespacedKey(Sylazo.getInstance(), "palette_type");
    private final NamespacedKey paletteNavKey = new NamespacedKey(Sylazo.getInstance(), "palette_nav");
    private final NamespacedKey paletteCategoryKey = new NamespacedKey(Sylazo.getInstance(), "palette_category");
    private final NamespacedKey paletteBackKey = new NamespacedKey(Sylazo.getInstance(), "palette_back");
    /**
     * 45 slots per palette page, five full rows of a chest inventory, which leaves the bottom row
     * of a 54-slot view free.
     */
    private static final int PALETTE_PAGE_SIZE = 45;
    /**
     * Mob types the disguise palette can offer: living and spawnable, minus players and armor
     * stands. The list follows EntityType declaration order.
     */
    private static final List<EntityType> PALETTE_TYPES = Arrays.stream(EntityType.values())
            .filter(t -> t.isAlive() && t.isSpawnable() && t != EntityType.PLAYER && t != EntityType.ARMOR_STAND)
            .toList();

    /**
     * Categories of the disguise palette, each with an icon and a translation key for its name.
     */
    private enum PaletteCategory {
        OVERWORLD(Material.GRASS_BLOCK),
        NETHER(Material.NETHERRACK),
        END(Material.END_STONE);

        private final Material icon;

        PaletteCategory(Material icon) {
            this.icon = icon;
        }

        /**
         * Builds a translation key from the constant name. For example, NETHER gives
         * "mob.palette.category_nether", so renaming a constant changes its key.
         */
        private String nameKey() {
            return "mob.palette.category_" + name().toLowerCase();
        }
    }

    /**
     * Mobs listed on the Nether and End palette pages.
     */
    private static final Set<EntityType> NETHER_PALETTE_TYPES = EnumSet.of(EntityType.BLAZE, EntityType.GHAST,
            EntityType.MAGMA_CUBE, EntityType.WITHER_SKELETON, EntityType.ZOMBIFIED_PIGLIN, EntityType.PIGLIN,
            EntityType.PIGLIN_BRUTE, EntityType.HOGLIN, EntityType.ZOGLIN, EntityType.STRIDER, EntityType.WITHER);
    private static final Set<EntityType> END_PALETTE_TYPES = EnumSet.of(EntityType.ENDERMAN, EntityType.ENDER_DRAGON,
            EntityType.SHULKER, EntityType.ENDERMITE);
    private final Set<UUID> hotbarRebuilt = new HashSet<>();
    // Block data for the snow trail.
    private static final BlockData SNOW_TRAIL = Material.SNOW.createBlockData();
    // Block data for placed Wither Roses.
    private static final BlockData WITHER_ROSE = Material.WITHER_ROSE.createBlockData();
    // Ticks during which a player's own projectiles still count as theirs.
    private static final int OWN_PROJECTILE_GRACE_TICKS = 10;
    // Per-player expiry (current tick) until which their own projectiles are still owned.
    private final Map<UUID, Integer> abilityProjectileTicks = new HashMap<>();
    /**
     * Tick constants assume 20 ticks per second, so 1200 ticks make 60s.
     */
    private static final int ILLUSIONER_MIRROR_TICKS = 1200; // 60s
    private static final int ILLUSIONER_MIRROR_COOLDOWN_TICKS = 340; // 17s
    private static final int ILLUSIONER_BLINDNESS_TICKS = 400; // 20s
    private static final int ILLUSIONER_BLINDNESS_COOLDOWN_TICKS = 180; // 9s
    private static final double ILLUSIONER_BLINDNESS_RANGE = 12.0;
    private static final int EVOKER_FANGS_COOLDOWN_TICKS = 100;        // 5s
    private static final double EVOKER_FANGS_RANGE = 12.0;
    private static final int EVOKER_VEX_COOLDOWN_TICKS = 340;          // 17s
    private static final int EVOKER_VEX_LIMIT = 8;
    /**
     * Counts how long an aquatic disguise has been out of water. It is compared against
     * AQUATIC_DRY_SECONDS, which is in seconds, not ticks.
     */
    private final Map<UUID, Integer> aquaticDryTimer = new HashMap<>();
    private final Map<UUID, Boolean> bowDrawingState = new HashMap<>();
    private final Map<UUID, UUID> pendingRedisguiseEntity = new HashMap<>();

    private BukkitTask bowAnimTask;
    private BukkitTask wideHitboxTask;
    private BukkitTask mountTask;

    /**
     * Model widths of player disguises.
     */
    private final Map<UUID, Double> disguiseModelWidths = new HashMap<>();
    private BukkitTask bossBarTask;
    /**
     * Kept squared so distances can be compared with distanceSquared and no square root: 64 blocks
     * becomes 4096.
     */
    private static final double BOSS_BAR_RANGE_SQUARED = 64.0 * 64.0;
    /**
     * Per player, boss bars keyed by a string id. bossBarTypes records which disguise type they
     * were built for.
     */
    private final Map<UUID, Map<String, BossBar>> bossBars = new HashMap<>();
    private final Map<UUID, DisguiseType> bossBarTypes = new HashMap<>();
    private BukkitTask xpFreezeTask;
    private BukkitTask airTask;
    private BukkitTask wardenAppeasementTask;
    private BukkitTask endermanAngerTask;
    private BukkitTask armadilloCalmTask;
    // Reflection handles used to erase an armadillo's danger memory.
    private static Method armadilloGetHandle;
    private static Method armadilloGetBrain;
    private static Method brainEraseMemory;
    private static Object dangerMemoryType;
    /**
     * Once true, the danger memory is no longer erased, and armadillos keep their memory of the
     * danger.
     */
    private static boolean armadilloReflectionFailed;

    /**
     * Set while ability damage is being dealt.
     */
    private boolean abilityDamageInProgress;

    /** XP orbs held in place, and the XP orbs hidden from each player. */
    private final Map<UUID, Location> frozenXpOrbAnchors = new HashMap<>();
    private final Map<UUID, Set<UUID>> hiddenXpOrbsByPlayer = new HashMap<>();

    /** Angry endermen, and until when each stays angry. */
    private final Set<UUID> endermanAngry = new HashSet<>();
    private final Map<UUID, Long> endermanAngryUntil = new HashMap<>();
    /** The villager backing a player's merchant disguise. */
    private final Map<UUID, AbstractVillager> backingMerchant = new HashMap<>();
    /** Equipment carried over into a player's disguise. */
    private final Map<UUID, ItemStack[]> inheritedEquipment = new HashMap<>();
    /** Whether the active disguise is a left-handed player model. */
    private final Map<UUID, Boolean> disguisedLeftHanded = new HashMap<>();
    /** The ranged weapon used by the active disguise. */
    private final Map<UUID, Material> disguiseRangedWeapon = new HashMap<>();
    /** The mob an active player disguise switched to. */
    private final Map<UUID, UUID> disguiseSwitchTarget = new HashMap<>();
    /** Per-player cooldown for switching mounts. */
    private final Map<UUID, Long> mountSwitchCooldown = new HashMap<>();
    /** Maps mount UUID to its riders (may be multiple players). */
    private final Map<UUID, Set<UUID>> mountRiders = new HashMap<>();
    /** Riders hidden per mount. */
    private final Map<UUID, Set<UUID>> hiddenRiders = new HashMap<>();
    /** Current and maximum temper of mounts. */
    private final Map<UUID, Integer> mountTemper = new HashMap<>();
    private final Map<UUID, Integer> mountMaxTemper = new HashMap<>();

    private BukkitTask backingMerchantTask;
    private int backingRestockCounter;
    /** Nominal walking speed per mob. */
    private static final double SPEED_VERY_SLOW = 0.05, SPEED_SLOW = 0.08, SPEED_NORMAL = 0.10,
            SPEED_FAST = 0.13, SPEED_VERY_FAST = 0.16;
    private static final Map<EntityType, Double> MOB_WALK_SPEEDS = new EnumMap<>(EntityType.class);
    /**
     * The maximum health value sent to clients for wither disguises.
     */
    private static final double WITHER_CLIENT_MAX_HEALTH = 300.0;

    static {
        registerSpeeds(SPEED_VERY_SLOW, EntityType.GHAST, EntityType.GUARDIAN, EntityType.ELDER_GUARDIAN,
                EntityType.SHULKER, EntityType.SQUID, EntityType.GLOW_SQUID, EntityType.COD, EntityType.SALMON,
                EntityType.PUFFERFISH, EntityType.TROPICAL_FISH, EntityType.DOLPHIN, EntityType.AXOLOTL,
                EntityType.TADPOLE);
        registerSpeeds(SPEED_SLOW, EntityType.COW, EntityType.MOOSHROOM, EntityType.SNOW_GOLEM, EntityType.LLAMA,
                EntityType.TRADER_LLAMA, EntityType.DONKEY, EntityType.MULE, EntityType.PANDA, EntityType.CAMEL,
                EntityType.TURTLE, EntityType.SNIFFER, EntityType.STRIDER, EntityType.CREAKING);
        registerSpeeds(SPEED_NORMAL, EntityType.CREEPER, EntityType.SKELETON, EntityType.WITHER_SKELETON,
                EntityType.STRAY, EntityType.BOGGED, EntityType.ZOMBIE, EntityType.HUSK,
                EntityType.ZOMBIE_VILLAGER, EntityType.ZOMBIFIED_PIGLIN, EntityType.DROWNED,
                EntityType.SILVERFISH, EntityType.ENDERMITE, EntityType.WITCH, EntityType.PIG, EntityType.SHEEP,
                EntityType.CHICKEN, EntityType.IRON_GOLEM, EntityType.POLAR_BEAR, EntityType.VILLAGER,
                EntityType.WANDERING_TRADER, EntityType.PIGLIN, EntityType.HOGLIN, EntityType.ZOGLIN,
                EntityType.EVOKER, EntityType.VINDICATOR, EntityType.ILLUSIONER, EntityType.PILLAGER,
                EntityType.PIGLIN_BRUTE, EntityType.BAT, EntityType.PHANTOM, EntityType.VEX, EntityType.BLAZE,
                EntityType.WITHER, EntityType.ENDER_DRAGON, EntityType.BREEZE,
                EntityType.ALLAY, EntityType.BEE, EntityType.SLIME, EntityType.MAGMA_CUBE, EntityType.FROG);
        registerSpeeds(SPEED_FAST, EntityType.SPIDER, EntityType.CAVE_SPIDER, EntityType.ENDERMAN, EntityType.WOLF,
                EntityType.OCELOT, EntityType.CAT, EntityType.FOX, EntityType.RABBIT, EntityType.GOAT,
                EntityType.RAVAGER, EntityType.ARMADILLO, EntityType.HORSE, EntityType.SKELETON_HORSE,
                EntityType.ZOMBIE_HORSE, EntityType.PARROT);
        registerSpeeds(SPEED_VERY_FAST, EntityType.WARDEN);
    }

    private static void registerSpeeds(double speed, EntityType... types) {
        for (EntityType type : types) {
            MOB_WALK_SPEEDS.put(type, speed);
        }
    }

    /**
     * Only the four horizontal faces. Up and down are left out on purpose.
     */
    private static final BlockFace[] BLOCK_FACES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    /** Offsets for Wither Rose placement: the center, then its 6 axis neighbours, then
     *  the 12 edge cells of the surrounding 3x3x3 cube. */
    private static final int[][] WITHER_ROSE_OFFSETS = {
            {0, 0, 0},
            {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
            {1, 0, 1}, {1, 0, -1}, {-1, 0, 1}, {-1, 0, -1},
            {1, -1, 0}, {-1, -1, 0}, {0, -1, 1}, {0, -1, -1},
            {1, 1, 0}, {-1, 1, 0}, {0, 1, 1}, {0, 1, -1}};

    /** Candidate offsets (x, y, z), in order, for moving a spawned mob clear of blocks. */
    private static final double[][] SPAWN_UNSTUCK_OFFSETS = {
            {0, 0.5, 0},
            {0, 1.0, 0},
            {1.0, 0, 0}, {-1.0, 0, 0}, {0, 0, 1.0}, {0, 0, -1.0},
            {1.0, 0.5, 0}, {-1.0, 0.5, 0}, {0, 0.5, 1.0}, {0, 0.5, -1.0},
            {1.5, 0, 0}, {-1.5, 0, 0}, {0, 0, 1.5}, {0, 0, -1.5},
            {0, 1.5, 0},
            {0, 2.0, 0}};

    /** Height and default movement speed of the player model. */
    private static final double PLAYER_MODEL_HEIGHT = 1.8;
    private static final double PLAYER_DEFAULT_MOVEMENT_SPEED = 0.10;

    /** Creative palette order: alphabetical by registry key. */
    private static final Comparator<EntityType> CREATIVE_ORDER =
            Comparator.comparing(type -> type.getKey().getKey());

    /** Seconds an aquatic mob can stay out of water. */
    private static final Map<EntityType, Integer> AQUATIC_DRY_SECONDS = new EnumMap<>(EntityType.class);

    static {
        AQUATIC_DRY_SECONDS.put(EntityType.COD, 15);
        AQUATIC_DRY_SECONDS.put(EntityType.SALMON, 15);
        AQUATIC_DRY_SECONDS.put(EntityType.TROPICAL_FISH, 15);
        AQUATIC_DRY_SECONDS.put(EntityType.PUFFERFISH, 15);
        AQUATIC_DRY_SECONDS.put(EntityType.TADPOLE, 15);
        AQUATIC_DRY_SECONDS.put(EntityType.SQUID, 15);
        AQUATIC_DRY_SECONDS.put(EntityType.GLOW_SQUID, 15);
        AQUATIC_DRY_SECONDS.put(EntityType.DOLPHIN, 120);
        AQUATIC_DRY_SECONDS.put(EntityType.AXOLOTL, 300);
    }

}
