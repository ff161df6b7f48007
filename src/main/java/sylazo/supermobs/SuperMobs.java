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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;
import me.libraryaddict.disguise.disguisetypes.FlagWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.InsentientWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.PillagerWatcher;
import org.bukkit.Bukkit;
import org.bukkit.entity.Armadillo;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Mob;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.GenericGameEvent;
import org.bukkit.loot.LootContext;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;
import org.bukkit.projectiles.ProjectileSource;
import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Explosive;
import org.bukkit.entity.Item;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent;
import me.libraryaddict.disguise.disguisetypes.watchers.CreeperWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.GhastWatcher;
import org.bukkit.FluidCollisionMode;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.scheduler.BukkitRunnable;
import java.util.LinkedHashMap;
import me.libraryaddict.disguise.disguisetypes.watchers.GuardianWatcher;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Vex;
import org.bukkit.entity.WindCharge;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import me.libraryaddict.disguise.disguisetypes.watchers.AbstractHorseWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.CatWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.HorseWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.LlamaWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.PigWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.SheepWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.SlimeWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.SnowmanWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.VillagerWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.ZombieVillagerWatcher;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Cat;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Snowman;
import org.bukkit.entity.Villager;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.entity.EntityToggleSwimEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EntityEquipment;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import me.libraryaddict.disguise.DisguiseConfig;
import me.libraryaddict.disguise.disguisetypes.MobDisguise;
import me.libraryaddict.disguise.disguisetypes.watchers.ChestedHorseWatcher;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.inventory.MainHand;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import me.libraryaddict.disguise.disguisetypes.watchers.StriderWatcher;
import org.bukkit.DyeColor;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import io.github.retrooper.packetevents.util.SpigotConversionUtil;
import io.papermc.paper.event.player.PlayerInventorySlotChangeEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import me.libraryaddict.disguise.disguisetypes.watchers.AbstractVillagerWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.EndermanWatcher;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import com.github.retrooper.packetevents.protocol.entity.armadillo.ArmadilloState;
import me.libraryaddict.disguise.disguisetypes.watchers.ArmadilloWatcher;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.entity.Enemy;

/**
 * Drives the Sylazo disguise/mob-transformation system.
 * Ability items run on a cooldown only when vanilla fidelity is on;
 * fidelity-off skips the cooldown.
 *
 * Handles turning players into mobs through disguises.
 *
 * Listener for players disguised as mobs. Every handler acts only for players that pass isSylazo
 * and, except for death messages, that have an active disguise. Per-player state is keyed by UUID.
 */
public class SuperMobs implements Listener {
    private final HashMap<UUID, Integer> vineEvents = new HashMap<>();
    /**
     * Per-player vine locations placed for spider disguises.
     */
    private final Map<UUID, Set<Location>> spiderVineLocations = new HashMap<>();
    /**
     * Concurrent set, so it can be read and written outside the main thread without a
     * ConcurrentModificationException.
     */
    /**
     * UUIDs of mobs hit by a disguised Sylazo's arrow; each entry is dropped again after 200
     * ticks. {@link #onEntityTargetEvent} lets these mobs target the Sylazo when vanilla
     * fidelity is on.
     */
    /** Mobs recently struck by a Sylazo; each entry expires after 200 ticks. */
    private final Set<UUID> provokedMobs = ConcurrentHashMap.newKeySet();
    // Where each player stood before changing worlds.
    /**
     * Player's location before a world change. Cleared on quit.
     */
    /** Where a disguised Sylazo stood before a world-changing teleport. */
    private final Map<UUID, Location> preWorldChangeLocation = new HashMap<>();
    private final Random random = new Random();
    private BukkitTask periodicTask;

    /**
     * Previous GameMode before disguise.
     */
    private final Map<UUID, GameMode> savedGameModes = new HashMap<>();
    // Saved base attribute values per player, kept so they can be restored later.
    /**
     * Previous movement speed before disguise.
     */
    private final Map<UUID, Double> savedMovementSpeeds = new HashMap<>();
    /**
     * Previous jump strength before disguise.
     */
    private final Map<UUID, Double> savedJumpStrengths = new HashMap<>();
    /**
     * Previous scale before disguise.
     */
    private final Map<UUID, Double> savedScales = new HashMap<>();
    /**
     * UUIDs of Dominuses who activated their disguise via the mob mode.
     */
    private final Set<UUID> mobModeDominuses = new HashSet<>();
    /**
     * UUIDs of bee-disguised Sylazo whose stinger has already been used.
     */
    private final Set<UUID> beesStung = new HashSet<>();
    private final Set<UUID> illusionerClones = new HashSet<>();

    // Per-caster tracking so clones follow their owner as they move/turn instead of standing still.
    /**
     * Per illusioner host, the offset of each of its clones from the host.
     */
    private final Map<UUID, Map<UUID, Vector>> illusionerCloneOffsets = new HashMap<>();
    private final Map<UUID, BukkitTask> illusionerCloneTasks = new HashMap<>();
    private final Map<UUID, Long> sonicBoomVictims = new HashMap<>();
    // Disguises applied by short-lived ability transforms.
    /**
     * UUIDs of Sylazo whose disguise is only temporary.
     */
    /** Players whose disguise leaves no mob behind when they change worlds. */
    private final Set<UUID> ephemeralDisguise = new HashSet<>();
    // Armadillo disguises that are currently rolled up.
    /**
     * UUIDs of armadillo-disguised Sylazo that are currently rolled up.
     */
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
    /**
     * Built once from the server's EntityType list: only living, spawnable types, with players and
     * armor stands left out of the palette.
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
    /** Players whose hotbar is currently being rebuilt; their interactions are cancelled. */
    private final Set<UUID> hotbarRebuilt = new HashSet<>();
    // Block data for the snow trail.
    private static final BlockData SNOW_TRAIL = Material.SNOW.createBlockData();
    // Block data for placed Wither Roses.
    private static final BlockData WITHER_ROSE = Material.WITHER_ROSE.createBlockData();
    // Ticks during which a player's own projectiles still count as theirs.
    private static final int OWN_PROJECTILE_GRACE_TICKS = 10;
    // Per-player expiry (current tick) until which their own projectiles are still owned.
    /** Projectiles launched by an ability, with the tick they were launched. */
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
    /**
     * Counts how long an aquatic-disguised Sylazo has spent out of water.
     */
    private final Map<UUID, Integer> aquaticDryTimer = new HashMap<>();
    /**
     * Tracks the previous "drawing bow" state per disguised Sylazo.
     */
    private final Map<UUID, Boolean> bowDrawingState = new HashMap<>();
    /**
     * Entity left behind when a disguised Sylazo quit, to disguise as again later.
     */
    private final Map<UUID, UUID> pendingRedisguiseEntity = new HashMap<>();

    private BukkitTask bowAnimTask;
    private BukkitTask wideHitboxTask;
    private BukkitTask mountTask;

    /**
     * Model widths of player disguises.
     */
    /**
     * Per-disguise model width.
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
    /** Personal boss bars, one per language, per player (key: player uuid, language). */
    private final Map<UUID, Map<String, BossBar>> bossBars = new HashMap<>();
    /** The boss-bar form last seen per player; a change of form rebuilds the bars. */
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

    // Set true while an ability applies its own direct damage, so damage listeners can tell such hits apart.
    /**
     * Set while ability damage is being dealt.
     */
    /** Set while damage from an ability is being dealt. */
    private boolean abilityDamageInProgress;

    /** XP orbs held in place, and the XP orbs hidden from each player. */
    private final Map<UUID, Location> frozenXpOrbAnchors = new HashMap<>();
    /**
     * Per-player set of experience orb UUIDs currently hidden from that player. Cleared on quit.
     */
    private final Map<UUID, Set<UUID>> hiddenXpOrbsByPlayer = new HashMap<>();

    /** Angry endermen, and until when each stays angry. */
    /**
     * UUIDs of Enderman-disguised Sylazo currently angry.
     */
    /** Tracks which disguised endermen are currently showing as angry. */
    private final Set<UUID> endermanAngry = new HashSet<>();
    /**
     * Per-Enderman-Sylazo timestamp at which the anger ends.
     */
    /** Time (epoch millis) until which each enderman-disguised player stays angry. */
    private final Map<UUID, Long> endermanAngryUntil = new HashMap<>();
    /** The villager backing a player's merchant disguise. */
    /**
     * Backing villager per Sylazo. Mobs are never allowed to target these.
     */
    /** Maps a player who is disguised as a trading entity to the backing entity used for trading. */
    private final Map<UUID, AbstractVillager> backingMerchant = new HashMap<>();
    /** Equipment carried over into a player's disguise. */
    /**
     * Equipment inherited with the disguise.
     */
    /** Unmarked copies of armour picked up while disguised, per player and armour slot. */
    /**
     * Equipment snapshot inherited from the entity a player disguised as:
     * indexes 0–3 armor (boots → helmet), 4 main hand, 5 offhand. Null slots are skipped.
     */
    private final Map<UUID, ItemStack[]> inheritedEquipment = new HashMap<>();
    /** Whether the active disguise is a left-handed player model. */
    /**
     * Per-disguise left-handed flag.
     */
    private final Map<UUID, Boolean> disguisedLeftHanded = new HashMap<>();
    /** The ranged weapon used by the active disguise. */
    /**
     * Ranged weapon used by the disguise.
     */
    /** The ranged weapon shown in the disguise's main hand in place of the held item. */
    private final Map<UUID, Material> disguiseRangedWeapon = new HashMap<>();
    /** The mob an active player disguise switched to. */
    /**
     * Entity a disguise is to be switched to.
     */
    /** Per player, the entity the Nearest Mob item must not pick as the target. */
    private final Map<UUID, UUID> disguiseSwitchTarget = new HashMap<>();
    /** Per-player cooldown for switching mounts. */
    /**
     * Mount-switch cooldown end per Sylazo.
     */
    private final Map<UUID, Long> mountSwitchCooldown = new HashMap<>();
    /** Maps mount UUID to its riders (may be multiple players). */
    /**
     * IDs of the riders on each disguised player.
     */
    private final Map<UUID, Set<UUID>> mountRiders = new HashMap<>();
    /** Riders hidden per mount. */
    /**
     * Riders hidden from each mount.
     */
    private final Map<UUID, Set<UUID>> hiddenRiders = new HashMap<>();
    /** Current and maximum temper of mounts. */
    /**
     * Per-Sylazo tame-temper progress.
     */
    private final Map<UUID, Integer> mountTemper = new HashMap<>();
    /**
     * Per-Sylazo maximum temper.
     */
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



  public SuperMobs() {
    Bukkit.getServer().getPluginManager().registerEvents(this, Sylazo.getInstance());
    periodicTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (!isSylazo(player)) {
          continue;
        }
        Sylazo.getInstance().applyNightVision(player);
        Sylazo.getInstance().applyCollisionRule(player);
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise != null) {
          applyAbilityAttributes(player, disguise.getType());
          boolean fidelity = Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity();
          if (disguise.getType() == DisguiseType.ENDER_DRAGON) {
            for (Entity nearbyEntity : player.getNearbyEntities(5, 5, 5)) {
              if (nearbyEntity.equals(player) || !(nearbyEntity instanceof LivingEntity)) {
                continue;
              }
              // Throws each nearby living entity 5 blocks per tick along the look direction plus 4
              // upward, then deals 2 damage, once every second.
              nearbyEntity.setVelocity(player.getLocation().getDirection().multiply(5).add(new Vector(0, 4, 0)));
              ((LivingEntity) nearbyEntity).damage(2);
            }
          } else if (disguise.getType() == DisguiseType.ENDERMAN) {
            // With fidelity, Endermen take 1 damage and teleport each second they spend
            // in water or exposed to rain.
            if (fidelity) {
              if (player.isInWater()) {
                player.damage(1);
                teleportEnderman(player);
              } else if (isExposedToRain(player)) {
                player.damage(1);
                teleportEnderman(player);
              }
            }
          } else if (disguise.getType() == DisguiseType.BLAZE) {
            // Blazes take 1 damage every second in water or rain.
            if (fidelity && (player.isInWater() || isExposedToRain(player))) {
              player.damage(1);
            }
          } else if (isAquaticDisguise(disguise.getType())) {
            // Aquatic mobs out of water count down their dry limit, then take 2 damage per second.
            Integer dryLimit = dryLimitSeconds(disguise.getType());
            // Entering water, or a disguise with no dry limit, clears the timer so the next dry
            // spell starts from the full limit again.
            if (player.isInWater() || dryLimit == null) {
              aquaticDryTimer.remove(player.getUniqueId());
            } else if (fidelity) {
              // Missing timer defaults to dryLimit + 1, so the first dry second yields exactly
              // dryLimit; the value is clamped to 0..dryLimit. Example: limit 5 gives 5, 4, 3, 2,
              // 1, 0, then stays at 0 and deals 2 damage each second.
              int remaining = Math.min(dryLimit, Math.max(0, aquaticDryTimer
                  .getOrDefault(player.getUniqueId(), dryLimit + 1) - 1));
              if (remaining <= 0) {
                player.damage(2);
              }
              // The timer is stored even at 0 so damage keeps repeating each second until the
              // player gets wet.
              aquaticDryTimer.put(player.getUniqueId(), remaining);
            }
          } else if (isUndeadDisguise(disguise.getType()) && fidelity
              && !hasHeadgear(player)
              && (player.getWorld().getTime() >= 23500 || player.getWorld().getTime() <= 12500)
              && !player.isInWater()
              && player.getWorld().getHighestBlockAt(player.getEyeLocation()).getY() <= player.getEyeLocation().getY()
              && !isRainedOn(player)) {
            // Undead burn in daylight under open sky, unless they wear headgear, are in water,
            // or it rains on them.
            player.setFireTicks(60);
          } else if (disguise.getType() == DisguiseType.ELDER_GUARDIAN) {
            for (Entity nearby : player.getNearbyEntities(50, 50, 50)) {
              if (nearby instanceof Player && !isSylazo((Player) nearby)) {
                ((Player) nearby).addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE,
                    20 * 60 * 5, 2, true, true, true));
              }
            }
          } else if (disguise.getType() == DisguiseType.WARDEN) {
            for (Entity nearby : player.getNearbyEntities(20, 20, 20)) {
              if (nearby instanceof Player && !isSylazo((Player) nearby)) {
                ((Player) nearby).addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS,
                    60, 0, true, false, true));
              }
            }
          } else if (disguise.getType() == DisguiseType.SNOWMAN) {
            // With fidelity, snow golems melt in water, rain and hot biomes, taking 1 damage/sec.
            if (fidelity && (player.isInWater() || isExposedToRain(player)
                || player.getLocation().getBlock().getTemperature() > 1.0)) {
              player.damage(1);
            }
          } else if (disguise.getType() == DisguiseType.WITHER) {
            // Wither disguises break blocks around them.
            breakWitherBlocks(player);
          } else if (disguise.getType() == DisguiseType.ARMADILLO) {
            updateArmadilloRoll(player, disguise, fidelity);
          }
        }
      }
    }, 0, 20);
    // Bow animation for ranged skeleton-like disguises; the pose changes only on the
    // draw/release edge.
    bowAnimTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (!isSylazo(player)) {
          // Clearing the state whenever the player stops qualifying makes the next qualifying run
          // treat the pose as new and resend it.
          bowDrawingState.remove(player.getUniqueId());
          continue;
        }
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null || !isRangedSkeletonDisguise(disguise.getType())) {
          bowDrawingState.remove(player.getUniqueId());
          continue;
        }
        FlagWatcher watcher = disguise.getWatcher();
        if (!(watcher instanceof LivingWatcher)) {
          bowDrawingState.remove(player.getUniqueId());
          continue;
        }
        LivingWatcher livingWatcher = (LivingWatcher) watcher;
        boolean raised = player.isHandRaised();
        // put returns the previous state, so a null means this player was not tracked last run and
        // the pose must be pushed once.
        Boolean prev = bowDrawingState.put(player.getUniqueId(), raised);
        // Update the watcher only when the draw state changed
        if (prev == null || prev != raised) {
          livingWatcher.setMainHandRaised(raised);
          if (livingWatcher instanceof PillagerWatcher) {
            ((PillagerWatcher) livingWatcher).setAimingBow(raised);
          } else if (livingWatcher instanceof InsentientWatcher) {
            ((InsentientWatcher) livingWatcher).setEnraged(raised);
          }
        }
        // Snap the disguise body yaw to the look direction while drawing.
        if (raised) {
          sendDisguiseBodyYaw(player);
        }
      }
    }, 0, 2);
    // Each tick, catch projectiles aimed at the visible model of a wide disguise.
    wideHitboxTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (!isSylazo(player) || DisguiseAPI.getDisguise(player) == null) {
          continue;
        }
        Double modelWidth = disguiseModelWidths.get(player.getUniqueId());
        if (modelWidth != null) {
          catchWideDisguiseProjectiles(player, modelWidth);
        }
      }
    }, 0, 1);
    // Each tick, handle taming for mount disguises
    mountTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (!isSylazo(player)) {
          continue;
        }
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise != null && isMountDisguise(disguise.getType())) {
          tickMountTaming(player, disguise);
        }
      }
    }, 0, 1);
    // Keeps boss bars and the wither armor in sync with the current disguises.
    bossBarTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      // Drop bars whose disguise ended or that the player toggled off.
      for (UUID uuid : new ArrayList<>(bossBars.keySet())) {
        Player owner = Bukkit.getPlayer(uuid);
        Disguise disguise = owner == null ? null : DisguiseAPI.getDisguise(owner);
        // A bar is dropped when its owner is offline, undisguised, switched to a non-boss
        // disguise, or has bars turned off.
        if (disguise == null || !isBossBarDisguise(disguise.getType())
            || !Sylazo.getInstance().getPlayerConfig(uuid).isShowBossBar()) {
          removeBossBar(uuid);
        }
      }
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (!isSylazo(player)) {
          continue;
        }
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null) {
          continue;
        }
        if (disguise.getType() == DisguiseType.WITHER) {
          updateWitherArmor(player, disguise);
        }
        if (isBossBarDisguise(disguise.getType())
            && Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isShowBossBar()) {
          updateBossBar(player, disguise.getType());
        }
      }
    }, 0, 5);
    // Freeze XP orbs near Sylazo players so they can't be collected. Zeroing velocity alone isn't
    // enough, since orbs drift under gravity, so remember where each was first seen and teleport it
    // back to that anchor, holding it still. When XP absorption is allowed, orbs collect normally.
    xpFreezeTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      Set<UUID> stillFrozen = new HashSet<>();
      for (Player player : Bukkit.getOnlinePlayers()) {
        // Orbs frozen for this player, passed on to updateHiddenXpOrbs.
        Set<UUID> frozenForPlayer = new HashSet<>();
        if (isSylazo(player) && !Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isAllowXpAbsorption()) {
          for (Entity nearby : player.getNearbyEntities(10, 10, 10)) {
            if (!(nearby instanceof ExperienceOrb) || !nearby.isValid() || Sylazo.getInstance().isHeldEntity(nearby)) {
              continue;
            }
            ExperienceOrb orb = (ExperienceOrb) nearby;
            // The anchor is taken only on first sight; later ticks reuse it, so the orb returns to
            // where it was first frozen, not where it drifted.
            Location anchor = frozenXpOrbAnchors.computeIfAbsent(orb.getUniqueId(), id -> orb.getLocation());
            // Teleport back every tick to counter this tick's gravity; skip if it hasn't moved.
            if (orb.getLocation().distanceSquared(anchor) > 0.0001) {
              orb.teleport(anchor);
            }
            orb.setVelocity(new Vector(0, 0, 0));
            stillFrozen.add(orb.getUniqueId());
            frozenForPlayer.add(orb.getUniqueId());
          }
        }
        // Called for every online player, including ones with an empty set, so orbs hidden earlier
        // can be revealed when the player no longer freezes them.
        updateHiddenXpOrbs(player, frozenForPlayer);
      }
      // Anchors for orbs no player froze this tick are dropped, so an orb that leaves every range,
      // is collected or despawns stops being held and frees its entry.
      frozenXpOrbAnchors.keySet().retainAll(stillFrozen);
    }, 0, 1);
    // Real wardens near a warden-disguised Sylazo drop their anger at and target on that player.
    wardenAppeasementTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (!isSylazo(player)) {
          continue;
        }
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null || disguise.getType() != DisguiseType.WARDEN) {
          continue;
        }
        for (Entity nearby : player.getNearbyEntities(20, 20, 20)) {
          if (!(nearby instanceof Warden)) {
            continue;
          }
          Warden realWarden = (Warden) nearby;
          realWarden.clearAnger(player);
          // Only the target is cleared when it is this player; a warden chasing someone else keeps
          // its target.
          if (player.equals(realWarden.getTarget())) {
            realWarden.setTarget(null);
          }
          // Move the disturbance point onto the warden itself so it has nothing to investigate.
          realWarden.setDisturbanceLocation(realWarden.getLocation());
        }
      }
    }, 0, 4);
    // Refill the air of disguised Sylazo players: always without fidelity, and with fidelity
    // only for drowning-immune disguises.
    airTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (!isSylazo(player)) {
          continue;
        }
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null) {
          continue;
        }
        boolean fidelity = Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity();
        if (fidelity && !isDrowningImmuneDisguise(disguise.getType())) {
          continue;
        }
        if (player.getRemainingAir() < player.getMaximumAir()) {
          player.setRemainingAir(player.getMaximumAir());
        }
      }
    }, 0, 1);
    // Update Enderman anger for Enderman disguises.
    endermanAngerTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (!isSylazo(player)) {
          continue;
        }
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise != null && disguise.getType() == DisguiseType.ENDERMAN) {
          updateEndermanAnger(player, disguise);
        }
      }
    }, 0, 4);
    // Calm armadillos near a Sylazo unless they have a real threat nearby.
    armadilloCalmTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (!isSylazo(player)) {
          continue;
        }
        // An undead disguise with fidelity is a genuine threat, so leave its surroundings alone.
        Disguise disguise = DisguiseAPI.getDisguise(player);
        // Some disguise types have no entity type, so it is checked for null before the undead
        // test.
        if (disguise != null && disguise.getType().getEntityType() != null
            && isUndeadEntity(disguise.getType().getEntityType())
            && Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) {
          continue;
        }
        for (Entity nearby : player.getNearbyEntities(9, 9, 9)) {
          if (!(nearby instanceof Armadillo)) {
            continue;
          }
          Armadillo armadillo = (Armadillo) nearby;
          if (armadilloHasLegitThreat(armadillo)) {
            continue;
          }
          calmArmadillo(armadillo);
        }
      }
    }, 0, 2);
    // Keep each backing merchant next to its disguised Sylazo and remove the ones no longer needed.
    backingMerchantTask = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(), () -> {
      // Purchase limits reset every 1500 runs (6000 ticks).
      boolean restock = (++backingRestockCounter) % 1500 == 0;
      // An explicit iterator is used so entries can be removed while walking the map.
      for (Iterator<Map.Entry<UUID, AbstractVillager>> it = backingMerchant.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<UUID, AbstractVillager> e = it.next();
        Player player = Bukkit.getPlayer(e.getKey());
        AbstractVillager backing = e.getValue();
        // A merchant is discarded when it is gone, or its owner is offline, no longer a Sylazo,
        // or no longer disguised. It is removed from the world only while it is still valid.
        if (backing == null || !backing.isValid() || player == null || !isSylazo(player)
            || DisguiseAPI.getDisguise(player) == null) {
          if (backing != null && backing.isValid()) {
            backing.remove();
          }
          it.remove();
          continue;
        }
        if (backing.getWorld() != player.getWorld()
            || backing.getLocation().distanceSquared(player.getLocation()) > 4) {
          backing.teleport(player.getLocation());
        }
        if (restock) {
          List<MerchantRecipe> recipes = backing.getRecipes();
          for (MerchantRecipe r : recipes) {
            r.setUses(0);
          }
          // The recipes are written back so the reset use counts take effect on the merchant.
          backing.setRecipes(recipes);
        }
      }
    }, 20, 4);
  }

  /**
   * Cancels the plugin's tasks, removes the boss bars and undisguises every disguised Sylazo,
   * remembering the entity each one leaves behind in the pending redisguise map. If undisguising
   * fails, the player's original attributes are restored instead.
   */
  public void onDisable() {
    if (periodicTask != null) {
      periodicTask.cancel();
    }
    // Cancel the bow animation poller.
    if (bowAnimTask != null) {
      bowAnimTask.cancel();
    }
    // Cancel the wide-hitbox projectile catcher.
    if (wideHitboxTask != null) {
      wideHitboxTask.cancel();
    }
    // Cancel the mount taming task.
    if (mountTask != null) {
      mountTask.cancel();
    }
    // Remove the boss bars.
    if (bossBarTask != null) {
      bossBarTask.cancel();
    }
    // Iterates over a copy because removeBossBar changes the map.
    for (UUID uuid : new ArrayList<>(bossBars.keySet())) {
      removeBossBar(uuid);
    }
    // Stop freezing XP orbs.
    if (xpFreezeTask != null) {
      xpFreezeTask.cancel();
    }
    // Stop refilling air.
    if (airTask != null) {
      airTask.cancel();
    }
    // Stop clearing player-inflicted warden anger.
    if (wardenAppeasementTask != null) {
      wardenAppeasementTask.cancel();
    }
    // Stop the Enderman anger monitor.
    if (endermanAngerTask != null) {
      endermanAngerTask.cancel();
    }
    // Stop calming armadillos.
    if (armadilloCalmTask != null) {
      armadilloCalmTask.cancel();
    }
    // Stop the backing-merchant task.
    if (backingMerchantTask != null) {
      backingMerchantTask.cancel();
    }
    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
      // Glowing is cleared on every online player, not only on Sylazo players.
      onlinePlayer.setGlowing(false);
      if (isSylazo(onlinePlayer) && DisguiseAPI.getDisguise(onlinePlayer) != null) {
        try {
          // The returned entity is what the player leaves in the world. Its id is kept so the
          // player can be disguised as it again later.
          LivingEntity leftBehind = undisguise(onlinePlayer, false, true, true);
          if (leftBehind != null) {
            pendingRedisguiseEntity.put(onlinePlayer.getUniqueId(), leftBehind.getUniqueId());
          }
        } catch (Exception e) {
          Sylazo.getInstance().getLogger().log(Level.SEVERE, 
              "Failed to undisguise " + onlinePlayer.getName() + " on shutdown", e);
          // Fall back to restoring the player's original attributes.
          restoreDisguiseAttributes(onlinePlayer);
        }
      }
    }
  }

  /**
   * Re-applies a Sylazo's "view your own disguise" setting from their config to the live
   * disguise, so changes take effect without re-disguising the player.
   */
  public void refreshSelfDisguiseView(Player player) {
    Disguise disguise = DisguiseAPI.getDisguise(player);
    if (disguise != null) {
      disguise.setViewSelfDisguise(Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isViewSelfDisguise());
    }
  }

  /**
   * Hides a Sylazo's passengers from that Sylazo while they are disguised and the hide-riders
   * setting is on, and shows hidden riders again once that no longer holds or they stopped riding.
   *
   * @param player The Sylazo whose visibility of their riders should be updated.
   */
  public void applyRiderVisibility(Player player) {
    // Entity visibility can't be changed for a disabled plugin.
    if (!Sylazo.getInstance().isEnabled()) {
      return;
    }
    UUID uuid = player.getUniqueId();
    boolean hide = isSylazo(player) && DisguiseAPI.getDisguise(player) != null
        && Sylazo.getInstance().getPlayerConfig(uuid).isHideMountRiders();
    Set<UUID> hidden = hiddenRiders.get(uuid);
    if (hide) {
      if (hidden == null) {
        // With no passengers and nothing hidden, no empty set is created.
        if (player.getPassengers().isEmpty()) {
          return;
        }
        hidden = new HashSet<>();
        hiddenRiders.put(uuid, hidden);
      }
      for (Entity passenger : player.getPassengers()) {
        // add returns false for a rider that is already hidden, so hideEntity runs once per rider.
        if (hidden.add(passenger.getUniqueId())) {
          player.hideEntity(Sylazo.getInstance(), passenger);
        }
      }
    }
    if (hidden == null) {
      return;
    }
    // When hiding is off, stillRiding stays empty, so every hidden rider is shown again.
    Set<UUID> stillRiding = new HashSet<>();
    if (hide) {
      for (Entity passenger : player.getPassengers()) {
        stillRiding.add(passenger.getUniqueId());
      }
    }
    for (UUID riderId : new HashSet<>(hidden)) {
      if (stillRiding.contains(riderId)) {
        continue;
      }
      // A rider that no longer exists is only dropped from the set, since there is nothing to
      // show.
      Entity rider = Bukkit.getEntity(riderId);
      if (rider != null) {
        player.showEntity(Sylazo.getInstance(), rider);
      }
      hidden.remove(riderId);
    }
    // Empty sets are removed, so a key in hiddenRiders always means at least one rider is hidden.
    if (hidden.isEmpty()) {
      hiddenRiders.remove(uuid);
    }
  }

  /**
   * Stops hiding a rider from its mount once it dismounts.
   *
   * @param mount The Sylazo that was ridden.
   * @param rider The entity that dismounted.
   */
  private void revealRider(Player mount, Entity rider) {
    Set<UUID> hidden = hiddenRiders.get(mount.getUniqueId());
    // Riders this class never hid are ignored, so dismounts it did not hide produce no showEntity
    // call.
    if (hidden == null || !hidden.remove(rider.getUniqueId())) {
      return;
    }
    if (hidden.isEmpty()) {
      hiddenRiders.remove(mount.getUniqueId());
    }
    // The bookkeeping is still updated while disabled; only the visibility call is skipped.
    if (Sylazo.getInstance().isEnabled()) {
      mount.showEntity(Sylazo.getInstance(), rider);
    }
  }

  @EventHandler
  public void onEntityDismountEvent(EntityDismountEvent event) {
    if (event.getDismounted() instanceof Player) {
      revealRider((Player) event.getDismounted(), event.getEntity());
    }
  }

  public boolean isMobMode(Player player) {
    return mobModeDominuses.contains(player.getUniqueId());
  }

  public void setMobMode(Player player, boolean mobMode) {
    if (mobMode) {
      // Entering mob mode first releases any entity the player is holding.
      Sylazo.getInstance().releaseHeldEntity(player.getUniqueId());
    }
    setMobModeByUUID(player.getUniqueId(), mobMode);
  }

  public void setMobModeByUUID(UUID uuid, boolean mobMode) {
    if (mobMode) {
      mobModeDominuses.add(uuid);
    } else {
      mobModeDominuses.remove(uuid);
    }
  }

  /**
   * @return A read-only view of the UUIDs of every Sylazo currently in mob mode.
   */
  public Set<UUID> getMobModeDominuses() {
    // The view follows later changes to mob mode, but callers cannot change it.
    return Collections.unmodifiableSet(mobModeDominuses);
  }

  /**
   * @return Every player with saved pre-disguise state or a pending redisguise.
   */
  public Set<UUID> getDisguiseStateOwners() {
    // A new set is returned, so callers can change it without touching the saved-state maps.
    Set<UUID> owners = new HashSet<>(savedGameModes.keySet());
    owners.addAll(savedMovementSpeeds.keySet());
    owners.addAll(savedJumpStrengths.keySet());
    owners.addAll(savedScales.keySet());
    owners.addAll(pendingRedisguiseEntity.keySet());
    return owners;
  }


  /**
   * Writes the saved pre-disguise state for one player under {@code base}:
   * <ul>
   *   <li>{@code previous_gamemode} — GameMode name of the pre-disguise game mode.</li>
   *   <li>{@code movement_speed} — pre-disguise movement speed.</li>
   *   <li>{@code jump_strength} — pre-disguise jump strength.</li>
   *   <li>{@code scale} — pre-disguise scale.</li>
   *   <li>{@code pending_redisguise} — UUID of the entity left behind on quit.</li>
   * </ul>
   */
  public void writeDisguiseState(YamlConfiguration yaml, String base, UUID uuid) {
    // Only cached values are written; a player with no saved state adds no keys under base.
    GameMode gm = savedGameModes.get(uuid);
    if (gm != null) {
      yaml.set(base + "previous_gamemode", gm.name());
    }
    Double speed = savedMovementSpeeds.get(uuid);
    if (speed != null) {
      yaml.set(base + "movement_speed", speed);
    }
    Double jump = savedJumpStrengths.get(uuid);
    if (jump != null) {
      yaml.set(base + "jump_strength", jump);
    }
    Double scale = savedScales.get(uuid);
    if (scale != null) {
      yaml.set(base + "scale", scale);
    }
    UUID pending = pendingRedisguiseEntity.get(uuid);
    if (pending != null) {
      yaml.set(base + "pending_redisguise", pending.toString());
    }
  }

  /**
   * Reads the state written by {@link #writeDisguiseState} into the cache maps for {@code uuid}.
   * Invalid game mode names or UUIDs are skipped.
   */
  public void readDisguiseState(ConfigurationSection sec, UUID uuid) {
    // A missing section leaves the caches as they are.
    if (sec == null) {
      return;
    }
    String gm = sec.getString("previous_gamemode");
    if (gm != null) {
      try {
        savedGameModes.put(uuid, GameMode.valueOf(gm));
      } catch (IllegalArgumentException ignored) {
      }
    }
    // contains is checked first so that a missing key is not stored as 0.0.
    if (sec.contains("movement_speed")) {
      savedMovementSpeeds.put(uuid, sec.getDouble("movement_speed"));
    }
    if (sec.contains("jump_strength")) {
      savedJumpStrengths.put(uuid, sec.getDouble("jump_strength"));
    }
    if (sec.contains("scale")) {
      savedScales.put(uuid, sec.getDouble("scale"));
    }
    String pending = sec.getString("pending_redisguise");
    if (pending != null) {
      try {
        pendingRedisguiseEntity.put(uuid, UUID.fromString(pending));
      } catch (IllegalArgumentException ignored) {
      }
    }
  }

  /**
   * Drops the saved disguise state for one player.
   */
  public void clearDisguiseState(UUID uuid) {
    // Quit-only state such as bowDrawingState or endermanAngry is left untouched here.
    ephemeralDisguise.remove(uuid);
    savedGameModes.remove(uuid);
    savedMovementSpeeds.remove(uuid);
    savedJumpStrengths.remove(uuid);
    savedScales.remove(uuid);
    pendingRedisguiseEntity.remove(uuid);
    mobModeDominuses.remove(uuid);
    inheritedEquipment.remove(uuid);
    disguisedLeftHanded.remove(uuid);
    disguiseRangedWeapon.remove(uuid);
    disguiseSwitchTarget.remove(uuid);
    mountSwitchCooldown.remove(uuid);
    mountRiders.remove(uuid);
    mountTemper.remove(uuid);
    mountMaxTemper.remove(uuid);
    disguiseModelWidths.remove(uuid);
  }

  /**
   * Drops the saved disguise state for all players.
   */
  public void clearPersistedState() {
    ephemeralDisguise.clear();
    savedGameModes.clear();
    savedMovementSpeeds.clear();
    savedJumpStrengths.clear();
    savedScales.clear();
    pendingRedisguiseEntity.clear();
    mobModeDominuses.clear();
    inheritedEquipment.clear();
    disguisedLeftHanded.clear();
    disguiseRangedWeapon.clear();
    disguiseSwitchTarget.clear();
    mountSwitchCooldown.clear();
    mountRiders.clear();
    mountTemper.clear();
    mountMaxTemper.clear();
    disguiseModelWidths.clear();
  }

  /**
   * Diffs {@code viewer}'s currently-hidden orb set (in {@link #hiddenXpOrbsByPlayer}) against
   * {@code frozenForPlayer}. New entries are hidden from the viewer; dropped entries are shown
   * again and removed from the per-player set. The per-player entry is removed once its set
   * is empty.
   *
   * @param viewer          the player who is viewing the orbs.
   * @param frozenForPlayer the orbs that should now be hidden from this player.
   */
  private void updateHiddenXpOrbs(Player viewer, Set<UUID> frozenForPlayer) {
    // While the plugin is disabled nothing is hidden or shown, because hideEntity and showEntity
    // need an enabled plugin.
    if (!Sylazo.getInstance().isEnabled()) return;
    Set<UUID> hidden = hiddenXpOrbsByPlayer.get(viewer.getUniqueId());
    if (hidden == null) {
      // With nothing to hide and no existing entry, no empty set is created.
      if (frozenForPlayer.isEmpty()) return;
      hidden = new HashSet<>();
      hiddenXpOrbsByPlayer.put(viewer.getUniqueId(), hidden);
    }
    // Hide newly-frozen orbs.
    for (UUID orbId : frozenForPlayer) {
      // add returns false for orbs already hidden, so each orb is hidden only once.
      if (hidden.add(orbId)) {
        Entity orb = Bukkit.getEntity(orbId);
        if (orb != null) {
          viewer.hideEntity(Sylazo.getInstance(), orb);
        }
      }
    }
    // Re-show any previously-hidden orb that no longer needs hiding.
    for (UUID orbId : new HashSet<>(hidden)) {
      if (!frozenForPlayer.contains(orbId)) {
        Entity orb = Bukkit.getEntity(orbId);
        if (orb != null) {
          viewer.showEntity(Sylazo.getInstance(), orb);
        }
        // The entry is dropped even if the orb no longer exists, so despawned orbs do not stay in
        // the set.
        hidden.remove(orbId);
      }
    }
    if (hidden.isEmpty()) {
      hiddenXpOrbsByPlayer.remove(viewer.getUniqueId());
    }
  }

  /**
   * Applies or reverts invisibility for the disguised player. When hiding, a viewer only
   * loses sight of the player if the player's config hides them from that kind of viewer
   * (Sylazo or ordinary player).
   *
   * @param player the disguised player whose invisibility is being applied.
   * @param invis  {@code true} to hide, {@code false} to show.
   */
  public void invisStatus(Player player, boolean invis) {
    Sylazo plugin = Sylazo.getInstance();
    if (!plugin.isEnabled()) return;
    Sylazo.SylazoConfig cfg = plugin.getPlayerConfig(player.getUniqueId());
    for (Player viewer : Bukkit.getOnlinePlayers()) {
      // The player's own view is never changed.
      if (viewer.equals(player)) continue;
      if (invis) {
        boolean recipIsSylazo = isSylazo(viewer);
        // Whether a viewer is hidden from depends on the viewer's kind: a Sylazo viewer follows
        // isSylazoInvisible, any other viewer follows isPlayersInvisible.
        boolean shouldHide = recipIsSylazo ? cfg.isSylazoInvisible() : cfg.isPlayersInvisible();
        if (shouldHide) viewer.hidePlayer(plugin, player);
      } else {
        // Showing happens for every viewer, whatever the config, so it also undoes hides made
        // under earlier settings.
        viewer.showPlayer(plugin, player);
      }
    }
  }

  /**
   * Cleans up the quitting player's state. A disguised Sylazo is undisguised, the entity left
   * behind is remembered for a later re-disguise, and its riders get their ride state resynced.
   *
   * @param event the {@link PlayerQuitEvent} triggered by the server
   */
  @EventHandler
  public void onPlayerQuitEvent(PlayerQuitEvent event) {
    final Player player = event.getPlayer();
    preWorldChangeLocation.remove(player.getUniqueId());
    // Reveal the quitting player to every mount hiding it
    for (UUID mountUuid : new HashSet<>(hiddenRiders.keySet())) {
      final Player mount = Bukkit.getPlayer(mountUuid);
      if (mount != null) {
        revealRider(mount, player);
      }
    }

    if (isSylazo(player)) {
      // Riders are collected from both the tracked set and the live passengers before
      // undisguising, because the tracked entry is removed first.
      Set<UUID> quitRiders = new HashSet<>(mountRiders.getOrDefault(player.getUniqueId(), Set.of()));
      for (Entity passenger : player.getPassengers()) {
        quitRiders.add(passenger.getUniqueId());
      }
      mountRiders.remove(player.getUniqueId());

      // Remember the entity left behind for re-disguise
      LivingEntity leftBehind = undisguise(player, false, true, false);
      if (leftBehind != null) {
        pendingRedisguiseEntity.put(player.getUniqueId(), leftBehind.getUniqueId());
        Sylazo.getInstance().saveSylazo();
      }

      // Resync the former riders one tick later
      for (UUID riderUuid : quitRiders) {
        Player rider = Bukkit.getPlayer(riderUuid);
        if (rider == null) {
          continue;
        }
        // Resync runs one tick later, after the quit has finished, and only for riders still
        // online.
        Bukkit.getScheduler().runTaskLater(
            Sylazo.getInstance(),
            () -> Sylazo.getInstance().resyncRideState(rider),
            1L);
      }
    }
    // Cleanup
    vineEvents.remove(player.getUniqueId());
    spiderVineLocations.remove(player.getUniqueId());
    // provokedMobs holds mob UUIDs, so removing the player's UUID usually has no effect; provoked
    // entries expire through the scheduled task instead.
    provokedMobs.remove(player.getUniqueId());
    beesStung.remove(player.getUniqueId());
    armadilloRolled.remove(player.getUniqueId());
    bowDrawingState.remove(player.getUniqueId());
    aquaticDryTimer.remove(player.getUniqueId());
    inheritedEquipment.remove(player.getUniqueId());
    disguisedLeftHanded.remove(player.getUniqueId());
    disguiseRangedWeapon.remove(player.getUniqueId());
    disguiseSwitchTarget.remove(player.getUniqueId());
    mountSwitchCooldown.remove(player.getUniqueId());
    mountTemper.remove(player.getUniqueId());
    mountMaxTemper.remove(player.getUniqueId());
    endermanAngry.remove(player.getUniqueId());
    endermanAngryUntil.remove(player.getUniqueId());
    hiddenXpOrbsByPlayer.remove(player.getUniqueId());
    hiddenRiders.remove(player.getUniqueId());
  }

  /**
   * Prevents mobs from targeting disguised Sylazo, with per-toggle override
   * for vanilla-natural prey.
   *
   * @param event event
   */
  @EventHandler
  public void onEntityTargetEvent(EntityTargetEvent event) {
    final Entity targetEntity = event.getTarget();
    // Backing merchants are never targeted
    if (targetEntity != null && backingMerchant.containsValue(targetEntity)) {
      event.setCancelled(true);
      return;
    }
    if (targetEntity instanceof Player target && isSylazo(target)) {
      if (Sylazo.getInstance().getPlayerConfig(target.getUniqueId()).isVanillaFidelity()) {
        // A provoked mob may target the Sylazo
        if (provokedMobs.contains(event.getEntity().getUniqueId())) return;
        // Vanilla-natural prey may be targeted
        final Disguise d = DisguiseAPI.getDisguise(target);
        if (d != null && isNaturalPrey(event.getEntity().getType(), d.getType())) return;
      }
      event.setCancelled(true);
    }
  }

  /**
   * Cancels game events caused by a Warden-disguised Sylazo when a Warden is nearby.
   */
  @EventHandler
  public void onGenericGameEvent(GenericGameEvent event) {
    if (!(event.getEntity() instanceof Player player) || !isSylazo(player)) return;
    Disguise d = DisguiseAPI.getDisguise(player);
    if (d == null || d.getType() != DisguiseType.WARDEN) return;
    double radius = event.getRadius();
    // Cancel only when a Warden entity is within the radius.
    for (Entity e : event.getLocation().getWorld().getNearbyEntities(event.getLocation(), radius, radius, radius)) {
      if (e instanceof Warden) {
        event.setCancelled(true);
        return;
      }
    }
  }

  /**
   * Blocks Warden-caused effects for Warden disguises, and poison for spider, cave spider,
   * iron golem and undead-family disguises.
   */
  @EventHandler
  public void onEntityPotionEffectEvent(EntityPotionEffectEvent event) {
    if (!(event.getEntity() instanceof Player player) || !isSylazo(player)) return;
    Disguise d = DisguiseAPI.getDisguise(player);
    if (d == null) return;
    if (event.getCause() == EntityPotionEffectEvent.Cause.WARDEN
        && d.getType() == DisguiseType.WARDEN) {
      event.setCancelled(true);
      return;
    }
    // Poison immunity
    if ((event.getAction() == EntityPotionEffectEvent.Action.ADDED
        || event.getAction() == EntityPotionEffectEvent.Action.CHANGED)
        && event.getNewEffect() != null
        && event.getNewEffect().getType().equals(PotionEffectType.POISON)) {
      if (d.getType() == DisguiseType.SPIDER || d.getType() == DisguiseType.CAVE_SPIDER
          || d.getType() == DisguiseType.IRON_GOLEM
          || isUndeadFamilyDisguise(d.getType())) {
        event.setCancelled(true);
      }
    }
  }

  /**
   * Cancels all non-magic regeneration for disguised Sylazo.
   */
  @EventHandler
  public void onEntityRegainHealthEvent(EntityRegainHealthEvent event) {
    final Entity entity = event.getEntity();
    if (entity instanceof Player player && isSylazo(player)) {
      // Magic healing is still allowed
      if (event.getRegainReason() == EntityRegainHealthEvent.RegainReason.MAGIC) {
        return;
      }
      event.setCancelled(true);
    }
  }

  /**
   * Arrow hits by a Sylazo:
   *
   * <ul>
   *   <li>Ranged skeleton disguises deal a fixed 2 damage.</li>
   *   <li>A mob hit by a disguised Sylazo is marked as provoked for 200 ticks, so
   *       {@link #onEntityTargetEvent} lets it target the shooter when vanilla fidelity
   *       is on.</li>
   * </ul>
   */
  @EventHandler
  public void arrowNerf(EntityDamageByEntityEvent event) {
    if (!(event.getDamager() instanceof Arrow arrow)) return;
    if (!(arrow.getShooter() instanceof Player shooter)) return;
    if (!isSylazo(shooter)) return;

    Disguise disguise = DisguiseAPI.getDisguise(shooter);
    if (disguise != null && isRangedSkeletonDisguise(disguise.getType())) {
      // Fixed damage replaces whatever the arrow would have dealt, including bow enchantments.
      event.setDamage(2.0);
    }

    if (disguise != null && event.getEntity() instanceof Mob hostileMob) {
      UUID mobUuid = hostileMob.getUniqueId();
      // Each hit schedules its own removal after 200 ticks, so an earlier timer can clear a mob
      // that was hit again more recently.
      provokedMobs.add(mobUuid);
      Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> provokedMobs.remove(mobUuid), 200L);
    }

  }

  /**
   * Per-disguise damage handling for Sylazo:
   * <ul>
   *   <li>Without a disguise all damage is cancelled.</li>
   *   <li>Fire-immune disguises ignore fire, fire tick, lava and hot floor damage.</li>
   *   <li>An armored Wither ignores arrows.</li>
   *   <li>Fall-immune disguises ignore falls; Goat and Frog fall damage is reduced by 10 and 5.</li>
   *   <li>Witch magic damage is cut to 15%.</li>
   * </ul>
   * A hit that would kill the player is instead turned into a mob death: death sound, the
   * disguised mob's loot (and a nether star for the Wither), an experience orb when killed by
   * a player, then the player is undisguised.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onEntityDamageEvent(EntityDamageEvent event) {
    final Entity entity = event.getEntity();
    if (!(entity instanceof Player player) || !isSylazo(player)) return;
    final Disguise disguise = DisguiseAPI.getDisguise(entity);
    // A Sylazo with no disguise takes no damage at all.
    if (disguise == null) {
      event.setCancelled(true);
      return;
    }
    // Per-disguise damage-cause override
    final EntityDamageEvent.DamageCause cause = event.getCause();
    if ((isFireImmuneDisguise(disguise.getType()) && (cause == EntityDamageEvent.DamageCause.FIRE
        || cause == EntityDamageEvent.DamageCause.FIRE_TICK
        || cause == EntityDamageEvent.DamageCause.LAVA || cause == EntityDamageEvent.DamageCause.HOT_FLOOR))) {
      event.setCancelled(true);
      // Fire ticks are cleared too, so the player stops burning visibly even though the damage is
      // ignored.
      entity.setFireTicks(0);
      return;
    }

    if (disguise.getType() == DisguiseType.WITHER) {
      if (witherArmored(player)
          && event instanceof EntityDamageByEntityEvent ed &&
          ed.getDamager() instanceof AbstractArrow) {
        event.setCancelled(true);
        return;
      }
    }

    // Fall-damage immunity.
    if (cause == EntityDamageEvent.DamageCause.FALL) {
      if (isFallImmuneDisguise(disguise.getType())) {
        event.setCancelled(true);
        return;
      }
      // Goat / Frog attenuation
      double attenuate = disguise.getType() == DisguiseType.GOAT ? 10.0
          : disguise.getType() == DisguiseType.FROG ? 5.0 : 0.0;
      if (attenuate > 0.0) {
        // Damage at or below the reduction is cancelled outright rather than set to zero or below;
        // e.g. a goat taking 12 fall damage ends up with 2, and one taking 8 takes none.
        if (event.getDamage() <= attenuate) {
          event.setCancelled(true);
          return;
        }
        event.setDamage(event.getDamage() - attenuate);
      }
    }


    // Witch: 15% of original magic damage.
    if (disguise.getType() == DisguiseType.WITCH && cause == EntityDamageEvent.DamageCause.MAGIC) {
      // E.g. 6 magic damage becomes 0.9.
      event.setDamage(event.getDamage() * 0.15);
    }

    // Uses the final damage after armor and the reductions above, so a lethal hit is judged on
    // what would really be taken.
    final double finalHealth = player.getHealth() - event.getFinalDamage();
    if (finalHealth <= 0) {
      // Zeroing the damage keeps the player alive; the kill is staged as a mob death instead, and
      // the player is undisguised at the end.
      event.setDamage(0);
      entity.setFireTicks(0);
      if (event instanceof EntityDamageByEntityEvent ed && ed.getDamager() instanceof Player) {
        final Location location = entity.getLocation();
        // The orb and explosion particles appear 10 ticks later, at the location captured now, and
        // only for a kill by a player.
        Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
          ExperienceOrb orb = (ExperienceOrb) location.getWorld().spawnEntity(location,
              EntityType.EXPERIENCE_ORB);
          orb.setExperience(10);
          entity.getWorld().spawnParticle(
              Particle.EXPLOSION,
              entity.getLocation(),
              10,
              0.0D,
              0.0D,
              0.0D,
              0.0D);
        }, 10L);
      }

      try {
        // Builds the sound name from the disguised entity type, e.g. ZOMBIE gives
        // ENTITY_ZOMBIE_DEATH; types with no matching constant throw IllegalArgumentException and
        // play no sound.
        Sound sound = Sound.valueOf("ENTITY_" + disguise.getType().getEntityType().name() + "_DEATH");
        entity.getWorld().playSound(entity.getLocation(), sound, 1.0f, 1.0f);
      } catch (IllegalArgumentException ignored) {
      }

      // A real entity of the disguised type is spawned at y -100 only so its loot table can be
      // read and used as the looted entity, then removed once the loot is dropped.
      final Entity tempEntity = entity.getWorld().spawnEntity(new Location(entity.getWorld(), 0, -100, 0), disguise.getType().getEntityType());
      tempEntity.setFireTicks(entity.getFireTicks());
      if (tempEntity instanceof Lootable lootable) {
        LootTable lootTable = lootable.getLootTable();
        if (lootTable != null) {
          // Loot is credited to the attacking player when there is one; otherwise the disguised
          // player counts as the killer, so their own luck and looting apply.
          final Player killer = event instanceof EntityDamageByEntityEvent && ((EntityDamageByEntityEvent) event).getDamager() instanceof Player
              ? (Player) ((EntityDamageByEntityEvent) event).getDamager()
              : player;
          final LootContext.Builder contextBuilder = new LootContext.Builder(entity.getLocation())
              .lootedEntity(tempEntity)
              .killer(killer);
          // Luck → contextBuilder
          AttributeInstance luck = killer.getAttribute(Attribute.LUCK);
          if (luck != null) {
            contextBuilder.luck((float) luck.getValue());
          }

          // Looting → contextBuilder
          contextBuilder.lootingModifier(killer.getInventory().getItemInMainHand().getEnchantmentLevel(Enchantment.LOOTING));
          final LootContext context = contextBuilder.build();
          // Loot
          for (ItemStack loot : lootTable.populateLoot(random, context)) {
            entity.getWorld().dropItemNaturally(entity.getLocation(), loot);
          }
        }
      }
      tempEntity.remove();

      // Wither specifics
      if (disguise.getType() == DisguiseType.WITHER) {
        entity.getWorld().dropItemNaturally(entity.getLocation(), new ItemStack(Material.NETHER_STAR));
      }
      undisguise(player, false, false, true);
    }
  }



    /**
     * Handles melee hits by a Sylazo: undisguising, disguising as a struck mob,
     * the disguise's own melee damage and effects, and recording struck mobs.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamageByEntityEvent(EntityDamageByEntityEvent event) {
        if (event.isCancelled()) return;

        Entity damaged = event.getEntity();
        Entity damager = event.getDamager();

        // Every path in this branch returns, so hits by non-Sylazo damagers fall through
        // untouched.
        if (damager instanceof Player player && isSylazo(player)) {
            // Ability damage only marks the struck mob as provoked.
            if (abilityDamageInProgress) {
                if (damaged instanceof Mob mob) {
                    UUID mobId = mob.getUniqueId();
                    provokedMobs.add(mobId);
                    // Each hit schedules its own removal. A second hit within 200 ticks does not
                    // extend the window, because the first scheduled removal still clears the
                    // entry.
                    Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(),
                            () -> provokedMobs.remove(mobId), 200L);
                }
                return;
            }

            Disguise currentDisguise = DisguiseAPI.getDisguise(player);
            boolean holdingSylazoItem = ItemUtils.isPluginItem(player.getInventory().getItemInMainHand());
            boolean holdingUndisguiser = ItemUtils.isSimilar(player.getInventory().getItemInMainHand(), Items.getUndisguiser());

            // Player targets get their own rules and return early, so a struck player is never
            // recorded as a provoked mob.
            if (damaged instanceof Player) {
                // Striking a player: the undisguiser undisguises, disguised strikes deal
                // the mob's melee damage, and undisguised hits with plugin items are cancelled.
                if (currentDisguise != null && holdingUndisguiser) {
                    event.setCancelled(true);
                    undisguise(player, false, true, true);
                    player.sendMessage(Lang.get(player, "mob.undisguised"));
                } else if (currentDisguise != null) {
                    // Bees lose their stinger in melee, even against players
                    if (beeStingSpent(player)) {
                        event.setCancelled(true);
                        return;
                    }
                    // Holding an inherited weapon keeps the item's own damage instead of the mob's
                    // melee value.
                    if (!isInheritedWeapon(player.getInventory().getItemInMainHand()))
                        event.setDamage(MobDamage.getMeleeDamage(damager.getWorld().getDifficulty(),
                                currentDisguise.getType()));
                    // Iron golems slam enemies into the air
                    if (currentDisguise.getType() == DisguiseType.IRON_GOLEM && event.getDamage() > 0)
                        Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> damaged.setVelocity(damaged.getVelocity().setY(1)), 2L);
                    // Bee
                    if (currentDisguise.getType() == DisguiseType.BEE && damaged instanceof LivingEntity target)
                        handleBeeSting(player, target);
                    // Wither
                    if (currentDisguise.getType() == DisguiseType.WITHER && damaged instanceof LivingEntity withered) {
                        int ticks = witherEffectTicks(player);
                        if (ticks > 0)
                            withered.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, ticks, 1));
                    }
                } else if (holdingSylazoItem) {
                    // Plugin-item hit without disguise
                    event.setCancelled(true);
                }
                return;
            }

            if (currentDisguise == null) {
                // Only a sneaking, empty-handed strike on a valid target disguises. The hit is
                // cancelled so the mob is not damaged by the strike.
                if (player.isSneaking() && isTransformableTarget(damaged) && player.getInventory().getItemInMainHand().getType() == Material.AIR) {
                    event.setCancelled(true);
                    disguise(player, (LivingEntity) damaged);
                } else if (holdingSylazoItem) {
                    // Plugin-item hit without disguise
                    event.setCancelled(true);
                }
                return;
            }
            if (holdingUndisguiser) {
                event.setCancelled(true);
                undisguise(player, false, true, true);
                player.sendMessage(Lang.get(player, "mob.undisguised"));
                return;
            }
            // Bees lose their stinger in melee
            if (beeStingSpent(player)) {
                event.setCancelled(true);
                return;
            }
            // Disguised melee hits deal the mob's own damage unless the Sylazo holds
            // one of its inherited drops
            if (!isInheritedWeapon(player.getInventory().getItemInMainHand()))
                event.setDamage(MobDamage.getMeleeDamage(damager.getWorld().getDifficulty(), currentDisguise.getType()));
            // Iron golems slam enemies into the air
            if (currentDisguise.getType() == DisguiseType.IRON_GOLEM && event.getDamage() > 0)
                Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> damaged.setVelocity(damaged.getVelocity().setY(1)), 2L);
            // Bee
            if (currentDisguise.getType() == DisguiseType.BEE && damaged instanceof LivingEntity target)
                handleBeeSting(player, target);
            // Wither
            if (currentDisguise.getType() == DisguiseType.WITHER && damaged instanceof LivingEntity withered) {
                int ticks = witherEffectTicks(player);
                if (ticks > 0)
                    withered.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, ticks, 1));
            }
            // A struck mob counts as provoked for 200 ticks.
            if (damaged instanceof Mob mob) {
                UUID mobId = mob.getUniqueId();
                provokedMobs.add(mobId);
                Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(),
                        () -> provokedMobs.remove(mobId), 200L);
            }
            return;
        }

    }

    /**
     * Records a projectile a Sylazo launches as its own ability shot, and drops the
     * record after 200 ticks.
     */
    private void trackAbilityProjectile(Projectile projectile) {
        UUID id = projectile.getUniqueId();
        abilityProjectileTicks.put(id, Bukkit.getCurrentTick());
        Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> abilityProjectileTicks.remove(id), 200L);
    }

    /** Whether this is one of the Sylazo' own ability shots, still inside the grace window. */
    private boolean withinOwnProjectileGrace(Projectile projectile) {
        Integer launched = abilityProjectileTicks.get(projectile.getUniqueId());
        // The grace covers at most 10 ticks after launch; after that the Sylazo can be hurt by
        // its own shot. Records themselves are dropped after 200 ticks.
        return launched != null && Bukkit.getCurrentTick() - launched <= OWN_PROJECTILE_GRACE_TICKS;
    }

    /** A Sylazo can't harm itself with its own ability projectiles right after launching them. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onOwnProjectileDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isSylazo(player)) return;
        if (event.getDamager() instanceof Projectile proj
                && player.equals(proj.getShooter()) && withinOwnProjectileGrace(proj))
            event.setCancelled(true);
    }

    /** Whoever deflects a Sylazo' projectile becomes its shooter, and it loses its grace. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileDeflected(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Projectile proj)) return;
        if (!(proj.getShooter() instanceof Player shooter) || !isSylazo(shooter)) return;
        Entity damager = event.getDamager();
        // Only a damager other than the shooter that can itself be a shooter takes over the
        // projectile. Dropping the launch record ends the grace, so the deflected shot can hurt
        // the Sylazo.
        if (!damager.equals(shooter) && damager instanceof ProjectileSource deflector) {
            abilityProjectileTicks.remove(proj.getUniqueId());
            proj.setShooter(deflector);
        }
    }

    private static boolean isBossBarDisguise(DisguiseType type) {
        return type == DisguiseType.WITHER || type == DisguiseType.ENDER_DRAGON;
    }

    private static BossBar createBossBar(DisguiseType type, String language) {
        if (type == DisguiseType.ENDER_DRAGON)
            return Bukkit.createBossBar(Lang.mobTitle(language, EntityType.ENDER_DRAGON),
                    BarColor.PINK, BarStyle.SOLID, BarFlag.PLAY_BOSS_MUSIC, BarFlag.CREATE_FOG);
        return Bukkit.createBossBar(Lang.mobTitle(language, EntityType.WITHER),
                BarColor.PURPLE, BarStyle.SOLID, BarFlag.DARKEN_SKY);
    }

    /** Shows nearby players a boss bar for the disguise, one bar per language. */
    private void updateBossBar(Player player, DisguiseType type) {
        // A change of form drops all bars, because each bar's colour, style and flags are fixed
        // when it is created.
        if (bossBarTypes.get(player.getUniqueId()) != type)
            removeBossBar(player.getUniqueId());
        bossBarTypes.put(player.getUniqueId(), type);

        EntityType entityType = type.getEntityType();

        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        double maxHealthValue = maxHealth != null ? maxHealth.getValue() : player.getHealth();
        // Progress is clamped to 0..1 as the boss bar requires, and it is 0 when max health is not
        // positive.
        double progress = maxHealthValue <= 0 ? 0 : Math.max(0, Math.min(1, player.getHealth() / maxHealthValue));

        // Each in-range spectator is grouped by the language of their own client.
        Map<String, List<Player>> groups = new HashMap<>();
        for (Player other : player.getWorld().getPlayers()) {
            if (other.getUniqueId().equals(player.getUniqueId())) continue;
            if (!other.canSee(player)) continue;
            // Only players within 64 blocks see the bar; distance is compared squared, against
            // 4096.
            if (other.getLocation().distanceSquared(player.getLocation()) > BOSS_BAR_RANGE_SQUARED) continue;
            groups.computeIfAbsent(Lang.languageOf(other), l -> new ArrayList<>()).add(other);
        }

        Map<String, BossBar> bars = bossBars.computeIfAbsent(player.getUniqueId(), u -> new HashMap<>());
        // Hide bars from the owner, and empty those whose language no viewer has any more
        for (Map.Entry<String, BossBar> entry : bars.entrySet()) {
            // The owner is removed from every bar each update, so they never see their own boss
            // bar.
            entry.getValue().removePlayer(player);
            if (!groups.containsKey(entry.getKey()))
                entry.getValue().removeAll();
        }
        for (Map.Entry<String, List<Player>> entry : groups.entrySet()) {
            BossBar bar = bars.computeIfAbsent(entry.getKey(), l -> createBossBar(type, l));
            bar.setTitle(Lang.mobTitle(entry.getKey(), entityType));
            bar.setProgress(progress);
            // Drop every viewer who is no longer in this language group
            for (Player existing : new ArrayList<>(bar.getPlayers()))
                if (!entry.getValue().contains(existing)) bar.removePlayer(existing);
            for (Player viewer : entry.getValue())
                if (!bar.getPlayers().contains(viewer)) bar.addPlayer(viewer);
        }
    }

    /** Removes a player's boss bars once the toggle has been switched off. */
    public void refreshBossBar(Player player) {
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isShowBossBar())
            removeBossBar(player.getUniqueId());
    }

    private void removeBossBar(UUID uuid) {
        bossBarTypes.remove(uuid);
        Map<String, BossBar> bars = bossBars.remove(uuid);
        if (bars == null) return;
        for (BossBar bar : bars.values()) bar.removeAll();
    }

    /**
     * Wither effect length of a wither hit: 10 seconds without vanilla fidelity;
     * with it, none on easy or peaceful, 10 seconds on normal and 40 on hard.
     */
    private int witherEffectTicks(Player player) {
        // 4 * 50 ticks is 10 seconds and 16 * 50 is 40 seconds at 20 ticks per second.
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) return 4 * 50;
        Difficulty difficulty = player.getWorld().getDifficulty();
        if (difficulty == Difficulty.HARD) return 16 * 50;
        if (difficulty == Difficulty.NORMAL) return 4 * 50;
        return 0;
    }

    /** The wither is armoured below half health. */
    private static boolean witherArmored(Player player) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        // With no max-health attribute, the wither never counts as armoured.
        return maxHealth != null && player.getHealth() < maxHealth.getValue() / 2;
    }

    /** Shows the wither's health as 300 points scaled by the Sylazo' health fraction. */
    private void updateWitherArmor(Player player, Disguise disguise) {
        if (!(disguise.getWatcher() instanceof LivingWatcher watcher)) return;
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        double maxHealthValue = maxHealth != null ? maxHealth.getValue() : player.getHealth();
        double ratio = maxHealthValue <= 0 ? 0 : Math.max(0, Math.min(1, player.getHealth() / maxHealthValue));
        // With 10 of 20 health, the wither shows 300 * 0.5 = 150.
        float newHealth = (float) (WITHER_CLIENT_MAX_HEALTH * ratio);
        // Throttle the packet: only send updates for noticeable changes
        if (Math.abs(watcher.getHealth() - newHealth) >= 0.5f)
            watcher.setHealth(newHealth);
    }

    /** An armoured wither breaks the blocks around it, with drops, when mob griefing is on. */
    private void breakWitherBlocks(Player player) {
        if (!witherArmored(player)) return;
        // A missing mob-griefing value counts as off.
        if (!Boolean.TRUE.equals(player.getWorld().getGameRuleValue(GameRule.MOB_GRIEFING))) return;

        Block central = player.getLocation().getBlock();
        // The column of broken blocks rises from the feet up to the hitbox height, at least 1
        // block, plus one more layer, across the 3 by 3 around the player.
        int height = Math.max(1, (int) Math.floor(player.getBoundingBox().getHeight()));
        boolean broke = false;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= height; dy++) {
                    Block block = central.getRelative(dx, dy, dz);
                    // Air, liquids and wither-immune blocks are left alone
                    if (block.getType().isAir() || block.isLiquid()
                            || Tag.WITHER_IMMUNE.isTagged(block.getType()))
                        continue;
                    block.breakNaturally();
                    broke = true;
                }
        if (broke)
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_BREAK_BLOCK, 1, 1);
    }

    /**
     * Intersects the disguise model's outer bounds against incoming projectiles,
     * as the player's own hitbox is narrower than a wide disguise.
     */
    private void catchWideDisguiseProjectiles(Player player, double modelWidth) {
        BoundingBox hitbox = player.getBoundingBox();
        double halfWidth = modelWidth / 2;
        // A model no wider than the real hitbox needs no extra check, since vanilla collision
        // already covers it.
        if (halfWidth <= hitbox.getWidthX() / 2) return;

        Location eye = player.getLocation();
        BoundingBox outer = new BoundingBox(eye.getX() - halfWidth, hitbox.getMinY(), eye.getZ() - halfWidth,
                eye.getX() + halfWidth, hitbox.getMaxY(), eye.getZ() + halfWidth);

        // The search reaches 2 blocks beyond the model on each axis so projectiles about to enter
        // it within this tick are found.
        for (Entity nearby : player.getNearbyEntities(halfWidth + 2, hitbox.getHeight() + 2, halfWidth + 2)) {
            if (!(nearby instanceof Projectile proj)) continue;
            // Its own fresh ability shots pass through
            if (player.equals(proj.getShooter()) && withinOwnProjectileGrace(proj)) continue;
            Vector velocity = proj.getVelocity();
            // A projectile that is almost still has no usable direction to normalise and is
            // skipped.
            if (velocity.lengthSquared() < 1.0E-6) continue;
            // Already inside the actual hitbox: the normal collision handles it
            if (hitbox.contains(proj.getLocation().toVector())) continue;

            Vector velocityDir = velocity.clone().normalize();
            Vector pos = proj.getLocation().toVector();
            // A projectile counts when it is already inside the model bounds or will reach them
            // within one tick of travel, as the ray length is its speed.
            if (!outer.contains(pos) && outer.rayTrace(pos, velocityDir, velocity.length()) == null)
                continue;

            resolveWideDisguiseHit(player, proj, velocity, velocityDir, hitbox);
        }
    }

    /**
     * Resolves a projectile that struck the wide disguise model: large fireballs
     * and wither skulls explode at the player, the rest are moved to just before
     * the hitbox entry point, keeping their velocity.
     */
    private void resolveWideDisguiseHit(Player player, Projectile proj, Vector velocity, Vector velocityDir, BoundingBox hitbox) {
        // The cast starts one block further out than the largest hitbox dimension, back along the
        // flight direction from the hitbox centre, so the ray always begins outside the box. For a
        // 0.6 by 1.8 box that is a 2.8-block span.
        double span = Math.max(hitbox.getHeight(), Math.max(hitbox.getWidthX(), hitbox.getWidthZ())) + 1;
        Vector cast = hitbox.getCenter().subtract(velocityDir.clone().multiply(span));
        RayTraceResult trace = hitbox.rayTrace(cast, velocityDir, span);
        // If the trace misses, the cast origin is used, which still lies on the flight line
        // outside the box.
        Vector hitPos = trace != null ? trace.getHitPosition() : cast;
        Location hit = hitPos.subtract(velocityDir.clone().multiply(0.1)).toLocation(player.getWorld());

        if (proj instanceof LargeFireball || proj instanceof WitherSkull) {
            Explosive explosive = (Explosive) proj;
            boolean breakBlocks = Boolean.TRUE.equals(player.getWorld().getGameRuleValue(GameRule.MOB_GRIEFING));
            // If the explosion did not hurt the player, deal its damage directly
            double healthBefore = player.getHealth();
            player.getWorld().createExplosion(player.getLocation(), explosive.getYield(),
                    explosive.isIncendiary(), breakBlocks, proj);
            if (player.getHealth() >= healthBefore)
                player.damage(14 * explosive.getYield() + 1, proj);
            // The projectile is removed after exploding so it can't land a second hit through the
            // real hitbox.
            proj.remove();
            return;
        }

        hit.setDirection(velocity);
        // The projectile is placed 0.1 blocks short of where its flight line enters the real
        // hitbox, so on its next tick it strikes the player through normal collision; the velocity
        // is set again after the teleport so the shot keeps its speed and heading.
        proj.teleport(hit);
        proj.setVelocity(velocity);
    }

    @EventHandler
    public void onPlayerTeleportEvent(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        if (!isSylazo(player) || DisguiseAPI.getDisguise(player) == null) return;
        // Only world-crossing teleports record the departure point.
        if (event.getTo() == null) return;
        // A teleport within the same world is ignored; only a world change needs the spot where
        // the mob is left behind.
        if (event.getFrom().getWorld() == event.getTo().getWorld()) return;
        preWorldChangeLocation.put(player.getUniqueId(), event.getFrom().clone());
    }

    /** On a Sylazo changing worlds, the disguised mob is left behind in the old world and the disguise dropped. */
    @EventHandler
    public void onPlayerChangedWorldEvent(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        if (!isSylazo(player)) return;

        Disguise ownedDisguise = DisguiseAPI.getDisguise(player);
        // An ephemeral disguise leaves no mob behind, but it is still undisguised below.
        if (ownedDisguise != null && !ephemeralDisguise.contains(player.getUniqueId())) {
            // The recorded pre-teleport position is used; the old world's spawn otherwise.
            Location spawnLoc = preWorldChangeLocation.remove(player.getUniqueId());
            if (spawnLoc == null)
                spawnLoc = event.getFrom().getSpawnLocation();
            event.getFrom().spawnEntity(spawnLoc, ownedDisguise.getType().getEntityType());
        }
        undisguise(player, false, false, true);
        if (isMobMode(player)) giveHotbar(player);
    }

    /** Zombie disguises wear armour they pick up; allays and the pickup setting limit other pickups. */
    @EventHandler
    public void onEntityPickupItemEvent(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isSylazo(player)) return;

        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise != null) {
            DisguiseType type = disguise.getType();
            ItemStack item = event.getItem().getItemStack();
            Material mat = item.getType();
            // Zombies and their kin put on armour
            if (isZombieVariant(type) && isArmorMaterial(mat)) {
                event.setCancelled(true);
                String name = mat.name();
                ItemStack current = name.endsWith("_HELMET") ? player.getInventory().getHelmet()
                        : name.endsWith("_CHESTPLATE") ? player.getInventory().getChestplate()
                        : name.endsWith("_LEGGINGS") ? player.getInventory().getLeggings()
                        : player.getInventory().getBoots();
                // The pickup is already cancelled, so an occupied slot leaves the ground item
                // untouched.
                if (current != null) return; // only free slots are filled
                ItemStack toEquip = item.clone();
                toEquip.setAmount(1);
                ItemStack original = toEquip.clone();
                // The worn copy is marked as a plugin item, while the unmarked copy is kept in the
                // record of inherited armour.
                ItemUtils.markPluginItem(toEquip);
                // Remember the unmarked piece for its armour slot
                int armorSlot = name.endsWith("_HELMET") ? 3
                        : name.endsWith("_CHESTPLATE") ? 2 : name.endsWith("_LEGGINGS") ? 1 : 0;
                inheritedEquipment.computeIfAbsent(player.getUniqueId(), u -> new ItemStack[6])[armorSlot] = original;
                if (name.endsWith("_HELMET")) player.getInventory().setHelmet(toEquip);
                else if (name.endsWith("_CHESTPLATE")) player.getInventory().setChestplate(toEquip);
                else if (name.endsWith("_LEGGINGS")) player.getInventory().setLeggings(toEquip);
                else player.getInventory().setBoots(toEquip);
                Item groundItem = event.getItem();
                // Only one piece is taken; the rest of the stack stays on the ground with its
                // amount reduced by one.
                if (item.getAmount() <= 1) groundItem.remove();
                else {
                    ItemStack remaining = item.clone();
                    remaining.setAmount(item.getAmount() - 1);
                    groundItem.setItemStack(remaining);
                }
                return;
            }
            if (type == DisguiseType.ALLAY) {
                // In vanilla fidelity an allay already holding a loose item picks up nothing more
                if (Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()
                        && hasLooseItem(player))
                    event.setCancelled(true);
                return;
            }
        }
        // Without a matching disguise rule, the player's pickup setting decides, whether disguised
        // or not.
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isAllowPickups()) {
            event.setCancelled(true);
        }
    }

    /** Whether the player carries any item, in storage or off hand, that isn't a plugin item. */
    private static boolean hasLooseItem(Player player) {
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && !item.getType().isAir() && !ItemUtils.isPluginItem(item)) return true;
        }
        ItemStack off = player.getInventory().getItemInOffHand();
        return !off.getType().isAir() && !ItemUtils.isPluginItem(off);
    }

    /** Zombie kinds that put on armour they pick up. */
    private static boolean isZombieVariant(DisguiseType type) {
        return type == DisguiseType.ZOMBIE || type == DisguiseType.HUSK
                || type == DisguiseType.DROWNED || type == DisguiseType.ZOMBIE_VILLAGER;
    }

    private static boolean isArmorMaterial(Material mat) {
        String name = mat.name();
        return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
    }


    // XP absorption lock
    @EventHandler
    public void onPlayerPickupExperienceEvent(PlayerPickupExperienceEvent event) {
        Player player = event.getPlayer();
        if (isSylazo(player) && !Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isAllowXpAbsorption()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerExpChangeEvent(PlayerExpChangeEvent event) {
        Player player = event.getPlayer();
        if (isSylazo(player) && !Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isAllowXpAbsorption()) {
            // Experience changes are zeroed rather than cancelled, since this event has no cancel.
            event.setAmount(0);
        }
    }

    // foodbar lock
    @EventHandler
    public void onFoodLevelChangeEvent(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (isSylazo(player)) {
            // Only decreases are cancelled; food may still rise.
            if (event.getFoodLevel() < player.getFoodLevel()) {
                event.setCancelled(true);
            }
        }
    }

    // dispatcher
    @EventHandler
    public void onPlayerInteractEvent(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!isSylazo(player)) return;

        // Block every interaction while the hotbar is being rebuilt.
        if (hotbarRebuilt.contains(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        Action action = event.getAction();
        // Left-clicks right after a plugin item drop or while an inventory screen is open are
        // ignored entirely, before any item is inspected.
        if ((action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK)
                && (Sylazo.getInstance().isRecentPluginDrop(player.getUniqueId())
                    || Sylazo.getInstance().isInventoryScreenOpen(player.getUniqueId()))) return;

        // Enderman pickup on a left-clicked block is checked first so it
        // wins over any item the player is holding.
        if (action == Action.LEFT_CLICK_BLOCK && event.getClickedBlock() != null
                && tryEndermanPickup(player, event.getClickedBlock())) {
            event.setCancelled(true);
            return;
        }

        ItemStack item = event.getItem();
        if (item != null) {
            // Undisguiser item: right-click does nothing, left-click undisguises.

            if (event.getAction() == Action.RIGHT_CLICK_AIR
                    || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // The undisguiser is checked for right-click before ability items so a right-click
                // on it never reaches handleAbilityItem.
                if (ItemUtils.isSimilar(item, Items.getUndisguiser())) {
                    event.setCancelled(true);
                    return;
                }
            }
            if (event.getAction() == Action.LEFT_CLICK_AIR
                    || event.getAction() == Action.LEFT_CLICK_BLOCK) {
                if (ItemUtils.isSimilar(item, Items.getUndisguiser())) {
                    event.setCancelled(true);
                    // Left-click with the undisguiser while undisguised is cancelled silently with
                    // no message.
                    if (DisguiseAPI.getDisguise(player) != null) {
                        undisguise(player, false, true, true);
                        player.sendMessage(Lang.get(player, "mob.undisguised"));
                    }
                    return;
                }
            }
            // The mount buck item cancels every click but acts only on left-click.
            if (ItemUtils.isSimilar(item, Items.getMountBuckItem())) {
                event.setCancelled(true);
                if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
                    handleMountBuck(player);
                }
                return;
            }

            // Ability items act only on right-click; if none matches, the click falls through to
            // the disguise items below.
            if ((event.getAction() == Action.RIGHT_CLICK_AIR
                    || event.getAction() == Action.RIGHT_CLICK_BLOCK)
                    && handleAbilityItem(event, player, item)) {
                return;
            }

            if (ItemUtils.isSimilar(item, Items.getMobPalette())) {
                event.setCancelled(true);
                openMobPalette(player, 0);
                return;
            }

            if (ItemUtils.isSimilar(item, Items.getNearest())) {
                event.setCancelled(true);
                Player toCheck = player;
                if (event.getAction() == Action.LEFT_CLICK_BLOCK
                        || event.getAction() == Action.LEFT_CLICK_AIR) {
                    // Left-click searches around the nearest other player instead of the user, so
                    // the disguise picks that player's closest mob; with no other player it falls
                    // back to the user.
                    Player nearestPlayer = (Player) getNearestEntity(player, Player.class, player, false);
                    if (nearestPlayer != null) toCheck = nearestPlayer;
                }
                // Never pick the entity recorded in disguiseSwitchTarget for this player.
                LivingEntity exclude = null;
                // The partner is excluded only while it still resolves to a living entity; a stale
                // or unloaded id leaves no exclusion.
                UUID partnerId = disguiseSwitchTarget.get(player.getUniqueId());
                if (partnerId != null && Bukkit.getEntity(partnerId) instanceof LivingEntity partner) exclude = partner;
                LivingEntity nearestEntity = getNearestEntity(toCheck, Mob.class, exclude, true);
                if (nearestEntity == null) { player.sendMessage(Lang.get(player, "mob.no_mobs")); return; }
                disguise(player, nearestEntity);
                return;
            }

            if (ItemUtils.isSimilar(item, Items.getRandomMob())) {
                event.setCancelled(true);
                List<LivingEntity> candidates = new ArrayList<>();
                // Searches a 100-block box in every direction; the pick is uniform among valid
                // targets.
                for (Entity e : player.getNearbyEntities(100, 100, 100)) {
                    if (isTransformableTarget(e)) candidates.add((LivingEntity) e);
                }
                if (candidates.isEmpty()) { player.sendMessage(Lang.get(player, "mob.no_mobs_nearby")); return; }
                disguise(player, candidates.get(random.nextInt(candidates.size())));
                return;
            }

            for (Map.Entry<EntityType, ItemStack> entry : Items.getEntityTypeItemStackMap().entrySet()) {
                if (ItemUtils.isSimilar(item, entry.getValue())) {
                    event.setCancelled(true);
                    Player toCheck = player;
                    if (event.getAction() == Action.LEFT_CLICK_BLOCK
                            || event.getAction() == Action.LEFT_CLICK_AIR) {
                        Player nearestPlayer = (Player) getNearestEntity(player, Player.class, player, false);
                        if (nearestPlayer != null) toCheck = nearestPlayer;
                    }
                    Class<? extends Entity> entityClass = entry.getKey().getEntityClass();
                    // Types whose entity class is missing or not living cannot be disguised as, so
                    // the player gets a message instead.
                    if (entityClass != null && LivingEntity.class.isAssignableFrom(entityClass)) {
                        LivingEntity nearestEntity = getNearestEntity(toCheck, entityClass.asSubclass(LivingEntity.class));
                        if (nearestEntity == null) {
                            player.sendMessage(mobMessage(player, "mob.no_specific_mob", entry.getKey()));
                            return;
                        }
                        disguise(player, nearestEntity);
                        return;
                    }
                    // Not a living-entity class: nothing to disguise as; say so
                    // rather than fall through silently with no feedback.
                    player.sendMessage(Lang.get(player, "mob.cannot_disguise"));
                    return;
                }
            }

        // Empty-hand: shift+left-click to disguise as the crosshair target, only while undisguised.
        } else if (player.isSneaking()
                && (event.getAction() == Action.LEFT_CLICK_AIR
                    || event.getAction() == Action.LEFT_CLICK_BLOCK)) {
            // Empty-hand disguise works only while undisguised; a disguised player's left-click is
            // passed through untouched.
            if (DisguiseAPI.getDisguise(player) != null) return;
            RayTraceResult result = player.getWorld().rayTrace(
                    player.getEyeLocation(), player.getEyeLocation().getDirection(), 60,
                    FluidCollisionMode.NEVER, true, 0.0, this::isTransformableTarget);
            Entity target = result != null ? result.getHitEntity() : null;
            if (target != null) {
                event.setCancelled(true);
                // The cast holds because isTransformableTarget only accepts Mob.
                disguise(player, (LivingEntity) target);
            }
        }
    }

    /** Message for a mob type, translated in the player's locale. */
    private static String mobMessage(Player player, String key, EntityType type) {
        return Lang.getMob(player, key, type);
    }

    /** A living mob that is neither a backing merchant nor an illusioner clone. */
    private boolean isTransformableTarget(Entity entity) {
        // A mob counts only if alive with positive health and is not a backing merchant or
        // illusioner clone.
        return entity instanceof Mob mob
                && !mob.isDead() && mob.isValid() && mob.getHealth() > 0.0
                && !backingMerchant.containsValue(mob)
                && !illusionerClones.contains(mob.getUniqueId());
    }

    /** Whether this entity is one of the backing merchants. */
    public boolean isBackingMerchant(Entity entity) {
        return backingMerchant.containsValue(entity);
    }

    // helpers for bossbar refreshers
    /**
     * Dry-timer text for an aquatic disguise with a dry limit while out of water
     * under vanilla fidelity, or null otherwise.
     */
    public String dryBarText(Player player) {
        Disguise d = DisguiseAPI.getDisguise(player);
        if (d == null || !isAquaticDisguise(d.getType())) return null;
        // Aquatic types with no dry limit never show a bar.
        if (dryLimitSeconds(d.getType()) == null) return null;
        if (player.isInWater()) return null;
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) return null;
        Integer secs = aquaticDryTimer.get(player.getUniqueId());
        if (secs == null) return null;
        // At 0 seconds the text switches from a countdown to the drying message.
        return secs > 0 ? Lang.get(player, "mob.dry_timer", secs) : Lang.get(player, "mob.drying");
    }

    /**
     * Bee timer text when disguised as a bee that has stung under vanilla
     * fidelity, or null otherwise. Shows the seconds left at 1 damage per second.
     */
    public String beeBarText(Player player) {
        Disguise d = DisguiseAPI.getDisguise(player);
        if (d == null || d.getType() != DisguiseType.BEE) return null;
        if (!beesStung.contains(player.getUniqueId())) return null;
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) return null;
        // Health is rounded up so 0.5 left still shows 1 second; e.g. 7.2 health gives 8.
        int secondsLeft = Math.max(0, (int) Math.ceil(player.getHealth()));
        return Lang.get(player, "mob.bee_timer", secondsLeft);
    }

    // right-click abilities
    private boolean handleAbilityItem(PlayerInteractEvent event, Player player, ItemStack item) {
        if (ItemUtils.isSimilar(item, Items.getCreeperExploder())) return handleCreeperExplode(event, player);
        if (ItemUtils.isSimilar(item, Items.getGhastItem())) return handleGhastBall(event, player);
        if (ItemUtils.isSimilar(item, Items.getBlazeItem())) return handleBlazeBall(event, player);
        if (ItemUtils.isSimilar(item, Items.getDragonItem())) return handleDragonBall(event, player);
        if (ItemUtils.isSimilar(item, Items.getWitchItem())) return handleWitchPotion(event, player);
        if (ItemUtils.isSimilar(item, Items.getEndermanItem())) return handleEndermanTeleport(event, player);
        // Dolphin leap runs a 40-tick cooldown on the spawn egg; the frog leap passes no material
        // and 0 ticks, so it has no cooldown.
        if (ItemUtils.isSimilar(item, Items.getDolphinItem())) return handleLeap(event, player, 2.3, Material.DOLPHIN_SPAWN_EGG, 40);
        if (ItemUtils.isSimilar(item, Items.getBreezeItem())) return handleBreezeWind(event, player);
        if (ItemUtils.isSimilar(item, Items.getGuardianItem())) return handleGuardianLaser(event, player, 6.0);
        // Elder guardian uses the same laser with 8 damage instead of 6.
        if (ItemUtils.isSimilar(item, Items.getElderGuardianItem())) return handleGuardianLaser(event, player, 8.0);
        if (ItemUtils.isSimilar(item, Items.getWitherItem())) return handleWitherSkull(event, player);
        if (ItemUtils.isSimilar(item, Items.getEvokerFangsItem())) return handleEvokerFangs(event, player);
        if (ItemUtils.isSimilar(item, Items.getEvokerVexItem())) return handleEvokerVex(event, player);
        if (ItemUtils.isSimilar(item, Items.getIllusionerBlindnessItem())) return handleIllusionerBlindness(event, player);
        if (ItemUtils.isSimilar(item, Items.getIllusionerItem())) return handleIllusionerMirror(event, player);
        if (ItemUtils.isSimilar(item, Items.getWardenItem())) return handleWardenSonic(event, player);
        if (ItemUtils.isSimilar(item, Items.getFrogItem())) return handleLeap(event, player, 2.8, null, 0);
        if (ItemUtils.isSimilar(item, Items.getGoatItem())) return handleGoatRam(event, player);
        if (ItemUtils.isSimilar(item, Items.getAxolotlItem())) return handleAxolotlDash(event, player);
        if (ItemUtils.isSimilar(item, Items.getCreakingItem())) return handleCreakingPhase(event, player);
        return false;
    }

    /** True while the player still has >=1 tick of cooldown on this item.
     *  Always false when fidelity is off — the cooldown layer drops out. */
    private boolean abilityCoolingDown(Player player, Material material) {
        // Fidelity off means no cooldown is ever read, even if one was set while fidelity was on.
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) return false;
        return player.getCooldown(material) > 0;
    }

    /** Apply a cooldown to the player+item pair, if fidelity is on. */
    private void startAbilityCooldown(Player player, Material material, int ticks) {
        if (Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) {
            player.setCooldown(material, ticks);
        }
    }

    /**
     * Whether a bee-disguised player has already spent its sting under vanilla fidelity.
     */
    private boolean beeStingSpent(Player player) {
        Disguise d = DisguiseAPI.getDisguise(player);
        if (d == null || d.getType() != DisguiseType.BEE) return false;
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) return false;
        return beesStung.contains(player.getUniqueId());
    }

    private void handleBeeSting(Player player, LivingEntity target) {
        boolean fidelity = Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity();
        // With fidelity off the sting can be repeated freely; only under fidelity is a second
        // sting ignored.
        if (fidelity && beesStung.contains(player.getUniqueId())) return;
        target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BEE_STING, 1F, 1F);
        // Under vanilla fidelity a sting is spent once and the bee then takes
        // 1 damage per second; with fidelity off only the poison applies.
        if (fidelity && beesStung.add(player.getUniqueId())) {
            new BukkitRunnable() {
                public void run() {
                    // cancel checks fidelity too so a mid-stung fidelity flip doesn't
                    // keep ticking damage on the player
                    if (!isSylazo(player) || DisguiseAPI.getDisguise(player) == null
                            || DisguiseAPI.getDisguise(player).getType() != DisguiseType.BEE
                            || !beesStung.contains(player.getUniqueId())
                            || !Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) {
                        beesStung.remove(player.getUniqueId());
                        cancel();
                        return;
                    }
                    // One damage every 20 ticks, i.e. 1 per second, which is what beeBarText
                    // counts down from.
                    player.damage(1);
                }
            }.runTaskTimer(Sylazo.getInstance(), 20L, 20L);
        }
    }

    // creaking
    private boolean handleCreakingPhase(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        // The cooldown is checked before it is started, so a click during cooldown is consumed
        // (true) without any effect.
        if (abilityCoolingDown(player, Material.PALE_OAK_LOG)) return true;
        startAbilityCooldown(player, Material.PALE_OAK_LOG, 160);

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_CREAKING_DEACTIVATE, 1F, 1F);
        // Resistance V over 60 ticks blocks all normal damage; paired with Slowness VIII the
        // player is frozen in place for 3 seconds, matching the reactivation sound below.
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 4, true, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 7, true, false, false));
        Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
            // The delayed sound is skipped if the player logged out during the 3 seconds.
            if (!player.isOnline()) return;
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_CREAKING_ACTIVATE, 1F, 1F);
        }, 60L);
        return true;
    }

    // creeper: 1.5s slowness V, ignite, 3-power explosion
    private boolean handleCreeperExplode(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        // The set doubles as a re-entry lock: a second click while the fuse burns returns true
        // without re-priming, and the entry is removed only when the delayed task fires.
        if (!primedCreepers.add(player.getUniqueId())) return true;

        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 4, true, false, false));
        Disguise d = DisguiseAPI.getDisguise(player);
        if (d != null) ((CreeperWatcher) d.getWatcher()).setIgnited(true);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_CREEPER_PRIMED, 1F, 1F);

        Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
            // Removal comes before the online check so a player who logs out mid-fuse is not left
            // locked out of the ability.
            primedCreepers.remove(player.getUniqueId());
            if (!player.isOnline()) return;
            // The disguise is dropped before the explosion, so the blast happens at the player's
            // own location after the creeper form is gone.
            undisguise(player, false, false, true);
            player.getWorld().createExplosion(player.getLocation(), 3F);
        }, 30L);
        return true;
    }

    // ghast ball
    private boolean handleGhastBall(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        if (abilityCoolingDown(player, Material.FIRE_CHARGE)) return true;
        startAbilityCooldown(player, Material.FIRE_CHARGE, 60);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GHAST_WARN, 3F, 1F);
        trackAbilityProjectile(player.launchProjectile(Fireball.class));
        Disguise d = DisguiseAPI.getDisguise(player);
        if (d != null && d.getType() == DisguiseType.GHAST) {
            ((GhastWatcher) d.getWatcher()).setAggressive(true);
            // Aggression is reset after 10 ticks only if the player is still a ghast, so switching
            // disguise in the meantime is left alone.
            Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
                Disguise dd = DisguiseAPI.getDisguise(player);
                if (dd != null && dd.getType() == DisguiseType.GHAST)
                    ((GhastWatcher) dd.getWatcher()).setAggressive(false);
            }, 10L);
        }
        return true;
    }

    // blaze ball
    private boolean handleBlazeBall(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        if (abilityCoolingDown(player, Material.BLAZE_ROD)) return true;
        startAbilityCooldown(player, Material.BLAZE_ROD, 100);
        // Three small fireballs, 7 ticks apart.
        new BukkitRunnable() {
            // Runs at ticks 0, 7 and 14; the fourth run sees counter 0 and cancels, so exactly
            // three fireballs are fired.
            int counter = 3;
            public void run() {
                if (!player.isOnline()) { cancel(); return; }
                if (counter == 0) { cancel(); return; }
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 3F, 1F);
                trackAbilityProjectile(player.launchProjectile(SmallFireball.class));
                counter--;
            }
        }.runTaskTimer(Sylazo.getInstance(), 0L, 7L);
        return true;
    }

    // dragon breath
    private boolean handleDragonBall(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        if (abilityCoolingDown(player, Material.DRAGON_BREATH)) return true;
        startAbilityCooldown(player, Material.DRAGON_BREATH, 100);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_SHOOT, 3F, 1F);
        trackAbilityProjectile(player.launchProjectile(DragonFireball.class));
        return true;
    }

    // witch potion
    private boolean handleWitchPotion(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        if (abilityCoolingDown(player, Material.SPLASH_POTION)) return true;
        startAbilityCooldown(player, Material.SPLASH_POTION, 60);

        ItemStack itemStack = new ItemStack(Material.SPLASH_POTION);
        PotionMeta itemMeta = (PotionMeta) itemStack.getItemMeta();
        // Each of the four effects has equal odds; durations are in ticks, e.g. 1780 ticks is 89
        // seconds of slowness and 880 ticks is 44 seconds of poison.
        int effect = random.nextInt(4);
        if (effect == 0) itemMeta.addCustomEffect(new PotionEffect(PotionEffectType.SLOWNESS, 1780, 0), true);
        else if (effect == 1) itemMeta.addCustomEffect(new PotionEffect(PotionEffectType.POISON, 880, 0), true);
        else if (effect == 2) itemMeta.addCustomEffect(new PotionEffect(PotionEffectType.WEAKNESS, 1780, 0), true);
        else itemMeta.addCustomEffect(new PotionEffect(PotionEffectType.INSTANT_DAMAGE, 20, 0), true);
        itemStack.setItemMeta(itemMeta);

        // The item is set after launch, so the thrown potion carries the custom effect rather than
        // a plain splash potion.
        ThrownPotion potion = player.launchProjectile(ThrownPotion.class);
        potion.setItem(itemStack);
        return true;
    }



    private boolean handleEndermanTeleport(PlayerInteractEvent e, Player p) {
        e.setCancelled(true);
        // Clears any vanilla pearl cooldown so the ability is limited by nothing but the target
        // check. The cancelled event keeps a real pearl from being thrown.
        p.setCooldown(Material.ENDER_PEARL, 0);
        Block target = p.getTargetBlockExact(60);
        // With no block within 60 blocks of sight the click is still consumed, but no sound plays
        // and there is no teleport.
        if (target == null) return true;
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        Location dest = target.getLocation().add(0.5, 1.0, 0.5);
        // Climbs one block at a time until both the feet block and the head block are non-solid,
        // so the player never lands inside terrain. It gives up above the world's max height and
        // teleports to whatever spot it reached.
        while (dest.getBlockY() <= p.getWorld().getMaxHeight()
                && (dest.getBlock().getType().isSolid() || dest.clone().add(0, 1, 0).getBlock().getType().isSolid())) {
            dest.add(0, 1, 0);
        }
        // Keeps the player's facing, because the target block's location carries a zero yaw and
        // pitch.
        dest.setYaw(p.getLocation().getYaw());
        dest.setPitch(p.getLocation().getPitch());
        p.teleport(dest);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        return true;
    }

    private boolean handleLeap(PlayerInteractEvent e, Player p, double power, Material cooldownMaterial, int cooldownTicks) {
        e.setCancelled(true);
        // A null cooldown key means this leap has no cooldown at all, and every click launches the
        // player.
        if (cooldownMaterial != null) {
            if (abilityCoolingDown(p, cooldownMaterial)) return true;
            startAbilityCooldown(p, cooldownMaterial, cooldownTicks);
        }
        // The look direction is a unit vector, so the launch speed equals power. For example,
        // power 2.0 gives a velocity of length 2.0.
        p.setVelocity(p.getLocation().getDirection().multiply(power));
        return true;
    }

    private boolean handleBreezeWind(PlayerInteractEvent e, Player p) {
        e.setCancelled(true);
        if (abilityCoolingDown(p, Material.BREEZE_ROD)) return true;
        startAbilityCooldown(p, Material.BREEZE_ROD, 60);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_BREEZE_SHOOT, 1.0f, 1.0f);
        WindCharge wc = p.launchProjectile(WindCharge.class);
        // Sets the shooter explicitly so later hit handling can attribute the wind charge to the
        // player.
        wc.setShooter(p);
        trackAbilityProjectile(wc);
        return true;
    }


    /** Spawns four mirror images of the caster (the "clones") that follow them. */
    private boolean handleIllusionerMirror(PlayerInteractEvent e, Player p) {
        e.setCancelled(true);
        if (abilityCoolingDown(p, Material.AMETHYST_SHARD)) return true;
        startAbilityCooldown(p, Material.AMETHYST_SHARD, 1540);
        UUID playerId = p.getUniqueId();
        // Clears the caster's earlier clones and their follow task first, so a recast never leaves
        // orphaned clones or a second timer moving the same map.
        dropIllusionerClones(playerId);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.0f, 1.0f);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 1.0f, 1.0f);
        // 1 minute (20 ticks/sec * 60 sec) of invisibility — the clones mislead anyone watching the caster.
        p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, ILLUSIONER_MIRROR_TICKS, 0, true, false, false));
        Map<UUID, Vector> offsets = new LinkedHashMap<>();
        for (int i = 0; i < 4; i++) {
            Vector offset = new Vector(
                    random.nextDouble() * 6 - 3, 0, random.nextDouble() * 6 - 3);
            Entity clone = p.getWorld().spawnEntity(p.getLocation().add(offset), EntityType.ILLUSIONER, CreatureSpawnEvent.SpawnReason.CUSTOM);
            // With AI off, the clone moves only through the per-tick teleports in
            // updateIllusionerClones.
            if (clone instanceof Mob mob) mob.setAI(false);
            clone.setSilent(true);
            clone.setInvulnerable(true);
            // Non-persistent clones are not saved with the chunk, so an unload cannot leave stray
            // illusioners behind.
            clone.setPersistent(false);
            illusionerClones.add(clone.getUniqueId());
            offsets.put(clone.getUniqueId(), offset);
        }
        illusionerCloneOffsets.put(playerId, offsets);
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(Sylazo.getInstance(),
                () -> updateIllusionerClones(p), 1L, 1L);
        illusionerCloneTasks.put(playerId, task);
        // Remove the clones when the ability times out, unless a newer cast has replaced them.
        Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
            // The identity check on the task matters. A recast within the 1200 ticks stores a new
            // task, and this stale timer then does nothing.
            if (illusionerCloneTasks.get(playerId) == task) dropIllusionerClones(playerId);
        }, ILLUSIONER_MIRROR_TICKS);
        return true;
    }

    /** Returns the living entity in the player's line of sight within {@code range} blocks, or null. */
    private LivingEntity rayTraceLivingTarget(Player p, double range) {
        RayTraceResult ray = p.getWorld().rayTraceEntities(p.getEyeLocation(), p.getEyeLocation().getDirection(),
                range, 0.5, en -> en instanceof LivingEntity && !en.equals(p));
        if (ray != null && ray.getHitEntity() instanceof LivingEntity le) return le;
        return null;
    }

    private boolean handleEvokerFangs(PlayerInteractEvent e, Player p) {
        e.setCancelled(true);
        if (abilityCoolingDown(p, Material.BONE)) return true;
        startAbilityCooldown(p, Material.BONE, EVOKER_FANGS_COOLDOWN_TICKS);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_EVOKER_PREPARE_ATTACK, 1.0f, 1.0f);
        Location base = p.getLocation();
        LivingEntity target = rayTraceLivingTarget(p, EVOKER_FANGS_RANGE);
        double baseY = base.getY();
        double topY = base.getY() + 1;
        // With no target, the line of fangs runs along the caster's look direction. Minecraft yaw
        // 0 faces +Z, and adding 90 degrees converts it to the cos/sin convention used below.
        double yaw = Math.toRadians(base.getYaw() + 90);
        if (target != null) {
            Location tl = target.getLocation();
            // The vertical search band covers both the caster's and the target's feet, so fangs
            // can find ground on slopes between them.
            baseY = Math.min(tl.getY(), base.getY());
            topY = Math.max(tl.getY(), base.getY()) + 1;
            yaw = Math.atan2(tl.getZ() - base.getZ(), tl.getX() - base.getX());
        }
        // 9 is 3 squared, so this branch runs only for a target within 3 blocks.
        if (target != null && target.getLocation().distanceSquared(base) < 9) {
            // Point-blank: an inner ring around the caster plus a wider, delayed outer ring.
            for (int i = 0; i < 5; i++) {
                // 0.4 * PI is 72 degrees, which places 5 fangs evenly on a 1.5-block circle with
                // no delay.
                double a = yaw + i * Math.PI * 0.4;
                spawnEvokerFang(p, base.getX() + Math.cos(a) * 1.5, base.getZ() + Math.sin(a) * 1.5, baseY, topY, a, 0);
            }
            for (int i = 0; i < 8; i++) {
                // 8 fangs 45 degrees apart on a 2.5-block circle, turned by 72 degrees relative to
                // the inner ring, each delayed 3 ticks.
                double a = yaw + i * Math.PI * 2 / 8 + Math.PI * 2 / 5;
                spawnEvokerFang(p, base.getX() + Math.cos(a) * 2.5, base.getZ() + Math.sin(a) * 2.5, baseY, topY, a, 3);
            }
        } else {
            for (int i = 0; i < 16; i++) {
                // 16 fangs are spaced 1.25 blocks apart, reaching 20 blocks. Fang i is delayed i
                // ticks, so the line ripples outward.
                double dist = 1.25 * (i + 1);
                spawnEvokerFang(p, base.getX() + Math.cos(yaw) * dist, base.getZ() + Math.sin(yaw) * dist, baseY, topY, yaw, i);
            }
        }
        return true;
    }

    private void spawnEvokerFang(Player p, double x, double z, double baseY, double topY, double yaw, int attackDelay) {
        // Starts one block above the higher of the two feet heights and steps down through
        // non-solid blocks to the first one that rests on solid ground.
        Block ground = new Location(p.getWorld(), x, topY, z).getBlock();
        double offset = 0;
        boolean foundGround = false;
        // The search stops one block below the lower feet height. If it runs past that without
        // finding ground, no fang spawns.
        while (ground.getY() >= Math.floor(baseY) - 1) {
            Block below = ground.getRelative(BlockFace.DOWN);
            if (!below.getType().isSolid()) {
                ground = below;
            } else if (!ground.getType().isAir()) {
                // For partial blocks such as slabs, the fang is raised to the block's top face.
                // For example, a bottom slab gives an offset of 0.5.
                offset = Math.max(0, ground.getBoundingBox().getMaxY() - ground.getY());
                foundGround = true;
                break;
            } else {
                foundGround = true;
                break;
            }
        }
        if (!foundGround) return;
        Location fangLoc = new Location(p.getWorld(), x, ground.getY() + offset, z, (float) Math.toDegrees(yaw), 0);
        EvokerFangs fangs = p.getWorld().spawn(fangLoc, EvokerFangs.class);
        fangs.setOwner(p);
        fangs.setAttackDelay(attackDelay);
    }

    private boolean handleEvokerVex(PlayerInteractEvent e, Player p) {
        e.setCancelled(true);
        if (abilityCoolingDown(p, Material.PHANTOM_MEMBRANE)) return true;
        int nearby = 0;
        for (Entity en : p.getNearbyEntities(16, 16, 16)) {
            if (en instanceof Vex) nearby++;
        }
        // Summoning is refused, with no cooldown spent, while 8 or more vexes are within 16 blocks
        // on each axis. This check counts every vex nearby, not only the caster's own.
        if (nearby >= EVOKER_VEX_LIMIT) return true;
        startAbilityCooldown(p, Material.PHANTOM_MEMBRANE, EVOKER_VEX_COOLDOWN_TICKS);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_EVOKER_PREPARE_SUMMON, 1.0f, 1.0f);
        for (int i = 0; i < 3; i++) {
            // Each vex spawns at an X and Z offset in [-2, 2], one block up.
            Location spawnLoc = p.getLocation().add(-2 + random.nextInt(5), 1, -2 + random.nextInt(5));
            Vex vex = p.getWorld().spawn(spawnLoc, Vex.class);
            vex.setBound(spawnLoc);
            vex.setLimitedLifetime(true);
            // The lifetime is 30 to 119 seconds, from 600 to 2380 ticks.
            vex.setLimitedLifetimeTicks(20 * (30 + random.nextInt(90)));
        }
        return true;
    }

    private boolean handleIllusionerBlindness(PlayerInteractEvent e, Player p) {
        e.setCancelled(true);
        if (abilityCoolingDown(p, Material.INK_SAC)) return true;
        LivingEntity target = rayTraceLivingTarget(p, ILLUSIONER_BLINDNESS_RANGE);
        // The cooldown starts only once a target is found, so a miss costs nothing.
        if (target == null) return true;
        startAbilityCooldown(p, Material.INK_SAC, ILLUSIONER_BLINDNESS_COOLDOWN_TICKS);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.0f, 1.0f);
        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, ILLUSIONER_BLINDNESS_TICKS, 0));
        return true;
    }

    private void dropIllusionerClones(UUID playerId) {
        BukkitTask task = illusionerCloneTasks.remove(playerId);
        if (task != null) task.cancel();
        Map<UUID, Vector> offsets = illusionerCloneOffsets.remove(playerId);
        if (offsets == null) return;
        for (UUID cloneId : offsets.keySet()) {
            illusionerClones.remove(cloneId);
            Entity clone = Bukkit.getEntity(cloneId);
            // Clones may already be gone, for example with an unloaded chunk, so removal is
            // skipped when the lookup fails.
            if (clone != null && clone.isValid()) clone.remove();
        }
    }

    /**
     * Moves this caster's clones to their offsets around the player and copies the player's facing;
     * drops the clones once the player is offline or no longer disguised as an illusioner.
     */
    private void updateIllusionerClones(Player p) {
        Map<UUID, Vector> offsets = illusionerCloneOffsets.get(p.getUniqueId());
        if (offsets == null) return;
        Disguise disguise = DisguiseAPI.getDisguise(p);
        if (!p.isOnline() || disguise == null || disguise.getType() != DisguiseType.ILLUSIONER) {
            dropIllusionerClones(p.getUniqueId());
            return;
        }
        Location base = p.getLocation();
        for (Map.Entry<UUID, Vector> entry : offsets.entrySet()) {
            Entity clone = Bukkit.getEntity(entry.getKey());
            // Clones that cannot be found are skipped rather than dropped, so the remaining clones
            // keep following.
            if (!(clone instanceof LivingEntity le) || !le.isValid()) continue;
            Location target = base.clone().add(entry.getValue());
            target.setYaw(base.getYaw());
            target.setPitch(base.getPitch());
            le.teleport(target);
            // The clones raise their arms while the caster draws a bow, in step with the caster.
            if (le instanceof Mob mob) mob.setAggressive(p.isHandRaised());
        }
    }


    /**
     * Vanilla Wither parity for players in a Wither disguise: with mob griefing on, each mob
     * they kill leaves a Wither Rose.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWitherDisguiseKill(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Mob victim)) return;
        Player killer = victim.getKiller();
        if (killer == null || !isSylazo(killer)) return;
        Disguise disguise = DisguiseAPI.getDisguise(killer);
        if (disguise == null || disguise.getType() != DisguiseType.WITHER) return;
        // The rose is placed only when mobGriefing is on, matching the gate described above.
        if (!Boolean.TRUE.equals(victim.getWorld().getGameRuleValue(GameRule.MOB_GRIEFING))) return;
        // Plant the rose in the world if possible, otherwise drop it as an item.
        if (plantWitherRose(victim)) return;
        victim.getWorld().dropItemNaturally(victim.getLocation(), new ItemStack(Material.WITHER_ROSE));
    }

    private boolean plantWitherRose(LivingEntity victim) {
        Block at = victim.getLocation().getBlock();
        for (int[] o : WITHER_ROSE_OFFSETS) {
            Block target = at.getRelative(o[0], o[1], o[2]);
            // A spot is used only if it is not liquid, can be replaced, and would support a wither
            // rose. Offsets are tried in table order and the first match wins.
            if (target.isLiquid() || !target.isReplaceable() || !WITHER_ROSE.isSupported(target)) continue;
            target.setBlockData(WITHER_ROSE);
            return true;
        }
        return false;
    }


    /**
     * Live visual parity for the Illusioner: mirrors the caster's bow shots from each of
     * their clones with harmless arrows, so the clones appear to fire as well.
     */
    @EventHandler(ignoreCancelled = true)
    public void onIllusionerCloneShoot(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player p) || !isSylazo(p)) return;
        Map<UUID, Vector> offsets = illusionerCloneOffsets.get(p.getUniqueId());
        if (offsets == null) return;
        // The mirrored arrows copy the real projectile's velocity, so they fly parallel to the
        // caster's shot rather than converging on one point.
        Vector velocity = event.getProjectile().getVelocity();
        for (UUID cloneId : offsets.keySet()) {
            Entity cloneEntity = Bukkit.getEntity(cloneId);
            if (!(cloneEntity instanceof LivingEntity clone) || !clone.isValid()) continue;
            Arrow fake = clone.getWorld().spawn(clone.getEyeLocation(), Arrow.class);
            fake.setShooter(clone);
            fake.setVelocity(velocity);
            // Zero damage and no pickup keep the copies cosmetic and stop them being farmed for
            // arrows.
            fake.setDamage(0);
            fake.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        }
    }

    // === Wither ===

    private boolean handleWitherSkull(PlayerInteractEvent e, Player p) {
        e.setCancelled(true);
        if (abilityCoolingDown(p, Material.WITHER_SKELETON_SKULL)) return true;
        startAbilityCooldown(p, Material.WITHER_SKELETON_SKULL, 20);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WITHER_SHOOT, 1.0f, 1.0f);
        WitherSkull skull = p.launchProjectile(WitherSkull.class);
        // There is roughly a 1 in 10 chance of a charged (blue) skull.
        skull.setCharged(random.nextInt(10) == 0);
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onWitherSkullHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof WitherSkull skull)) return;
        if (!(skull.getShooter() instanceof Player p) || !isSylazo(p)) return;
        if (!(event.getEntity() instanceof LivingEntity le) || le.equals(p)) return;
        Disguise disguise = DisguiseAPI.getDisguise(p);
        if (disguise == null || disguise.getType() != DisguiseType.WITHER) return;
        int witherTicks = witherEffectTicks(p);
        // A result of zero or less means no wither effect is applied. The amplifier of 1 is wither
        // level II.
        if (witherTicks > 0) le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, witherTicks, 1));
    }

    // === Guardian ===

    private boolean handleGuardianLaser(PlayerInteractEvent e, Player p, double damage) {
        e.setCancelled(true);
        // The cooldown is keyed on the item actually held, so the different laser items each keep
        // their own cooldown. Prismarine shard is used only when the hand is empty.
        Material cooldownMaterial = e.getItem() != null ? e.getItem().getType() : Material.PRISMARINE_SHARD;
        if (abilityCoolingDown(p, cooldownMaterial)) return true;
        Disguise disguise = DisguiseAPI.getDisguise(p);
        if (disguise == null) return true;
        if (!(disguise.getWatcher() instanceof GuardianWatcher watcher)) return true;
        RayTraceResult res = p.getWorld().rayTrace(p.getEyeLocation(), p.getEyeLocation().getDirection(), 15, FluidCollisionMode.NEVER, true, 0.5, en -> en instanceof LivingEntity && !en.equals(p));
        Entity target = res != null ? res.getHitEntity() : null;
        if (!(target instanceof LivingEntity living)) {
            p.sendMessage(Lang.get(p, "mob.laser.no_target"));
            return true;
        }
        // The cooldown starts only after a target is found, so a miss costs nothing beyond the
        // message.
        startAbilityCooldown(p, cooldownMaterial, 80);
        final int targetId = living.getEntityId();
        watcher.setTarget(targetId);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_GUARDIAN_ATTACK, 1.0f, 1.0f);
        Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
            Disguise currentDisguise = DisguiseAPI.getDisguise(p);
            if (currentDisguise != null) {
                FlagWatcher w = currentDisguise.getWatcher();
                if (w instanceof GuardianWatcher gw) {
                    // The beam is always cleared when the charge ends, even if the damage is
                    // skipped, so the guardian does not stay locked onto an old target.
                    gw.setTarget(0);
                }
            }

            if (!p.isOnline() || currentDisguise == null) return;
            if (!living.isValid() || living.isDead()) return;
            if (living.getWorld() != p.getWorld()) return;
            // 225 is 15 squared, so the target must still be within the laser's 15-block range
            // after the 2-second charge.
            if (living.getLocation().distanceSquared(p.getLocation()) > 225) return;

            p.getWorld().playSound(living.getLocation(), Sound.ENTITY_GUARDIAN_ATTACK, 1.0f, 1.5f);
            abilityDamageInProgress = true;
            // The flag is reset in finally, so an exception during damage cannot leave other hits
            // marked as ability damage.
            try { living.damage(damage, p); } finally { abilityDamageInProgress = false; }
        }, 40L);
        return true;
    }

    // === Warden ===

    private boolean handleWardenSonic(PlayerInteractEvent e, Player p) {
        e.setCancelled(true);
        if (abilityCoolingDown(p, Material.SCULK_SHRIEKER)) return true;
        startAbilityCooldown(p, Material.SCULK_SHRIEKER, 200);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WARDEN_SONIC_CHARGE, 2.0f, 1.0f);
        Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
            // The boom fires only if the player is still disguised as a warden after the
            // charge-up.
            if (!isSylazo(p) || DisguiseAPI.getDisguise(p) == null || DisguiseAPI.getDisguise(p).getType() != DisguiseType.WARDEN) return;
            Vector dir = p.getLocation().getDirection().normalize();
            Location start = p.getEyeLocation();
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 2.0f, 1.0f);
            Set<UUID> hit = new HashSet<>();
            // Samples run every 0.75 blocks from 1 to 15 blocks, 19 points in all. The hit set
            // makes sure each entity is struck once even when the sample boxes overlap.
            for (double d = 1; d <= 15; d += 0.75) {
                Location pt = start.clone().add(dir.clone().multiply(d));
                p.getWorld().spawnParticle(Particle.SONIC_BOOM, pt, 1, 0, 0, 0, 0);
                for (Entity en : pt.getWorld().getNearbyEntities(pt, 0.75, 0.75, 0.75)) {
                    if (en.equals(p) || hit.contains(en.getUniqueId())) continue;
                    if (!(en instanceof LivingEntity le)) continue;
                    hit.add(en.getUniqueId());
                    le.setVelocity(dir.clone().multiply(2.5).add(new Vector(0, 0.5, 0)));
                    // Player victims are marked for one second after the knockback.
                    if (le instanceof Player pl) sonicBoomVictims.put(pl.getUniqueId(), System.currentTimeMillis() + 1000L);
                    abilityDamageInProgress = true;
                    try { le.damage(10.0, p); } finally { abilityDamageInProgress = false; }
                }
            }
        }, 34L);
        return true;
    }



    /** Ram: a dash forward that knocks back and damages whatever is in front. */
    private boolean handleGoatRam(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        // The event is cancelled before the cooldown check so a horn use during cooldown still
        // does nothing vanilla.
        if (abilityCoolingDown(player, Material.GOAT_HORN)) return true;
        startAbilityCooldown(player, Material.GOAT_HORN, 100);
        Vector direction = player.getLocation().getDirection().normalize();
        // Dash speed is 1.8 along the view direction with a 0.2 lift; the hit area is a 1.5-block
        // box centred 2 blocks ahead of the player.
        player.setVelocity(direction.clone().multiply(1.8).add(new Vector(0, 0.2, 0)));
        Location target = player.getLocation().add(direction.clone().multiply(2.0));
        for (Entity nearby : player.getWorld().getNearbyEntities(target, 1.5, 1.5, 1.5)) {
            if (nearby instanceof LivingEntity living && !nearby.equals(player)) {
                living.setVelocity(direction.clone().multiply(1.5).add(new Vector(0, 0.4, 0)));
                // The flag is raised only for the duration of this damage call so a damage
                // listener can tell ability damage from a normal hit; the finally block clears it
                // even if damage throws.
                abilityDamageInProgress = true;
                try {
                    living.damage(4, player);
                } finally {
                    abilityDamageInProgress = false;
                }
            }
        }
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GOAT_SCREAMING_AMBIENT, 1f, 1f);
        return true;
    }

    /** Playful Dash: a quick burst forward with brief regeneration. */
    private boolean handleAxolotlDash(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        if (abilityCoolingDown(player, Material.TROPICAL_FISH_BUCKET)) return true;
        startAbilityCooldown(player, Material.TROPICAL_FISH_BUCKET, 60);
        player.setVelocity(player.getLocation().getDirection().multiply(2.0));
        // Regeneration level 2 for 60 ticks (three seconds), ambient and without particles or
        // icon.
        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 60, 1, true, false, false));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_AXOLOTL_SPLASH, 1f, 1f);
        return true;
    }

    /** Set up glow, hidden merchants, leftover disguise state and reconnect re-disguise for a joining player. */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerJoinEvent(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Non-Sylazo players glow while any online Sylazo wants it.
        if (!isSylazo(player) && Sylazo.getInstance().anyOnlineSylazoWantsGlow()) {
            player.setGlowing(true);
        }
        // A player who joins after a backing villager spawned never received
        // its hide packet: send it as each newcomer connects.
        for (AbstractVillager backing : backingMerchant.values()) {
            if (backing.isValid() && Sylazo.getInstance().isEnabled()) {
                player.hideEntity(Sylazo.getInstance(), backing);
            }
        }
        // Runs only when no disguise is active, clearing leftover disguise effects and attributes
        // from a session that ended mid-disguise.
        if (needsAttributeRescue(player) && DisguiseAPI.getDisguise(player) == null) {
            restoreDisguiseAttributes(player);
            savedGameModes.remove(player.getUniqueId());
            player.removePotionEffect(PotionEffectType.WATER_BREATHING);
            player.removePotionEffect(PotionEffectType.CONDUIT_POWER);
            player.removePotionEffect(PotionEffectType.DOLPHINS_GRACE);
            player.removePotionEffect(PotionEffectType.SLOW_FALLING);
            resetAbilityAttributes(player);
            Sylazo.getInstance().saveSylazo();
        }
        // Reconnect re-disguise: when enabled, a session that ended
        // mid-disguise re-disguises into the same living entity one tick
        // after the join. The entity may have died or unloaded in the
        // meantime — then we stay human.
        UUID pendingId = pendingRedisguiseEntity.remove(player.getUniqueId());
        if (pendingId != null && isSylazo(player)
                && Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isAutoRedisguiseOnReconnect()) {
            // The task re-checks that the player is online and still a Sylazo, because either can
            // change during the one-tick delay.
            Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
                if (!player.isOnline() || !isSylazo(player)) return;
                Entity pending = Bukkit.getEntity(pendingId);
                if (pending instanceof LivingEntity livingPending && pending.isValid() && !pending.isDead()) {
                    disguise(player, livingPending);
                }
            }, 1L);
        }
    }

    @EventHandler
    public void onCompassTrack(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!isSylazo(player) || !event.hasItem()) {
            return;
        }
        if (event.getItem().getType() == Material.COMPASS
                && (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR)) {
            Player nearest = null;
            // Holds squared distance, so the comparison never takes a square root; other Sylazo
            // players and other worlds are skipped.
            double distance = Double.MAX_VALUE;
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                if (onlinePlayer.equals(player) || !onlinePlayer.getWorld().equals(player.getWorld()) || isSylazo(onlinePlayer)) {
                    continue;
                }
                double distanceSquared = onlinePlayer.getLocation().distanceSquared(player.getLocation());
                if (distanceSquared < distance) {
                    distance = distanceSquared;
                    nearest = onlinePlayer;
                }
            }
            // With no eligible player, the compass target is left unchanged.
            if (nearest == null) {
                player.sendMessage(Lang.get(player, "mob.compass.no_players"));
            } else {
                player.setCompassTarget(nearest.getLocation());
                player.sendMessage(Lang.get(player, "mob.compass.tracking", nearest.getName()));
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerMoveEvent(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!isSylazo(player)) {
            return;
        }
        // Pure head rotation is ignored; only a change in position runs the disguise movement
        // effects.
        if (event.getFrom().getX() != event.getTo().getX()
                || event.getFrom().getY() != event.getTo().getY()
                || event.getFrom().getZ() != event.getTo().getZ()) {
            Disguise disguise = DisguiseAPI.getDisguise(player);
            if (disguise != null) {
                if (disguise.getType() == DisguiseType.ENDERMAN) {
                    if (player.isInWater() && Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) {
                        teleportEnderman(player);
                    }
                } else if (disguise.getType() == DisguiseType.SPIDER || disguise.getType() == DisguiseType.CAVE_SPIDER) {
                    // Horizontal movement is passed separately so pure vertical movement can be
                    // told apart when climbing.
                    boolean movedH = event.getFrom().getX() != event.getTo().getX()
                            || event.getFrom().getZ() != event.getTo().getZ();
                    handleSpiderClimb(player, movedH);
                } else if (disguise.getType() == DisguiseType.SNOWMAN) {
                    // Like a natural snow golem, leave snow in your wake.
                    if (Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()
                            && Boolean.TRUE.equals(player.getWorld().getGameRuleValue(GameRule.MOB_GRIEFING))) {
                        Block feet = player.getLocation().getBlock();
                        // Snow is placed only in air where a snow layer can rest, and only when
                        // mob griefing is on.
                        if (feet.getType().isAir() && SNOW_TRAIL.isSupported(feet)) {
                            feet.setBlockData(SNOW_TRAIL);
                        }
                    }
                } else if (isSinkingDisguise(disguise.getType()) && player.isInWater()
                        && !player.isFlying()
                        && Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) {
                    // Sinking disguises sink slowly instead of floating on the surface.
                    Vector velocity = player.getVelocity();
                    // Downward speed is raised to at least 0.05 per tick; faster sinking is left
                    // untouched.
                    if (velocity.getY() > -0.05) {
                        player.setVelocity(velocity.setY(-0.05));
                    }
                }
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onToggleSwim(EntityToggleSwimEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isSylazo(player)) {
            return;
        }
        // Only the start of swimming is blocked; stopping swimming always passes through.
        if (!event.isSwimming()) {
            return;
        }
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise != null && isSinkingDisguise(disguise.getType())) {
            // Sinking disguises cannot swim.
            if (Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Swap rendering back to the Sylazo's body.
     *
     * @param player   the transforming player
     * @param toNew    true when swapping to a different mob (keeps game mode and attributes, no re-aggro)
     * @param spawn    true if the disguised mob should be returned to the world
     * @param giveHotbar give the hotbar afterwards, switching a Sylazo back to mob mode
     * @return the mob returned to the world, or null if none was
     */
    public LivingEntity undisguise(Player player, boolean toNew, boolean spawn, boolean giveHotbar) {
        Disguise disguise = DisguiseAPI.getDisguise(player);
        // Riders are copied into a separate list before removal, since removing passengers while
        // iterating getPassengers() directly would change the list being walked.
        mountRiders.remove(player.getUniqueId());

        // Riders are dismounted now and put back on the returned mob below.
        List<Entity> inheritedRiders = new ArrayList<>(player.getPassengers());
        for (Entity rider : inheritedRiders) {
            player.removePassenger(rider);
            forceDismount(player, rider);
        }

        // Refresh the player's invisibility state.
        invisStatus(player, true);

        LivingEntity result = null;
        if (disguise != null) {
            // A disguise marked ephemeral never puts a mob back into the world, whatever the
            // caller passed for spawn.
            if (ephemeralDisguise.remove(player.getUniqueId())) {
                spawn = false;
            }
            for (PotionEffect activePotionEffect : player.getActivePotionEffects()) {
                player.removePotionEffect(activePotionEffect.getType());
            }
            beesStung.remove(player.getUniqueId());
            bowDrawingState.remove(player.getUniqueId());
            armadilloRolled.remove(player.getUniqueId());
            disguiseModelWidths.remove(player.getUniqueId());
            // The carried block must be read before the disguise stops and the inventory is
            // cleared further down, because it is derived from the player's current state.
            Material carriedBlock = disguise.getType() == DisguiseType.ENDERMAN ? carriedEndermanBlock(player) : null;
            ItemStack[] inherited = inheritedEquipment.remove(player.getUniqueId());
            Boolean leftHanded = disguisedLeftHanded.remove(player.getUniqueId());
            Material rangedWeapon = disguiseRangedWeapon.remove(player.getUniqueId());
            disguiseSwitchTarget.remove(player.getUniqueId());
            Integer temper = mountTemper.remove(player.getUniqueId());
            mountMaxTemper.remove(player.getUniqueId());
            endermanAngry.remove(player.getUniqueId());
            endermanAngryUntil.remove(player.getUniqueId());
            AbstractVillager backing = backingMerchant.remove(player.getUniqueId());
            Set<Location> vines = spiderVineLocations.remove(player.getUniqueId());
            if (vines != null) {
                for (Location loc : vines) {
                    // Sends each vine location's real block back to this player only, replacing
                    // vine blocks shown through client-side block changes; the world itself is not
                    // edited here.
                    player.sendBlockChange(loc, loc.getBlock().getBlockData());
                }
            }
            vineEvents.remove(player.getUniqueId());
            if (spawn) {
                // When a hidden backing villager still exists, that same entity is revealed
                // instead of spawning a new one, so the appearance-restoring branch below is
                // skipped for it.
                if (backing != null && backing.isValid()) {
                    // The backing merchant itself comes back, keeping its trades.
                    result = backing;
                    revealBackingMerchant(backing, player.getLocation());
                } else {
                Location entitySpawn = player.getLocation();
                if (disguise.getType() == DisguiseType.ENDER_DRAGON) {
                    // Spawn the dragon six blocks above the player, facing the other way.
                    entitySpawn = entitySpawn.clone().add(0, 6, 0);
                    entitySpawn.setYaw(entitySpawn.getYaw() + 180f);
                }
                result = (LivingEntity) player.getWorld().spawnEntity(entitySpawn, disguise.getType().getEntityType());
                resolveSpawnCollision(result, entitySpawn);
                if (result instanceof Ageable ageable) {
                    // Re-spawned disguise mobs are always adults.
                    ageable.setAdult();
                }
                if (result instanceof Llama restoredLlama && disguise.getWatcher() instanceof LlamaWatcher restoredLlamaWatcher) {
                    restoredLlama.getInventory().setDecor(carpetItem(restoredLlamaWatcher.getCarpet()));
                }
                if (result instanceof AbstractHorse restoredHorse && disguise.getWatcher() instanceof AbstractHorseWatcher restoredWatcher) {
                    restoredHorse.setTamed(restoredWatcher.isTamed());
                    if (temper != null) {
                        // Stored temper is clamped to 0..max domestication, e.g. a temper of 120
                        // against a max of 100 becomes 100, and -5 becomes 0.
                        restoredHorse.setDomestication(Math.max(0, Math.min(restoredHorse.getMaxDomestication(), temper)));
                    }
                }
                if (result instanceof Horse horse) {
                    EntityEquipment equipment = horse.getEquipment();
                    if (equipment != null) {
                        equipment.setArmorContents(disguise.getWatcher().getEquipment().getArmorContents());
                    }
                    // A spawned Horse is assumed to carry a HorseWatcher; these casts throw if the
                    // watcher is of another type.
                    if (((HorseWatcher) disguise.getWatcher()).isSaddled()) {
                        horse.getInventory().setSaddle(new ItemStack(Material.SADDLE));
                    }
                    ItemStack horseArmor = ((HorseWatcher) disguise.getWatcher()).getHorseArmor();
                    if (isHorseArmor(horseArmor)) {
                        horse.getInventory().setArmor(horseArmor.clone());
                    }
                    horse.setColor(((HorseWatcher) disguise.getWatcher()).getColor());
                    horse.setStyle(((HorseWatcher) disguise.getWatcher()).getStyle());
                } else if (result instanceof Sheep sheep) {
                    sheep.setColor(((SheepWatcher) disguise.getWatcher()).getColor());
                    sheep.setSheared(((SheepWatcher) disguise.getWatcher()).isSheared());
                } else if (result instanceof Villager spawned && disguise.getWatcher() instanceof VillagerWatcher vw) {
                    // A villager respawns with its profession, biome type and level.
                    spawned.setProfession(vw.getProfession());
                    spawned.setVillagerType(vw.getType());
                    spawned.setVillagerLevel(vw.getLevel());
                } else if (result instanceof Cat catSpawned && disguise.getWatcher() instanceof CatWatcher cw) {
                    catSpawned.setCatType(cw.getType());
                    catSpawned.setCollarColor(cw.getCollarColor());
                } else if (result instanceof ZombieVillager zvSpawned && disguise.getWatcher() instanceof ZombieVillagerWatcher zvw) {
                    // A zombie villager respawns with its profession and biome type.
                    zvSpawned.setVillagerProfession(zvw.getProfession());
                    zvSpawned.setVillagerType(zvw.getType());
                } else if (result instanceof Slime slimeSpawned && disguise.getWatcher() instanceof SlimeWatcher sw) {
                    slimeSpawned.setSize(sw.getSize());
                } else if (result instanceof Snowman snowmanSpawned && disguise.getWatcher() instanceof SnowmanWatcher snowmanWatcher) {
                    snowmanSpawned.setDerp(snowmanWatcher.isDerp());
                } else if (result instanceof Pig pigSpawned && disguise.getWatcher() instanceof PigWatcher pigWatcher) {
                    pigSpawned.setSaddle(pigWatcher.isSaddled());
                } else if (result instanceof Enderman endermanSpawned && carriedBlock != null) {
                    endermanSpawned.setCarriedBlock(carriedBlock.createBlockData());
                } else if (result instanceof EnderDragon dragonSpawned) {
                    // The dragon circles around its spawn point.
                    dragonSpawned.setPodium(entitySpawn);
                    dragonSpawned.setPhase(EnderDragon.Phase.CIRCLING);
                }
                if (result.getEquipment() != null) {
                    // Restore the mob's own equipment
                    EntityEquipment spawnedEq = result.getEquipment();
                    if (inherited != null) {
                        // Slots 0 to 3 of the inherited array hold armor, 4 the main hand and 5
                        // the off hand, so the array must have at least six entries.
                        spawnedEq.setArmorContents(new ItemStack[]{
                                inherited[0], inherited[1], inherited[2], inherited[3]});
                        if (inherited[5] != null) {
                            spawnedEq.setItemInOffHand(inherited[5]);
                        }
                    }
                    // A remembered ranged weapon takes priority over the inherited main-hand item;
                    // a ranged skeleton with neither gets an empty main hand rather than a default
                    // bow.
                    if (rangedWeapon != null) {
                        // Hand back the ranged weapon the disguise was using.
                        spawnedEq.setItemInMainHand(new ItemStack(rangedWeapon));
                    } else if (inherited != null && inherited[4] != null) {
                        spawnedEq.setItemInMainHand(inherited[4]);
                    } else if (isRangedSkeletonDisguise(disguise.getType())) {
                        spawnedEq.setItemInMainHand(null);
                    }
                }
                if (leftHanded != null && result instanceof Mob spawnedMob) {
                    // Keep the mob's handedness.
                    spawnedMob.setLeftHanded(leftHanded);
                }
                }
                // Health carries over but never exceeds the mob's maximum, e.g. a player at 18
                // returning a mob with max 10 gives the mob 10.
                result.setHealth(Math.min(player.getHealth(), result.getMaxHealth()));
                // On a swap to another mob the player stays the target; only a full return
                // redirects hostile mobs onto the returned body.
                if (!toNew) {
                    // Mobs that were chasing the Sylazo switch to the returned mob
                    for (Mob mob : player.getWorld().getEntitiesByClass(Mob.class)) {
                        if (player.equals(mob.getTarget())) {
                            mob.setTarget(result);
                        }
                    }
                }
            }
            // A backing merchant that isn't brought back is removed from the world.
            if (!spawn && backing != null && backing.isValid()) {
                backing.remove();
            }

            if (!toNew) {
                // Game mode, flight and attributes are restored only on a full return; swapping to
                // a new mob keeps them as they were during the disguise.
                GameMode savedGM = savedGameModes.remove(player.getUniqueId());
                if (savedGM != null) {
                    player.setGameMode(savedGM);
                }
                // Flight is removed only outside creative and spectator, where losing flight would
                // be wrong for the restored game mode.
                if (player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
                    player.setFlying(false);
                    player.setAllowFlight(false);
                }
                restoreDisguiseAttributes(player);
                Sylazo.getInstance().saveSylazo();
            }
            Sylazo.getInstance().applyNightVision(player);
            // The vehicle is read after the disguise stops and riders go back on the returned mob,
            // so the returned mob takes the player's seat and the riders ride the mob.
            disguise.stopDisguise();
            Entity playerVehicle = player.getVehicle();
            if (result != null) {
                for (Entity rider : inheritedRiders) {
                    result.addPassenger(rider);
                }
            }
            if (playerVehicle != null) {
                player.leaveVehicle();
                // The returned mob is seated only if the vehicle still exists after the player
                // leaves it.
                if (result != null && playerVehicle.isValid()) {
                    playerVehicle.addPassenger(result);
                }
            }

            // Resync tab-list visibility after the disguise stops
            if (isSylazo(player)) {
                Sylazo.getInstance().applyTabVisibility(player, Bukkit.getOnlinePlayers());
            }
            // An allay's loose non-plugin items drop to the ground.
            if (disguise.getType() == DisguiseType.ALLAY) {
                for (ItemStack loose : player.getInventory().getStorageContents()) {
                    if (loose != null && !loose.getType().isAir() && !ItemUtils.isPluginItem(loose)) {
                        player.getWorld().dropItemNaturally(player.getLocation(), loose);
                    }
                }
                ItemStack looseOff = player.getInventory().getItemInOffHand();
                if (!looseOff.getType().isAir() && !ItemUtils.isPluginItem(looseOff)) {
                    player.getWorld().dropItemNaturally(player.getLocation(), looseOff);
                }
            }
            // The inventory is always wiped on undisguise, whether or not the hotbar is given
            // back.
            player.getInventory().clear();
            if (giveHotbar) {
                // A Sylazo goes back to mob mode
                if (isSylazo(player)) {
                    setMobMode(player, true);
                }
                giveHotbar(player);
            }
        }
        return result;
    }


    // True for a current or former Sylazo, or when saved attributes are still waiting to be restored.
    private boolean needsAttributeRescue(Player player) {
        UUID uuid = player.getUniqueId();
        if (isSylazo(player) || Sylazo.getInstance().isEverSylazo(uuid)) return true;
        return savedMovementSpeeds.containsKey(uuid)
            || savedJumpStrengths.containsKey(uuid)
            || savedScales.containsKey(uuid);
    }

    /**
     * Puts back what a disguise changed: max health returns to its default, and speed, jump and
     * scale return to the values saved at the first disguise. Each saved entry is removed here, so
     * the next disguise records fresh values.
     */
    public void restoreDisguiseAttributes(Player player) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(maxHealth.getDefaultValue());
            // Health is clamped after the cap drops. For example, a player disguised as a
            // 100-health mob ends with at most the default cap rather than keeping 100.
            player.setHealth(Math.min(player.getHealth(), maxHealth.getValue()));
        }
        AttributeInstance speed = player.getAttribute(Attribute.MOVEMENT_SPEED);
        Double savedSpeed = savedMovementSpeeds.remove(player.getUniqueId());
        // With nothing saved, speed falls back to 0.1, while jump and scale fall back to their
        // attribute defaults.
        if (speed != null) speed.setBaseValue(savedSpeed != null ? savedSpeed : PLAYER_DEFAULT_MOVEMENT_SPEED);
        AttributeInstance jump = player.getAttribute(Attribute.JUMP_STRENGTH);
        Double savedJump = savedJumpStrengths.remove(player.getUniqueId());
        if (jump != null) jump.setBaseValue(savedJump != null ? savedJump : jump.getDefaultValue());
        AttributeInstance scale = player.getAttribute(Attribute.SCALE);
        Double savedScale = savedScales.remove(player.getUniqueId());
        if (scale != null) scale.setBaseValue(savedScale != null ? savedScale : scale.getDefaultValue());
        resetAbilityAttributes(player);
    }

    /**
     * Tells only the rider's own client that the vehicle has no passengers left.
     */
    private void forceDismount(Player vehicle, Entity rider) {
        if (!(rider instanceof Player riderPlayer) || !riderPlayer.isOnline()) return;
        try {
            ProtocolManager pm = ProtocolLibrary.getProtocolManager();
            PacketContainer packet = pm.createPacket(PacketType.Play.Server.MOUNT);
            packet.getIntegers().write(0, vehicle.getEntityId());
            packet.getIntegerArrays().write(0, new int[0]);
            pm.sendServerPacket(riderPlayer, packet);
        } catch (Exception ignored) {
            // Packet could not be sent; nothing else to do.
        }
    }

    /** If the entity collides at the origin, moves it to the first offset position where it doesn't. */
    private void resolveSpawnCollision(LivingEntity entity, Location origin) {
        if (!entity.collidesAt(origin)) return;
        for (double[] offset : SPAWN_UNSTUCK_OFFSETS) {
            Location candidate = origin.clone().add(offset[0], offset[1], offset[2]);
            if (!entity.collidesAt(candidate)) {
                entity.teleport(candidate);
                return;
            }
        }
    }

    /**
     * The player scale matching this mob's hitbox height, clamped; the ender dragon keeps 1.0.
     */
    private double disguiseScale(LivingEntity entity) {
        if (entity.getType() == EntityType.ENDER_DRAGON) return 1.0;
        double scale = entity.getHeight() / PLAYER_MODEL_HEIGHT;
        return Math.max(0.0625, Math.min(16.0, scale));
    }

    private void disguise(Player player, LivingEntity entity) {
        disguise(player, entity, true);
    }

    private void disguise(Player player, LivingEntity entity, boolean announce) {
        setMobMode(player, true);
        // The previous disguise is removed first, but the saved maps use putIfAbsent. Chained
        // disguises therefore keep the values from before the first one, not from the previous
        // mob.
        undisguise(player, true, true, false);
        invisStatus(player, false);
        GameMode gmToRestore = player.getGameMode();
        // Only creative or spectator is stored as the mode to restore; any other mode is saved as
        // creative.
        if (gmToRestore != GameMode.CREATIVE && gmToRestore != GameMode.SPECTATOR)
            gmToRestore = GameMode.CREATIVE;
        savedGameModes.putIfAbsent(player.getUniqueId(), gmToRestore);
        // The player is put into survival so the mob's health, damage and flight rules apply.
        player.setGameMode(GameMode.SURVIVAL);
        player.teleport(entity.getLocation());
        AttributeInstance entityHealth = entity.getAttribute(Attribute.MAX_HEALTH);
        AttributeInstance playerHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (entityHealth != null && playerHealth != null) {
            // The player's max health takes the mob's full maximum, and current health is copied
            // from the mob's present health, capped to that maximum.
            playerHealth.setBaseValue(entityHealth.getValue());
            player.setHealth(Math.min(entity.getHealth(), playerHealth.getValue()));
        }
        AttributeInstance playerSpeed = player.getAttribute(Attribute.MOVEMENT_SPEED);
        if (playerSpeed != null) {
            savedMovementSpeeds.putIfAbsent(player.getUniqueId(), playerSpeed.getBaseValue());
            // Mob types with no entry in MOB_WALK_SPEEDS get 0.1 as their walk speed.
            playerSpeed.setBaseValue(MOB_WALK_SPEEDS.getOrDefault(entity.getType(), 0.1));
        }
        AttributeInstance entityJump = entity.getAttribute(Attribute.JUMP_STRENGTH);
        AttributeInstance playerJump = player.getAttribute(Attribute.JUMP_STRENGTH);
        if (entityJump != null && playerJump != null) {
            // Jump is only changed for mobs that have a JUMP_STRENGTH attribute. For other mobs
            // the player's jump stays as it was.
            savedJumpStrengths.putIfAbsent(player.getUniqueId(), playerJump.getBaseValue());
            playerJump.setBaseValue(entityJump.getBaseValue());
        }
        AttributeInstance playerScale = player.getAttribute(Attribute.SCALE);
        if (playerScale != null) {
            savedScales.putIfAbsent(player.getUniqueId(), playerScale.getBaseValue());
            playerScale.setBaseValue(disguiseScale(entity));
        }
        disguiseModelWidths.put(player.getUniqueId(), entity.getWidth());
        if (entity instanceof AbstractHorse sourceHorse) {
            // Horse temper is kept per player. The maximum is at least 1, so a ratio of temper to
            // maximum never divides by zero.
            mountTemper.put(player.getUniqueId(), sourceHorse.getDomestication());
            mountMaxTemper.put(player.getUniqueId(), Math.max(1, sourceHorse.getMaxDomestication()));
        } else {
            mountTemper.remove(player.getUniqueId());
            mountMaxTemper.remove(player.getUniqueId());
        }
        applyAbilityAttributes(player, DisguiseType.getType(entity));
        for (PotionEffect activeEffect : entity.getActivePotionEffects())
            player.addPotionEffect(activeEffect);
        player.setFireTicks(entity.getFireTicks());
        DisguiseType disguiseType = DisguiseType.getType(entity);
        boolean isAdult = !(entity instanceof Ageable ageable) || ageable.isAdult();
        // Copy the mob's own disguise, falling back to a plain mob disguise of its type.
        Disguise constructed = DisguiseAPI.constructDisguise(entity, false, false);
        // A disguise cloned from the mob keeps its existing watcher data. Only when none can be
        // built is a plain one of the same type and age made.
        MobDisguise disguise = (constructed instanceof MobDisguise cloned)
            ? cloned : new MobDisguise(disguiseType, isAdult);
        disguise.setHideArmorFromSelf(true);
        // Held item stays visible to self; self-view follows the player's config.
        disguise.setHideHeldItemFromSelf(false);
        disguise.setViewSelfDisguise(Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isViewSelfDisguise());
        disguise.setTallSelfDisguise(DisguiseConfig.TallSelfDisguise.VISIBLE);
        // No disguise action bar; the mode bar is shown instead.
        disguise.setNotifyBar(DisguiseConfig.NotifyBar.NONE);
        // Size comes from the SCALE attribute set above, not from the disguise.
        disguise.setScalePlayerToDisguise(false);
        if (disguise.getWatcher() instanceof LivingWatcher scaleWatcher) {
            AttributeInstance entityScale = entity.getAttribute(Attribute.SCALE);
            // The model scale follows the mob's own SCALE attribute, or 1.0 if it has none. This
            // is separate from the player's hitbox scale set above.
            scaleWatcher.setScale(entityScale != null ? entityScale.getValue() : 1.0);
        }
        // Keep the source mob's handedness.
        if (entity instanceof Mob sourceMob) {
            disguisedLeftHanded.put(player.getUniqueId(), sourceMob.isLeftHanded());
            if (disguise.getWatcher() instanceof InsentientWatcher iw)
                iw.setMainHand(sourceMob.isLeftHanded() ? MainHand.LEFT : MainHand.RIGHT);
        }
        Material rangedWeapon = rangedWeaponOf(entity);
        // The weapon is stored before giveDisguiseItems runs, because that method reads it from
        // this map.
        if (rangedWeapon != null) disguiseRangedWeapon.put(player.getUniqueId(), rangedWeapon);
        else disguiseRangedWeapon.remove(player.getUniqueId());
        Entity mountPartner = mountPartnerOf(entity);
        // The rider or mount partner is recorded so switchMount can later move into it. Any stale
        // target from an earlier disguise is cleared.
        if (mountPartner != null) disguiseSwitchTarget.put(player.getUniqueId(), mountPartner.getUniqueId());
        else disguiseSwitchTarget.remove(player.getUniqueId());
        // The inventory is cleared before the disguise items and layout are given, so nothing from
        // the player's own inventory shows through.
        player.getInventory().clear();
        giveDisguiseItems(player, entity, disguise);
        captureInheritedEquipment(player, entity);
        giveDisguisedLayout(player, disguise);
        applyFlightRules(player, entity.getType());
        // The entity is bound and the disguise started only after the items and flight rules are
        // set. Hand item and armor come after the start because they go through the active
        // disguise.
        disguise.setEntity(player);
        disguise.startDisguise();
        // With the disguise started, apply held item and armor, then refresh tab visibility.
        applyDisguiseHandItem(player, disguise);
        applyDisguiseArmor(player, disguise);
        Sylazo.getInstance().applyTabVisibility(player, Bukkit.getOnlinePlayers());
        Sylazo.getInstance().showModeBar(player);
        if (announce)
            player.sendMessage(mobMessage(player, "mob.disguised", entity.getType()));
        // Passengers and vehicle are read before the mob is removed, because a removed entity no
        // longer reports them.
        List<Entity> passengers = entity.getPassengers();
        Entity mount = entity.getVehicle();
        // A villager is kept as a hidden backing merchant instead of being removed, which keeps
        // its trades available. Every other mob is removed.
        if (entity instanceof AbstractVillager backing) {
            setupBackingMerchant(player, backing);
        } else {
            entity.remove();
        }
        for (Entity passenger : passengers) player.addPassenger(passenger);
        // The player takes the mob's place: former passengers ride the player, and the player
        // rides the mob's old mount if it still exists.
        if (mount != null && mount.isValid()) mount.addPassenger(player);
        applyRiderVisibility(player);
        Sylazo.getInstance().saveSylazo();
    }

    /**
     * Keeps a villager source alive as a silent, invulnerable, hidden merchant tied to the player.
     */
    private void setupBackingMerchant(Player player, AbstractVillager backing) {
        // These flags stop the hidden villager from despawning, taking damage, making sound,
        // pushing or falling while it stands in for the player.
        backing.setPersistent(true);
        backing.setInvulnerable(true);
        backing.setSilent(true);
        backing.setCollidable(false);
        backing.setGravity(false);
        // hideEntity needs an enabled plugin. While disabled, the villager is not hidden and is
        // not recorded in backingMerchant.
        if (!Sylazo.getInstance().isEnabled()) return;
        for (Player p : Bukkit.getOnlinePlayers()) p.hideEntity(Sylazo.getInstance(), backing);
        backingMerchant.put(player.getUniqueId(), backing);
    }

    /** Moves a backing villager to the given location and makes it a normal, visible villager again. */
    private void revealBackingMerchant(AbstractVillager backing, Location loc) {
        backing.teleport(loc);
        backing.setInvulnerable(false);
        backing.setSilent(false);
        backing.setCollidable(true);
        backing.setGravity(true);
        // Clear any special price on its trades.
        List<MerchantRecipe> recipes = backing.getRecipes();
        // Any special price is reset to 0 on every trade before the recipes are written back.
        for (MerchantRecipe r : recipes) r.setSpecialPrice(0);
        backing.setRecipes(recipes);
        // Showing the villager needs an enabled plugin, so the villager stays hidden to clients if
        // the plugin is disabled.
        if (!Sylazo.getInstance().isEnabled()) return;
        for (Player p : Bukkit.getOnlinePlayers()) p.showEntity(Sylazo.getInstance(), backing);
    }

    /** The mob this entity rides, else the first mob riding it; backing merchants don't count. */
    private Entity mountPartnerOf(LivingEntity entity) {
        Entity vehicle = entity.getVehicle();
        // A backing merchant never counts as a partner, so switching cannot take over the hidden
        // villager.
        if (vehicle instanceof Mob && !backingMerchant.containsValue(vehicle)) return vehicle;
        for (Entity passenger : entity.getPassengers()) {
            if (passenger instanceof Mob && !backingMerchant.containsValue(passenger)) return passenger;
        }
        return null;
    }

    /**
     * Returns false only when the player has no switch target. A press within 400 ms of the last
     * one is swallowed, but still returns true.
     */
    public boolean switchMount(Player player) {
        UUID targetId = disguiseSwitchTarget.get(player.getUniqueId());
        if (targetId == null) return false;
        long now = System.currentTimeMillis();
        Long last = mountSwitchCooldown.get(player.getUniqueId());
        // For example, presses at 1000 ms and 1300 ms: the second one is ignored. A press at 1400
        // ms or later switches again.
        if (last != null && now - last < 400) return true;
        mountSwitchCooldown.put(player.getUniqueId(), now);
        Entity target = Bukkit.getEntity(targetId);
        // partnerIsMount is computed before disguise() runs, because disguise() changes what the
        // player rides.
        if (target instanceof LivingEntity living && isTransformableTarget(target)) {
            // Whether the partner is the vehicle the player currently rides.
            boolean partnerIsMount = target.equals(player.getVehicle());
            // The announce flag is false because a switch-specific message is sent in its place.
            disguise(player, living, false);
            player.sendMessage(mobMessage(player,
                partnerIsMount ? "mob.switch_mount" : "mob.switch_rider", living.getType()));
        } else {
            // If the target has gone or can no longer be taken over, it is dropped so later
            // presses stop trying it.
            disguiseSwitchTarget.remove(player.getUniqueId());
            player.sendMessage(Lang.get(player, "mob.no_mobs"));
        }
        return true;
    }

    /** The bow or crossbow a source mob holds, if its type shoots with it, so the disguise can show it. */
    private static Material rangedWeaponOf(LivingEntity entity) {
        EntityEquipment eq = entity.getEquipment();
        if (eq == null) return null;
        Material main = eq.getItemInMainHand().getType();
        EntityType t = entity.getType();
        if ((t == EntityType.SKELETON || t == EntityType.STRAY
                || t == EntityType.BOGGED || t == EntityType.ILLUSIONER) && main == Material.BOW) return Material.BOW;
        if (t == EntityType.PILLAGER && main == Material.CROSSBOW) return Material.CROSSBOW;
        return null;
    }

    private void giveDisguiseItems(Player player, LivingEntity entity, MobDisguise disguise) {
        EntityType type = entity.getType();
        Material ranged = disguiseRangedWeapon.get(player.getUniqueId());
        // A mob with a ranged weapon only gets the weapon in hand and returns early, skipping
        // every type-specific watcher setting below.
        if (ranged == Material.BOW) {
            disguise.getWatcher().setItemInMainHand(new ItemStack(Material.BOW));
            return;
        } else if (ranged == Material.CROSSBOW) {
            disguise.getWatcher().setItemInMainHand(new ItemStack(Material.CROSSBOW));
            return;
        }
        if (entity instanceof AbstractHorse sourceHorse
                && disguise.getWatcher() instanceof AbstractHorseWatcher horseWatcher) {
            horseWatcher.setTamed(sourceHorse.isTamed());
            // A horse counts as saddled whenever its saddle slot is not null.
            horseWatcher.setSaddled(sourceHorse.getInventory().getSaddle() != null);
        }
        if (entity instanceof ChestedHorse chestedSource
                && disguise.getWatcher() instanceof ChestedHorseWatcher chestedWatcher)
            chestedWatcher.setCarryingChest(chestedSource.isCarryingChest());
        if (entity instanceof Llama sourceLlama
                && disguise.getWatcher() instanceof LlamaWatcher llamaWatcher) {
            llamaWatcher.setCarpet(carpetColor(sourceLlama.getInventory().getDecor()));
            llamaWatcher.setStrength(sourceLlama.getStrength());
        }
        // The horse and sheep branches cast the watcher without an instanceof check, unlike the
        // other branches.
        if (type == EntityType.HORSE) {
            ((HorseWatcher) disguise.getWatcher()).setHorseArmor(((Horse)entity).getInventory().getArmor());
            ((HorseWatcher) disguise.getWatcher()).setSaddled(((Horse)entity).getInventory().getSaddle() != null);
            ((HorseWatcher) disguise.getWatcher()).setColor(((Horse)entity).getColor());
            ((HorseWatcher) disguise.getWatcher()).setStyle(((Horse)entity).getStyle());
        } else if (type == EntityType.SHEEP) {
            ((SheepWatcher) disguise.getWatcher()).setColor(((Sheep)entity).getColor());
            ((SheepWatcher) disguise.getWatcher()).setSheared(((Sheep)entity).isSheared()); 
        } else if (type == EntityType.VILLAGER && disguise.getWatcher() instanceof VillagerWatcher vw) {
            Villager villager = (Villager) entity;
            vw.setProfession(villager.getProfession());
            vw.setType(villager.getVillagerType());
            vw.setLevel(villager.getVillagerLevel());
        } else if (entity instanceof Cat cat && disguise.getWatcher() instanceof CatWatcher cw) {
            cw.setType(cat.getCatType());
            cw.setCollarColor(cat.getCollarColor());
        } else if (entity instanceof ZombieVillager zv && disguise.getWatcher() instanceof ZombieVillagerWatcher zvw) {
            zvw.setProfession(zv.getVillagerProfession());
            zvw.setType(zv.getVillagerType());
        } else if (entity instanceof Slime slime && disguise.getWatcher() instanceof SlimeWatcher sw) {
            sw.setSize(slime.getSize());
        }
    }

    private void applyFlightRules(Player player, EntityType type) {
        if (type == EntityType.BAT || type == EntityType.BLAZE || type == EntityType.ENDER_DRAGON ||
            type == EntityType.GHAST || type == EntityType.PHANTOM || type == EntityType.VEX ||
            type == EntityType.WITHER || type == EntityType.SHULKER || type == EntityType.BEE ||
            type == EntityType.ALLAY || type == EntityType.BREEZE || type == EntityType.PARROT) {
            // Creative mode is left alone. Otherwise flight is granted and switched on only for
            // flying mob types, and taken away for every other type.
            if (player.getGameMode() != GameMode.CREATIVE) {
                player.setAllowFlight(true);
                player.setFlying(true);
            }
        } else {
            if (player.getGameMode() != GameMode.CREATIVE) {
                // Flying is turned off before flight is disallowed.
                player.setFlying(false);
                player.setAllowFlight(false);
            }
        }
    }


    private int giveItems(Player player, Disguise disguise) {
        String lang = Lang.languageOf(player);
        Material ranged = disguiseRangedWeapon.get(player.getUniqueId());
        if(ranged == Material.BOW) {
            // Bow layouts fill hotbar slots from 2 upward, and the return value is the first free
            // slot after them; the illusioner's two extra items bracket the bow, giving slots 2, 3
            // and 4 and a return of 5.
            int next = 2;
            if(disguise.getType() == DisguiseType.ILLUSIONER)
                player.getInventory().setItem(next++, Items.getIllusionerItem(lang));
            if(disguise.getType() == DisguiseType.STRAY || disguise.getType() == DisguiseType.BOGGED) {
                ItemStack bow = new ItemStack(Material.BOW);
                bow.addUnsafeEnchantment(Enchantment.UNBREAKING, 10);
                ItemUtils.markPluginItem(bow, "disguise_bow");
                player.getInventory().setItem(next++, bow);
                ItemStack arrow = new ItemStack(Material.TIPPED_ARROW, 64);
                PotionMeta meta = (PotionMeta) arrow.getItemMeta();
                // The tipped arrow effect lasts 5 * 20 = 100 ticks, about five seconds; stray
                // arrows carry weakness and bogged arrows poison.
                meta.addCustomEffect(new PotionEffect(disguise.getType() == DisguiseType.STRAY ? PotionEffectType.WEAKNESS : PotionEffectType.POISON, 5 * 20, 0), true);
                arrow.setItemMeta(meta);
                ItemUtils.markPluginItem(arrow, "disguise_arrows");
                // Arrows always go to slot 9, the first main-inventory slot above the hotbar, so
                // they never take a hotbar slot counted by next.
                player.getInventory().setItem(9, arrow);
            } else {
                ItemStack bow = new ItemStack(Material.BOW);
                // Only the plain bow gets Infinity; the stray and bogged bows fire a stack of
                // tipped arrows instead.
                bow.addEnchantment(Enchantment.INFINITY, 1);
                bow.addUnsafeEnchantment(Enchantment.UNBREAKING, 10);
                ItemUtils.markPluginItem(bow, "disguise_bow");
                player.getInventory().setItem(next++, bow);
                ItemStack arrow = new ItemStack(Material.ARROW, 64);
                ItemUtils.markPluginItem(arrow, "disguise_arrows");
                player.getInventory().setItem(9, arrow);
            }
            if(disguise.getType() == DisguiseType.ILLUSIONER)
                player.getInventory().setItem(next++, Items.getIllusionerBlindnessItem(lang));
            return next;
        }
        if(ranged == Material.CROSSBOW) {
            ItemStack crossbow = new ItemStack(Material.CROSSBOW);
            crossbow.addUnsafeEnchantment(Enchantment.UNBREAKING, 10);
            ItemUtils.markPluginItem(crossbow, "disguise_crossbow");
            player.getInventory().setItem(2, crossbow);
            ItemStack arrow = new ItemStack(Material.ARROW, 64);
            ItemUtils.markPluginItem(arrow, "disguise_arrows");
            player.getInventory().setItem(9, arrow);
            return 3;
        }
        ItemStack ability = null;
        if(disguise.getType() == DisguiseType.CREEPER)
            ability = Items.getCreeperExploder(lang);
        else if(disguise.getType() == DisguiseType.GHAST)
            ability = Items.getGhastItem(lang);
        else if(disguise.getType() == DisguiseType.BLAZE)
            ability = Items.getBlazeItem(lang);
        else if(disguise.getType() == DisguiseType.ENDER_DRAGON)
            ability = Items.getDragonItem(lang);
        else if(disguise.getType() == DisguiseType.WITCH)
            ability = Items.getWitchItem(lang);
        else if (disguise.getType() == DisguiseType.DOLPHIN)
            ability = Items.getDolphinItem(lang);
        else if (disguise.getType() == DisguiseType.ENDERMAN)
            ability = Items.getEndermanItem(lang);
        else if (disguise.getType() == DisguiseType.BREEZE)
            ability = Items.getBreezeItem(lang);
        else if (disguise.getType() == DisguiseType.GUARDIAN)
            ability = Items.getGuardianItem(lang);
        else if (disguise.getType() == DisguiseType.ELDER_GUARDIAN)
            ability = Items.getElderGuardianItem(lang);
        else if (disguise.getType() == DisguiseType.WITHER)
            ability = Items.getWitherItem(lang);
        else if (disguise.getType() == DisguiseType.WARDEN)
            ability = Items.getWardenItem(lang);
        else if (disguise.getType() == DisguiseType.FROG)
            ability = Items.getFrogItem(lang);
        else if (disguise.getType() == DisguiseType.GOAT)
            ability = Items.getGoatItem(lang);
        else if (disguise.getType() == DisguiseType.AXOLOTL)
            ability = Items.getAxolotlItem(lang);
        else if (disguise.getType() == DisguiseType.CREAKING)
            ability = Items.getCreakingItem(lang);
        else if (disguise.getType() == DisguiseType.EVOKER)
            ability = Items.getEvokerFangsItem(lang);
        else if (isMountDisguise(disguise.getType()))
            ability = Items.getMountBuckItem(lang);
        // Every ability layout returns 4, so slot 3 counts as taken even when only the evoker puts
        // a second item there. With no ability item the return is 2, leaving slot 2 free.
        if(ability != null) {
            player.getInventory().setItem(2, ability);
            if (disguise.getType() == DisguiseType.EVOKER) {
                player.getInventory().setItem(3, Items.getEvokerVexItem(lang));
                return 4;
            }
            return 4;
        }
        return 2;
    }

    /**
     * Marks the player as rebuilt for the rest of the current tick only, since a task on the next
     * tick clears the mark. add returning false stops a second rebuild in the same tick from
     * scheduling another removal. While the plugin is disabled the scheduler cannot take tasks, so
     * nothing is marked.
     */
    private void markHotbarRebuilt(Player player) {
        Sylazo plugin = Sylazo.getInstance();
        if(!plugin.isEnabled())
            return;
        UUID uuid = player.getUniqueId();
        if(hotbarRebuilt.add(uuid))
            Bukkit.getScheduler().runTask(plugin, () -> hotbarRebuilt.remove(uuid));
    }

    /**
     * Fixed slots are 0 for the compass, 6 to 8 for nearest, random and undisguise, 34 for the
     * mount switcher and 35 for the palette. The disguise's own items fill from slot 2, and
     * inherited equipment starts at the first slot they leave free.
     */
    private void giveDisguisedLayout(Player player, Disguise disguise) {
        markHotbarRebuilt(player);
        String lang = Lang.languageOf(player);
        ItemStack compass = new ItemStack(Material.COMPASS);
        ItemUtils.markPluginItem(compass, "compass");
        player.getInventory().setItem(0, compass);
        int next = giveItems(player, disguise);
        player.getInventory().setItem(6, Items.getNearest(lang));
        player.getInventory().setItem(7, Items.getRandomMob(lang));
        player.getInventory().setItem(8, Items.getUndisguiser(lang));
        player.getInventory().setItem(35, Items.getMobPalette(lang));
        UUID switchId = disguiseSwitchTarget.get(player.getUniqueId());
        // The mount switcher is offered only while the stored partner still exists as a living
        // entity that can be transformed; a stale or missing UUID just leaves slot 34 empty.
        if(switchId != null && Bukkit.getEntity(switchId) instanceof LivingEntity partner && isTransformableTarget(partner))
            player.getInventory().setItem(34, Items.getMountSwitcher(lang));
        applyInheritedEquipment(player, next);
    }

    public void giveHotbar(Player player) {
        markHotbarRebuilt(player);
        String lang = Lang.languageOf(player);
        // The inventory is cleared before either layout is written, so items from the previous
        // layout never survive.
        player.getInventory().clear();
        Disguise activeDisguise = DisguiseAPI.getDisguise(player);
        if(activeDisguise != null) {
            giveDisguisedLayout(player, activeDisguise);
            return;
        }
        // Environments not listed, such as custom worlds, get no mob shortcuts in slots 4 to 7;
        // the End fills only 4 and 5.
        switch (player.getWorld().getEnvironment()) {
            case NORMAL -> {
                player.getInventory().setItem(4, Items.getItem(EntityType.ZOMBIE, lang));
                player.getInventory().setItem(5, Items.getItem(EntityType.SKELETON, lang));
                player.getInventory().setItem(6, Items.getItem(EntityType.CREEPER, lang));
                player.getInventory().setItem(7, Items.getItem(EntityType.ENDERMAN, lang));
            }
            case NETHER -> {
                player.getInventory().setItem(4, Items.getItem(EntityType.SKELETON, lang));
                player.getInventory().setItem(5, Items.getItem(EntityType.ENDERMAN, lang));
                player.getInventory().setItem(6, Items.getItem(EntityType.GHAST, lang));
                player.getInventory().setItem(7, Items.getItem(EntityType.BLAZE, lang));
            }
            case THE_END -> {
                player.getInventory().setItem(4, Items.getItem(EntityType.ENDERMAN, lang));
                player.getInventory().setItem(5, Items.getItem(EntityType.ENDER_DRAGON, lang));
            }
        }
        player.getInventory().setItem(0, Items.getNearest(lang));
        player.getInventory().setItem(1, Items.getRandomMob(lang));
        player.getInventory().setItem(2, Items.getMobPalette(lang));
        player.getInventory().setItem(8, sylazo.worldcontroller.Items.getWorldSwitcher(lang));
    }

    private boolean isSylazo(Player player) {
        return Sylazo.getInstance().dominuses.contains(player.getUniqueId());
    }

    private class MobPaletteHolder implements InventoryHolder {
        private final PaletteCategory category;
        private final int page;
        private Inventory inventory;

        private MobPaletteHolder(PaletteCategory category, int page) {
            this.category = category;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private class PaletteMenuHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * NETHER is checked before END, so a type in both sets is filed as NETHER; anything in neither
     * falls to OVERWORLD.
     */
    private static PaletteCategory categoryOf(EntityType type) {
        if(NETHER_PALETTE_TYPES.contains(type))
            return PaletteCategory.NETHER;
        if(END_PALETTE_TYPES.contains(type))
            return PaletteCategory.END;
        return PaletteCategory.OVERWORLD;
    }

    /**
     * A null category means every palette type with no filter. The result is sorted by
     * CREATIVE_ORDER, so page contents and slot positions follow that comparator.
     */
    private static List<EntityType> paletteTypes(PaletteCategory category) {
        return PALETTE_TYPES.stream()
            .filter(type -> category == null || categoryOf(type) == category)
            .sorted(CREATIVE_ORDER)
            .toList();
    }

    public static List<String> paletteCategoryNames() {
        return Arrays.stream(PaletteCategory.values()).map(c -> c.name().toLowerCase()).toList();
    }

    public boolean openPaletteCategory(Player player, String name) {
        for (PaletteCategory category : PaletteCategory.values()) {
            if(category.name().equalsIgnoreCase(name)) {
                openMobPalette(player, category, 0);
                return true;
            }
        }
        return false;
    }

    public void openPaletteMenu(Player player) {
        PaletteMenuHolder holder = new PaletteMenuHolder();
        // The holder gets its inventory after creation because createInventory needs the holder
        // first; click handlers find these menus by the holder type.
        Inventory inv = Bukkit.createInventory(holder, 27, LegacyComponentSerializer.legacySection().deserialize(Lang.get(player, "mob.palette.categories_title")));
        holder.inventory = inv;
        PaletteCategory[] categories = PaletteCategory.values();
        for (int i = 0; i < categories.length; i++) {
            PaletteCategory category = categories[i];
            ItemStack icon = new ItemStack(category.icon);
            ItemMeta meta = icon.getItemMeta();
            ItemUtils.setDisplayName(meta, Lang.get(player, category.nameKey()));
            ItemUtils.setLore(meta, List.of(Lang.get(player, "mob.palette.category_lore", String.valueOf(paletteTypes(category).size()))));
            meta.getPersistentDataContainer().set(paletteCategoryKey, PersistentDataType.STRING, category.name());
            icon.setItemMeta(meta);
            // Category icons sit at slots 11, 13 and 15, the middle row of the 27-slot menu with a
            // gap between each; more than eight categories would run past slot 26.
            inv.setItem(11 + (i * 2), icon);
        }
        player.openInventory(inv);
    }

    private void openMobPalette(Player player, int page) {
        openMobPalette(player, null, page);
    }

    private void openMobPalette(Player player, PaletteCategory category, int page) {
        List<EntityType> types = paletteTypes(category);
        // Ceiling division into pages of 45 grid slots, never fewer than one page so an empty
        // category still opens: 0 types give 1 page, 45 give 1, 46 give 2.
        int pages = Math.max(1, (types.size() + PALETTE_PAGE_SIZE - 1) / PALETTE_PAGE_SIZE);
        // Clamps a requested page into 0..pages-1, so navigation past either end, or a stale page
        // after the list shrank, lands on the nearest valid page instead of an empty grid.
        page = Math.max(0, Math.min(page, pages - 1));
        MobPaletteHolder holder = new MobPaletteHolder(category, page);
        String title = category == null
            ? Lang.get(player, "mob.palette.title", String.valueOf(page + 1), String.valueOf(pages))
            : Lang.get(player, "mob.palette.category_title", ChatColor.stripColor(Lang.get(player, category.nameKey())), String.valueOf(page + 1), String.valueOf(pages));
        Inventory inv = Bukkit.createInventory(holder, 54, LegacyComponentSerializer.legacySection().deserialize(title));
        holder.inventory = inv;
        // Only slots 0-44 hold mobs; the bottom row of the 54-slot inventory is kept for previous
        // (45), back (49) and next (53).
        for (int i = 0; i < PALETTE_PAGE_SIZE; i++) {
            int index = (page * PALETTE_PAGE_SIZE) + i;
            if(index >= types.size())
                break;
            EntityType type = types.get(index);
            ItemStack icon = new ItemStack(paletteIcon(type));
            ItemMeta meta = icon.getItemMeta();
            meta.displayName(Component.translatable(type).color(NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
            ItemUtils.setLore(meta, List.of(Lang.get(player, "mob.palette.left"), Lang.get(player, "mob.palette.right")));
            meta.getPersistentDataContainer().set(paletteTypeKey, PersistentDataType.STRING, type.name());
            icon.setItemMeta(meta);
            inv.setItem(i, icon);
        }
        if(page > 0)
            inv.setItem(45, paletteNavItem(player, "mob.palette.prev", -1));
        if(page < pages - 1)
            inv.setItem(53, paletteNavItem(player, "mob.palette.next", 1));
        if(category != null)
            inv.setItem(49, paletteBackItem(player));
        player.openInventory(inv);
    }

    private ItemStack paletteNavItem(Player player, String key, int direction) {
        ItemStack arrow = new ItemStack(Material.ARROW);
        ItemMeta meta = arrow.getItemMeta();
        ItemUtils.setDisplayName(meta, Lang.get(player, key));
        meta.getPersistentDataContainer().set(paletteNavKey, PersistentDataType.INTEGER, direction);
        arrow.setItemMeta(meta);
        return arrow;
    }

    private ItemStack paletteBackItem(Player player) {
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta meta = back.getItemMeta();
        ItemUtils.setDisplayName(meta, Lang.get(player, "mob.palette.back"));
        meta.getPersistentDataContainer().set(paletteBackKey, PersistentDataType.BYTE, (byte) 1);
        back.setItemMeta(meta);
        return back;
    }

    private static Material paletteIcon(EntityType type) {
        // Prefers the matching spawn egg by name. The dragon and wither get head items, and any
        // other type without an egg falls back to a plain egg.
        Material egg = Material.matchMaterial(type.name() + "_SPAWN_EGG");
        if(egg != null)
            return egg;
        if(type == EntityType.ENDER_DRAGON)
            return Material.DRAGON_HEAD;
        if(type == EntityType.WITHER)
            return Material.WITHER_SKELETON_SKULL;
        return Material.EGG;
    }

    @EventHandler
    public void onMountSwitcherClick(InventoryClickEvent event) {
        if(!(event.getWhoClicked() instanceof Player player) || !isSylazo(player))
            return;
        // Checked against the generic switcher item, so a click on it anywhere, in any inventory,
        // triggers a switch, but only while disguised.
        if(!ItemUtils.isSimilar(event.getCurrentItem(), Items.getMountSwitcher()))
            return;
        event.setCancelled(true);
        if(DisguiseAPI.getDisguise(player) == null)
            return;
        // Closing the inventory waits for the next tick, outside the click event.
        Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> player.closeInventory());
        switchMount(player);
    }

    @EventHandler
    public void onMobPaletteItemClick(InventoryClickEvent event) {
        if(!(event.getWhoClicked() instanceof Player player) || !isSylazo(player))
            return;
        if(!ItemUtils.isSimilar(event.getCurrentItem(), Items.getMobPalette()))
            return;
        event.setCancelled(true);
        // The palette opens on the next tick, because opening an inventory inside a click event on
        // the current one is not reliable. Sylazo status is checked again, since it may have
        // changed by then.
        Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> {
            if(isSylazo(player))
                openMobPalette(player, 0);
        });
    }

    @EventHandler
    public void onPaletteMenuClick(InventoryClickEvent event) {
        // Every click is cancelled while this menu is on top, including clicks in the player's own
        // inventory, so nothing can be moved in or out. Only top-inventory clicks are then acted
        // on.
        if(!(event.getView().getTopInventory().getHolder() instanceof PaletteMenuHolder))
            return;
        event.setCancelled(true);
        if(!(event.getWhoClicked() instanceof Player player) || !isSylazo(player))
            return;
        if(event.getClickedInventory() != event.getView().getTopInventory())
            return;
        ItemStack clicked = event.getCurrentItem();
        if(clicked == null || !clicked.hasItemMeta())
            return;
        String categoryName = clicked.getItemMeta().getPersistentDataContainer().get(paletteCategoryKey, PersistentDataType.STRING);
        if(categoryName == null)
            return;
        PaletteCategory category;
        try {
            // The stored name comes from item data and may not match any current constant, so an
            // unknown name is ignored instead of throwing.
            category = PaletteCategory.valueOf(categoryName);
        } catch (IllegalArgumentException e) {
            return;
        }
        openMobPalette(player, category, 0);
    }

    @EventHandler
    public void onPaletteClick(InventoryClickEvent event) {
        if(!(event.getView().getTopInventory().getHolder() instanceof MobPaletteHolder holder))
            return;
        event.setCancelled(true);
        if(!(event.getWhoClicked() instanceof Player player) || !isSylazo(player))
            return;
        if(event.getClickedInventory() != event.getView().getTopInventory())
            return;
        ItemStack clicked = event.getCurrentItem();
        if(clicked == null || !clicked.hasItemMeta())
            return;
        // The back, nav and mob tags are checked in that order, and each item carries only one of
        // them.
        if(clicked.getItemMeta().getPersistentDataContainer().has(paletteBackKey, PersistentDataType.BYTE)) {
            openPaletteMenu(player);
            return;
        }
        Integer nav = clicked.getItemMeta().getPersistentDataContainer().get(paletteNavKey, PersistentDataType.INTEGER);
        if(nav != null) {
            // The page may step out of range; openMobPalette clamps it.
            openMobPalette(player, holder.category, holder.page + nav);
            return;
        }
        String typeName = clicked.getItemMeta().getPersistentDataContainer().get(paletteTypeKey, PersistentDataType.STRING);
        if(typeName == null)
            return;
        EntityType type;
        try {
            type = EntityType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Right click spawns a fresh mob to disguise as; left click takes the nearest existing one
        boolean create = event.isRightClick();
        // Closing the inventory and spawning wait for the next tick, outside the click event.
        // Sylazo status is checked again after the delay.
        Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> {
            player.closeInventory();
            if(!isSylazo(player))
                return;
            if(create) {
                Entity entity = player.getWorld().spawnEntity(player.getLocation(), type, CreatureSpawnEvent.SpawnReason.CUSTOM);
                if(entity instanceof LivingEntity spawned) {
                    disguise(player, spawned);
                    // Only disguises made from a freshly spawned mob are marked ephemeral; taking
                    // over an existing mob leaves the flag unchanged.
                    ephemeralDisguise.add(player.getUniqueId());
                }
                return;
            }
            Class<? extends Entity> entityClass = type.getEntityClass();
            // Types with no entity class, or whose class is not a living one, are skipped with no
            // message.
            if(entityClass != null && LivingEntity.class.isAssignableFrom(entityClass)) {
                LivingEntity nearest = getNearestEntity(player, entityClass.asSubclass(LivingEntity.class));
                if(nearest == null) {
                    player.sendMessage(mobMessage(player, "mob.no_specific_mob", type));
                    return;
                }
                disguise(player, nearest);
            }
        });
    }


	private LivingEntity getNearestEntity(Player player, Class<? extends LivingEntity> entityClass) {
		return getNearestEntity(player, entityClass, null, false);
	}

	// Skips backing merchants, illusioner clones and dead or invalid entities.
	private LivingEntity getNearestEntity(Player player, Class<? extends LivingEntity> entityClass, LivingEntity ignore,
			boolean ignorePlayers) {
		LivingEntity nearest = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity livingEntity : player.getWorld().getEntitiesByClass(entityClass)) {
			if (backingMerchant.containsValue(livingEntity) || illusionerClones.contains(livingEntity.getUniqueId())
					|| livingEntity.isDead() || !livingEntity.isValid() || !(livingEntity.getHealth() > 0.0)
					|| livingEntity.equals(ignore) || ignorePlayers && livingEntity instanceof Player)
				continue;
			double distance = livingEntity.getLocation().distanceSquared(player.getLocation());
			if (distance < bestDistance) {
				nearest = livingEntity;
				bestDistance = distance;
			}
		}
		return nearest;
	}

		private void tameMountDisguise(Player player, Disguise disguise, Player rider) {
			FlagWatcher watcher = disguise.getWatcher();
			if (watcher instanceof AbstractHorseWatcher hw) {
				hw.setTamed(true);
				hw.setOwner(rider.getUniqueId());
			}
			// Taming leaves temper at its maximum; 100 is used when no maximum was recorded for
			// this player.
			mountTemper.put(player.getUniqueId(), mountMaxTemper.getOrDefault(player.getUniqueId(), 100));
			player.getWorld().spawnParticle(Particle.HEART,
					player.getLocation().add(0, player.getHeight() * 0.6, 0), 7, 0.5, 0.5, 0.5, 0);
		}

		private void tickMountTaming(Player player, Disguise disguise) {
			if (!mountTamingApplies(player, disguise))
				return;
			List<Entity> passengers = player.getPassengers();
			// Taming is attempted on average once per 50 calls, and only while something rides;
			// with no passengers nothing changes.
			if (passengers.isEmpty() || random.nextInt(50) != 0)
				return;
			UUID id = player.getUniqueId();
			int max = mountMaxTemper.getOrDefault(id, 100);
			int temper = mountTemper.getOrDefault(id, 0);
			if (passengers.get(0) instanceof Player rider) {
				// Chance to tame is temper/max, e.g. temper 30 of max 100 tames with 30% odds. A
				// max of zero or less never tames, which also keeps nextInt from receiving a
				// non-positive bound.
				if (max > 0 && random.nextInt(max) < temper) {
					tameMountDisguise(player, disguise, rider);
					return;
				}
				// A failed attempt by a player rider makes the next one likelier by 5, capped at
				// max. Non-player riders are thrown off without raising temper.
				mountTemper.put(id, Math.min(max, temper + 5));
			}
			// Iterates a copy because removing passengers changes the list returned by
			// getPassengers.
			for (Entity passenger : new ArrayList<>(passengers))
				player.removePassenger(passenger);
			makeMountMad(player, disguise);
		}

		private boolean raiseMountTemper(Player disguised, Disguise disguise, int amount) {
			// Returns false for zero or negative amounts, for mounts already tamed, and when
			// vanilla fidelity is off, so callers can tell whether anything changed.
			if (amount <= 0 || !mountTamingApplies(disguised, disguise))
				return false;
			UUID id = disguised.getUniqueId();
			int max = mountMaxTemper.getOrDefault(id, 100);
			int temper = mountTemper.getOrDefault(id, 0);
			// Already at the cap counts as no change, so feeding with a full temper and full
			// health is rejected by the caller.
			if (temper >= max)
				return false;
			mountTemper.put(id, Math.min(max, temper + amount));
			return true;
		}

	/**
	 * Only horses, donkeys and mules gain temper from food; every other type and item yields 0,
	 * which raiseMountTemper treats as no change.
	 */
	private static int mountFoodTemper(DisguiseType type, Material material) {
		if (type != DisguiseType.HORSE && type != DisguiseType.DONKEY && type != DisguiseType.MULE)
			return 0;
		return switch (material) {
			case SUGAR, WHEAT, APPLE -> 3;
			case GOLDEN_CARROT -> 5;
			case GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE -> 10;
			default -> 0;
		};
	}


	/**
	 * Returns -1 for food the type does not eat. 0 means the food is accepted but heals nothing,
	 * as for pigs and striders, so feeding still plays its effects and uses up the item.
	 */
	private static double mountFoodHealing(DisguiseType type, Material material) {
		return switch (type) {
			case HORSE, DONKEY, MULE -> switch (material) {
				case SUGAR -> 1.0;
				case WHEAT -> 2.0;
				case APPLE -> 3.0;
				case GOLDEN_CARROT -> 4.0;
				case GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE -> 10.0;
				case HAY_BLOCK -> 20.0;
				default -> -1.0;
			};
			case LLAMA, TRADER_LLAMA -> switch (material) {
				case WHEAT -> 2.0;
				case HAY_BLOCK -> 10.0;
				default -> -1.0;
			};
			case PIG -> switch (material) {
				case CARROT, POTATO, BEETROOT -> 0.0;
				default -> -1.0;
			};
			case STRIDER -> material == Material.WARPED_FUNGUS ? 0.0 : -1.0;
			case CAMEL -> material == Material.CACTUS ? 2.0 : -1.0;
			default -> -1.0;
		};
	}

	private static Sound mountEatSound(DisguiseType type) {
		return switch (type) {
			case LLAMA, TRADER_LLAMA -> Sound.ENTITY_LLAMA_EAT;
			case CAMEL -> Sound.ENTITY_CAMEL_EAT;
			case PIG, STRIDER -> Sound.ENTITY_GENERIC_EAT;
			default -> Sound.ENTITY_HORSE_EAT;
		};
	}

	private boolean feedMountDisguise(Player clicker, Player disguised, Disguise disguise, ItemStack held) {
		DisguiseType type = disguise.getType();
		double healing = mountFoodHealing(type, held.getType());
		if (healing < 0)
			return false;
		AttributeInstance attr = disguised.getAttribute(Attribute.MAX_HEALTH);
		// Falls back to current health when there is no max-health attribute, so no healing
		// happens in that case.
		double max = attr != null ? attr.getValue() : disguised.getHealth();
		boolean healed = healing > 0 && disguised.getHealth() < max;
		if (healed)
			disguised.setHealth(Math.min(max, disguised.getHealth() + healing));
		boolean tempered = raiseMountTemper(disguised, disguise, mountFoodTemper(type, held.getType()));
		// Food that could heal but neither healed nor raised temper is refused, so a full-health
		// mount does not use up items. Zero-healing foods skip this check.
		if (healing > 0 && !healed && !tempered)
			return false;
		FlagWatcher watcher = disguise.getWatcher();
		if (watcher instanceof AbstractHorseWatcher hw) {
			hw.setEating(true);
			// Clears the eating flag after 20 ticks on whatever disguise is current then, and only
			// if it still has a horse watcher, so a disguise change in between is left untouched.
			Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
				Disguise current = DisguiseAPI.getDisguise(disguised);
				if (current != null && current.getWatcher() instanceof AbstractHorseWatcher w2)
					w2.setEating(false);
			}, 20L);
		}
		disguised.getWorld().playSound(disguised.getLocation(), mountEatSound(type), 1f, 1f);
		disguised.getWorld().spawnParticle(Particle.HEART,
				disguised.getLocation().add(0, disguised.getHeight() * 0.6, 0), 5, 0.4, 0.4, 0.4, 0);
		consumeOne(clicker, held);
		return true;
	}


		private static Sound mountBuckSound(DisguiseType type) {
			return switch (type) {
				case DONKEY -> Sound.ENTITY_DONKEY_ANGRY;
				case MULE -> Sound.ENTITY_MULE_ANGRY;
				case SKELETON_HORSE -> Sound.ENTITY_SKELETON_HORSE_HURT;
				case ZOMBIE_HORSE -> Sound.ENTITY_ZOMBIE_HORSE_HURT;
				case LLAMA, TRADER_LLAMA -> Sound.ENTITY_LLAMA_ANGRY;
				case CAMEL -> Sound.ENTITY_CAMEL_HURT;
				case PIG -> Sound.ENTITY_PIG_HURT;
				case STRIDER -> Sound.ENTITY_STRIDER_HURT;
				default -> Sound.ENTITY_HORSE_ANGRY;
			};
		}

		/**
		 * Returns true when the disguise is a mount even during cooldown, so the caller treats the
		 * input as handled. The cooldown is 40 ticks and is keyed on RABBIT_FOOT.
		 */
		private boolean handleMountBuck(Player player) {
			Disguise disguise = DisguiseAPI.getDisguise(player);
			if (disguise == null || !isMountDisguise(disguise.getType()))
				return false;
			if (abilityCoolingDown(player, Material.RABBIT_FOOT))
				return true;
			startAbilityCooldown(player, Material.RABBIT_FOOT, 40);
			rearMountBriefly(player, disguise);
			Vector thrust = player.getLocation().getDirection();
			thrust.setY(0);
			// Looking straight up or down leaves no horizontal direction after zeroing Y. Without
			// a fallback, normalize would divide by zero.
			if (thrust.lengthSquared() < 1e-6)
				thrust = new Vector(0, 0, 1);
			// Riders are thrown about 0.9 blocks/tick horizontally and 0.7 upward.
			thrust = thrust.normalize().multiply(0.9).setY(0.7);
			for (Entity passenger : new ArrayList<>(player.getPassengers())) {
				player.removePassenger(passenger);
				passenger.setVelocity(thrust);
			}
			player.getWorld().playSound(player.getLocation(), mountBuckSound(disguise.getType()), 1f, 1f);
			player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 12, 0.5, 0.1, 0.5, 0.02);
			return true;
		}

		/**
		 * Types that cannot be tamed, and watchers that are not horse watchers, count as tamed, so
		 * taming never applies to them.
		 */
		private static boolean mountTamed(Disguise disguise) {
			if (!isTameableMountDisguise(disguise.getType()))
				return true;
			return !(disguise.getWatcher() instanceof AbstractHorseWatcher hw) || hw.isTamed();
		}

		private boolean mountTamingApplies(Player player, Disguise disguise) {
			return Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()
					&& !mountTamed(disguise);
		}

		private static Sound mountAngrySound(DisguiseType type) {
			return switch (type) {
				// Skeleton and zombie horses make no snort; callers must skip the sound on null.
				case SKELETON_HORSE, ZOMBIE_HORSE -> null;
				case DONKEY -> Sound.ENTITY_DONKEY_ANGRY;
				case LLAMA, TRADER_LLAMA -> Sound.ENTITY_LLAMA_ANGRY;
				default -> Sound.ENTITY_HORSE_ANGRY;
			};
		}

		private void makeMountMad(Player player, Disguise disguise) {
			rearMountBriefly(player, disguise);
			Sound snort = mountAngrySound(disguise.getType());
			if (snort != null)
				player.getWorld().playSound(player.getLocation(), snort, 1f, 1f);
			player.getWorld().spawnParticle(Particle.SMOKE,
					player.getLocation().add(0, player.getHeight() * 0.6, 0), 7, 0.4, 0.4, 0.4, 0);
		}

		private void rearMountBriefly(Player player, Disguise disguise) {
			FlagWatcher watcher = disguise.getWatcher();
			if (!(watcher instanceof AbstractHorseWatcher hw))
				return;
			hw.setRearing(true);
			Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
				Disguise current = DisguiseAPI.getDisguise(player);
				if (current != null && current.getWatcher() instanceof AbstractHorseWatcher w2)
					w2.setRearing(false);
			}, 20L);
		}

		private static boolean isMountDisguise(DisguiseType type) {
			return switch (type) {
				case HORSE, DONKEY, MULE, SKELETON_HORSE, ZOMBIE_HORSE, CAMEL, LLAMA, TRADER_LLAMA, PIG, STRIDER -> true;
				default -> false;
			};
		}

		private static boolean isTameableMountDisguise(DisguiseType type) {
			return switch (type) {
				case HORSE, DONKEY, MULE, SKELETON_HORSE, ZOMBIE_HORSE, LLAMA, TRADER_LLAMA -> true;
				default -> false;
			};
		}

		/**
		 * While taming applies, any tameable mount can be mounted without a saddle so the taming
		 * ride can begin. Otherwise horses, pigs and striders need a saddle.
		 */
		private boolean isMountableDisguise(Player disguised, Disguise disguise) {
			if (mountTamingApplies(disguised, disguise))
				return true;
			return switch (disguise.getType()) {
				case DONKEY, MULE, SKELETON_HORSE, ZOMBIE_HORSE, LLAMA, TRADER_LLAMA, CAMEL -> true;
				case HORSE ->
					disguise.getWatcher() instanceof HorseWatcher horseWatcher && horseWatcher.isSaddled();
				case PIG ->
					disguise.getWatcher() instanceof PigWatcher pigWatcher && pigWatcher.isSaddled();
				case STRIDER ->
					disguise.getWatcher() instanceof StriderWatcher striderWatcher && striderWatcher.isSaddled();
				default -> false;
			};
		}

		private static boolean isHorseArmor(ItemStack item) {
			return item != null && item.getType().name().endsWith("_HORSE_ARMOR");
		}

		private static DyeColor carpetColor(ItemStack item) {
			if (item == null || !item.getType().name().endsWith("_CARPET"))
				return null;
			try {
				// Strips the seven-character "_CARPET" suffix to get the dye name. Names that are
				// not dye colours give null.
				return DyeColor.valueOf(item.getType().name().substring(0, item.getType().name().length() - 7));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		private static ItemStack carpetItem(DyeColor color) {
			if (color == null)
				return null;
			Material material = Material.matchMaterial(color.name() + "_CARPET");
			return material == null ? null : new ItemStack(material);
		}

	private void consumeOne(Player clicker, ItemStack held) {
		if (clicker.getGameMode() == GameMode.CREATIVE)
			return;
		// The amount is decremented on the held stack itself. An empty hand is set to null rather
		// than leaving a zero-size stack.
		held.setAmount(held.getAmount() - 1);
		clicker.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
	}

	@EventHandler
	public void onDisguisedBodyInteract(PlayerInteractEntityEvent event) {
		// PlayerInteractAtEntityEvent is a subclass fired alongside this event, so it is skipped
		// to avoid handling one click twice.
		if (event instanceof PlayerInteractAtEntityEvent)
			return;
		// Only the main-hand event is handled; the off-hand copy of the same click is ignored.
		if (event.getHand() != EquipmentSlot.HAND)
			return;
		if (!(event.getRightClicked() instanceof Player disguised) || !isSylazo(disguised))
			return;
		Player clicker = event.getPlayer();
		if (clicker.equals(disguised))
			return;
		ItemStack held = clicker.getInventory().getItemInMainHand();
		// Plugin items held by a sylazo player are reserved for their own abilities and do not
		// trigger body interactions.
		if (isSylazo(clicker) && ItemUtils.isPluginItem(held))
			return;
		Disguise disguise = DisguiseAPI.getDisguise(disguised);
		if (disguise == null)
			return;
		if (disguise.getType() == DisguiseType.SNOWMAN
				&& held.getType() == Material.SHEARS
				&& disguise.getWatcher() instanceof SnowmanWatcher snowmanWatcher
				&& !snowmanWatcher.isDerp()) {
			event.setCancelled(true);
			snowmanWatcher.setDerp(true);
			disguised.getWorld().dropItemNaturally(disguised.getLocation(), new ItemStack(Material.CARVED_PUMPKIN));
			disguised.getWorld().playSound(disguised.getLocation(), Sound.ENTITY_SNOW_GOLEM_SHEAR, 1f, 1f);
			if (clicker.getGameMode() != GameMode.CREATIVE)
				clicker.damageItemStack(EquipmentSlot.HAND, 1);
			return;
		}
		if (disguise.getType() == DisguiseType.ARMADILLO
				&& held.getType() == Material.BRUSH) {
			event.setCancelled(true);
			disguised.getWorld().dropItemNaturally(disguised.getLocation(), new ItemStack(Material.ARMADILLO_SCUTE));
			disguised.getWorld().playSound(disguised.getLocation(), Sound.ENTITY_ARMADILLO_BRUSH, 1f, 1f);
			if (clicker.getGameMode() != GameMode.CREATIVE)
				clicker.damageItemStack(EquipmentSlot.HAND, 16);
			return;
		}
			if (disguise.getType() == DisguiseType.HORSE
					&& held.getType() == Material.SADDLE
					&& disguise.getWatcher() instanceof HorseWatcher horseWatcher
					&& !horseWatcher.isSaddled()) {
				event.setCancelled(true);
				// An untamed horse under vanilla fidelity refuses the saddle; the event is still
				// cancelled and the saddle is kept.
				if (mountTamingApplies(disguised, disguise)) {
					makeMountMad(disguised, disguise);
					return;
				}
				horseWatcher.setSaddled(true);
				disguised.getWorld().playSound(disguised.getLocation(), Sound.ENTITY_HORSE_SADDLE, 1f, 1f);
				consumeOne(clicker, held);
			return;
		}
		if (disguise.getType() == DisguiseType.PIG
				&& held.getType() == Material.SADDLE
				&& disguise.getWatcher() instanceof PigWatcher pigWatcher
				&& !pigWatcher.isSaddled()) {
			event.setCancelled(true);
			pigWatcher.setSaddled(true);
			disguised.getWorld().playSound(disguised.getLocation(), Sound.ENTITY_PIG_SADDLE, 1f, 1f);
			consumeOne(clicker, held);
			return;
		}
		// Feeding is checked before riding, so an empty hand never feeds while food never mounts.
		if (feedMountDisguise(clicker, disguised, disguise, held)) {
			event.setCancelled(true);
			return;
		}
		if (held.getType().isAir()
				&& !clicker.isSneaking()
				&& isMountableDisguise(disguised, disguise)) {
			event.setCancelled(true);
			// Camels take two riders and every other mount takes one. A full mount still cancels
			// the click.
			int maxSeats = disguise.getType() == DisguiseType.CAMEL ? 2 : 1;
			if (disguised.getPassengers().size() >= maxSeats)
				return;
			disguised.addPassenger(clicker);
			// The rider is recorded per mount before visibility is refreshed, so the refresh sees
			// the new rider.
			mountRiders.computeIfAbsent(disguised.getUniqueId(), id -> new HashSet<>()).add(clicker.getUniqueId());
			applyRiderVisibility(disguised);
		}
	}


    /**
     * Right-clicking a villager or wandering trader disguised player opens the backing
     * merchant's trades. With no offers, the disguise looks angry for 2 seconds instead.
     */
    @EventHandler
    public void onVillagerTradeInteract(PlayerInteractEntityEvent event) {
        // PlayerInteractAtEntityEvent is a subtype of this event and fires for the same click.
        // Returning on it keeps the trade window from opening twice.
        if (event instanceof PlayerInteractAtEntityEvent) return;
        // Only the main-hand interaction is handled, so a single click is not processed once per
        // hand.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Player disguised) || !isSylazo(disguised)) return;
        Player clicker = event.getPlayer();
        if (clicker.equals(disguised)) return;
        // A Sylazo clicker holding a plugin item is using that item on the target, so no trade
        // window opens.
        if (isSylazo(clicker) && ItemUtils.isPluginItem(clicker.getInventory().getItemInMainHand())) return;
        Disguise disguise = DisguiseAPI.getDisguise(disguised);
        if (disguise == null) return;
        DisguiseType disguiseType = disguise.getType();
        if (disguiseType != DisguiseType.VILLAGER && disguiseType != DisguiseType.WANDERING_TRADER) return;
        AbstractVillager backing = backingMerchant.get(disguised.getUniqueId());
        // A missing or invalid backing merchant leaves the event uncancelled, so the normal
        // interaction goes ahead.
        if (backing == null || !backing.isValid()) return;
        if (backing.getRecipes().isEmpty()) {
            event.setCancelled(true);
            // Angry look for 2 seconds.
            if (disguise.getWatcher() instanceof AbstractVillagerWatcher villagerWatcher) {
                // 40 ticks is two seconds. The scheduled task below clears the anger after the
                // same 40 ticks.
                villagerWatcher.setAngry(40);
                Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
                    // The disguise is looked up again when the task runs because it may have
                    // changed or been removed in those two seconds.
                    Disguise d = DisguiseAPI.getDisguise(disguised);
                    if (d != null && d.getWatcher() instanceof AbstractVillagerWatcher w) {
                        w.setAngry(0);
                    }
                }, 40L);
            }
            return;
        }
        // The event is cancelled so the click does not also fall through to the normal player
        // interaction.
        event.setCancelled(true);
        // Apply the clicker's reputation discounts before opening the trades.
        if (backing instanceof Villager villager) {
            applyReputationPrices(villager, clicker.getUniqueId());
            clicker.openMerchant(villager, true);
        } else {
            clicker.openMerchant(backing, true);
        }
    }

    private void applyReputationPrices(Villager villager, UUID buyer) {
        Reputation rep = villager.getReputation(buyer);
        int reputation = 0;
        if (rep != null) {
            reputation += rep.getReputation(ReputationType.MINOR_POSITIVE);
            // Major positive and major negative gossip each weigh five times a minor entry.
            // Trading gossip is added once. Entries missing from a null reputation count as zero.
            reputation += rep.getReputation(ReputationType.MAJOR_POSITIVE) * 5;
            reputation += rep.getReputation(ReputationType.TRADING);
            reputation -= rep.getReputation(ReputationType.MINOR_NEGATIVE);
            reputation -= rep.getReputation(ReputationType.MAJOR_NEGATIVE) * 5;
        }
        List<MerchantRecipe> recipes = villager.getRecipes();
        for (MerchantRecipe recipe : recipes) {
            // Reputation-based special price.
            recipe.setSpecialPrice(-(int) Math.floor(reputation * recipe.getPriceMultiplier()));
        }
        // The recipes are written back through setRecipes so the special prices are stored on the
        // villager before the merchant window opens.
        villager.setRecipes(recipes);
    }

    /** Hitting a player disguised as a villager adds minor negative gossip about the attacker to the backing villager. */
    @EventHandler
    public void onDisguisedVillagerHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isSylazo(player)) return;
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null || disguise.getType() != DisguiseType.VILLAGER) return;
        if (!(backingMerchant.get(player.getUniqueId()) instanceof Villager villager)) return;
        Player attacker = null;
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player shooter) {
            attacker = shooter;
        }
        if (attacker == null) return;
        Reputation rep = villager.getReputation(attacker.getUniqueId());
        if (rep == null) {
            // A villager with no entry for the attacker gets a fresh Reputation. The gossip is
            // then stored for that attacker through setReputation.
            rep = new Reputation();
        }
        // Attack gossip, capped at 200.
        int current = rep.getReputation(ReputationType.MINOR_NEGATIVE);
        // Each hit adds 25 minor negative gossip, so eight hits reach the 200 cap. Further hits
        // leave it at 200.
        rep.setReputation(ReputationType.MINOR_NEGATIVE, Math.min(current + 25, 200));
        villager.setReputation(attacker.getUniqueId(), rep);
    }

    /** A player killed by a disguised Sylazo player gets a sonic boom or mob death message. */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        if (killer == null || killer.equals(victim)) return;
        if (!isSylazo(killer)) return;
        Disguise disguise = DisguiseAPI.getDisguise(killer);
        if (disguise == null) return;
        // The sonic boom entry is removed whether or not it has expired, so a stale mark never
        // carries over to a later death. Only a mark still in time gives the sonic boom message.
        Long until = sonicBoomVictims.remove(victim.getUniqueId());
        if (until != null && System.currentTimeMillis() <= until) {
            event.deathMessage(Component.translatable("death.attack.sonic_boom", victim.displayName()));
            return;
        }
        EntityType type = disguise.getType().getEntityType();
        // A disguise type with no entity type leaves the default death message in place.
        if (type == null) return;
        event.deathMessage(Component.translatable("death.attack.mob", victim.displayName(), Component.translatable(type)));
    }

    /** Attacking with the Undisguiser while disguised undisguises the player instead. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPreAttackEntity(PrePlayerAttackEntityEvent event) {
        // This handler runs at HIGH priority and does nothing if an earlier handler already
        // cancelled the attack.
        if (event.isCancelled()) return;
        Player player = event.getPlayer();
        if (!isSylazo(player)) return;
        if (DisguiseAPI.getDisguise(player) == null) return;
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (ItemUtils.isSimilar(mainHand, Items.getUndisguiser())) {
            // The attack is cancelled so the Undisguiser swing deals no damage while it
            // undisguises the player.
            event.setCancelled(true);
            undisguise(player, false, true, true);
            player.sendMessage(Lang.get(player, "mob.undisguised"));
            return;
        }
    }

    /**
     * Mirrors the player's held items onto the disguise watcher and sends them to observers.
     * Enderman disguises show the carried block instead.
     */
    private void applyDisguiseHandItem(Player player, Disguise disguise) {
        applyDisguiseHandItem(player, disguise,
                player.getInventory().getItemInMainHand(), player.getInventory().getItemInOffHand());
    }

    /**
     * The same sync, but with the hands to show passed in explicitly, e.g. taken from an
     * event before the inventory itself has changed.
     */
    private void applyDisguiseHandItem(Player player, Disguise disguise,
                                       ItemStack mainHand, ItemStack offHand) {
        // Non-living watchers have no equipment to show, so nothing is synced and no packet is
        // sent.
        if (!(disguise.getWatcher() instanceof LivingWatcher livingWatcher)) return;
        if (livingWatcher instanceof EndermanWatcher endermanWatcher) {
            Material carried = carriedEndermanBlock(player);
            endermanWatcher.setHeldBlock(carried != null
                    ? SpigotConversionUtil.fromBukkitBlockData(carried.createBlockData()) : null);
            // Enderman disguises keep the offhand empty; only the held block is shown. No
            // equipment packet is sent on this branch.
            livingWatcher.setItemInOffHand(new ItemStack(Material.AIR));
        } else {
            ItemStack heldMain = displayableHandItem(mainHand);
            Material rangedDisguised = disguiseRangedWeapon.get(player.getUniqueId());
            // A configured ranged weapon always replaces the real main-hand item on the disguise.
            // Air is shown when the hand holds nothing displayable.
            ItemStack hand = rangedDisguised != null ? new ItemStack(rangedDisguised)
                    : (heldMain != null ? heldMain : new ItemStack(Material.AIR));
            livingWatcher.setItemInMainHand(hand);
            ItemStack heldOff = displayableHandItem(offHand);
            ItemStack offDisplay = heldOff != null ? heldOff : new ItemStack(Material.AIR);
            livingWatcher.setItemInOffHand(offDisplay);
            // The packet is sent straight to observers so they see the new hands without waiting
            // for the disguise's own update.
            sendHandItemPackets(player, hand, offDisplay);
        }
    }

    /**
     * Sends an ENTITY_EQUIPMENT packet with both hands to every other player in the same
     * world who can see the player.
     */
    private void sendHandItemPackets(Player player, ItemStack mainHand, ItemStack offHand) {
        try {
            ProtocolManager pm = ProtocolLibrary.getProtocolManager();
            PacketContainer packet = pm.createPacket(PacketType.Play.Server.ENTITY_EQUIPMENT);
            // The entity id is the player's own, because the disguise is rendered on the player
            // entity.
            packet.getIntegers().write(0, player.getEntityId());
            List<Pair<EnumWrappers.ItemSlot, ItemStack>> pairs = new ArrayList<>();
            pairs.add(new Pair<>(EnumWrappers.ItemSlot.MAINHAND, mainHand));
            pairs.add(new Pair<>(EnumWrappers.ItemSlot.OFFHAND, offHand));
            packet.getSlotStackPairLists().write(0, pairs);
            for (Player observer : Bukkit.getOnlinePlayers()) {
                // The player is skipped, and so are observers who cannot see the player or who are
                // in another world.
                if (observer.equals(player) || !observer.canSee(player)
                        || observer.getWorld() != player.getWorld()) continue;
                try {
                    pm.sendServerPacket(observer, packet);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the player's current yaw and pitch as a look packet plus a head-rotation packet
     * to every other player in the same world who can see the player.
     */
    private void sendDisguiseBodyYaw(Player player) {
        try {
            ProtocolManager pm = ProtocolLibrary.getProtocolManager();
            float yaw = player.getLocation().getYaw();
            float pitch = player.getLocation().getPitch();
            // Angles are packed into a byte as 256 steps per turn. For example, yaw 90 becomes
            // round(64.0) = 64, and yaw 270 becomes 192, which the cast wraps to -64.
            byte yawByte = (byte) Math.round(yaw * 256f / 360f);
            byte pitchByte = (byte) Math.round(pitch * 256f / 360f);
            PacketContainer look = pm.createPacket(PacketType.Play.Server.ENTITY_LOOK);
            look.getIntegers().write(0, player.getEntityId());
            look.getBytes().write(0, yawByte).write(1, pitchByte);
            look.getBooleans().write(0, player.isOnGround());
            PacketContainer head = pm.createPacket(PacketType.Play.Server.ENTITY_HEAD_ROTATION);
            head.getIntegers().write(0, player.getEntityId());
            // The head rotation uses the same yaw byte so the head turns with the body.
            head.getBytes().write(0, yawByte);
            for (Player observer : Bukkit.getOnlinePlayers()) {
                if (observer.equals(player) || !observer.canSee(player)
                        || observer.getWorld() != player.getWorld()) continue;
                try {
                    pm.sendServerPacket(observer, look);
                    pm.sendServerPacket(observer, head);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static ItemStack displayableHandItem(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        // Plugin items that have an item id are hidden from the disguise. Inherited copies are
        // plugin-marked but carry no id, so they stay visible.
        if (ItemUtils.isPluginItem(item) && ItemUtils.getItemId(item) != null) return null;
        // The item is cloned so the watcher never holds the live inventory stack.
        return item.clone();
    }

    /** Shows the newly held item on the disguise right away and again next tick. */
    @EventHandler
    public void onDisguisedItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (!isSylazo(player) || disguise == null) return;
        // The event fires before the held slot changes, so the item in the new slot is passed in
        // explicitly. The next-tick call then resyncs from the settled inventory.
        applyDisguiseHandItem(player, disguise,
                player.getInventory().getItem(event.getNewSlot()), player.getInventory().getItemInOffHand());
        Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> {
            Disguise d = DisguiseAPI.getDisguise(player);
            if (d != null) applyDisguiseHandItem(player, d);
        });
    }

    /** Shows the swapped hands on the disguise right away and again next tick. */
    @EventHandler(ignoreCancelled = true)
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (!isSylazo(player) || disguise == null) return;
        // The items are taken from the event because the inventory has not swapped yet when the
        // handler runs.
        applyDisguiseHandItem(player, disguise, event.getMainHandItem(), event.getOffHandItem());
        Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> {
            Disguise d = DisguiseAPI.getDisguise(player);
            if (d != null) applyDisguiseHandItem(player, d);
        });
    }

    /**
     * Armor slots (36–39) resync the disguise armor next tick; the held slot, the offhand
     * (40), or any slot for an enderman disguise resync the hands.
     */
    @EventHandler
    public void onDisguisedSlotChange(PlayerInventorySlotChangeEvent event) {
        Player player = event.getPlayer();
        if (!isSylazo(player)) return;
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null) return;
        // Slots 36–39 are the armor slots. The armor resync waits a tick so it reads the armor
        // contents after the change has applied.
        if (event.getSlot() >= 36 && event.getSlot() <= 39) {
            // Resync the armor next tick.
            Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> {
                Disguise d = DisguiseAPI.getDisguise(player);
                if (d != null) applyDisguiseArmor(player, d);
            });
        } else if (disguise.getType() == DisguiseType.ENDERMAN
                || event.getSlot() == player.getInventory().getHeldItemSlot()
                || event.getSlot() == 40) {
            applyDisguiseHandItem(player, disguise);
        }
    }

    private void applyDisguiseArmor(Player player, Disguise disguise) {
        if (!(disguise.getWatcher() instanceof LivingWatcher livingWatcher)) return;
        livingWatcher.setArmor(player.getInventory().getArmorContents());
    }

    /**
     * Stores a snapshot of the entity's armor and hand items for the player. The main hand is
     * skipped when a ranged weapon is shown on the disguise instead; nothing is stored when
     * the entity has no gear.
     */
    private void captureInheritedEquipment(Player player, LivingEntity entity) {
        EntityEquipment eq = entity.getEquipment();
        if (eq == null) {
            inheritedEquipment.remove(player.getUniqueId());
            return;
        }
        // Layout: 0–3 armor from boots to helmet, 4 main hand, 5 offhand.
        ItemStack[] stored = new ItemStack[6];
        ItemStack[] armor = eq.getArmorContents(); // boots, leggings, chestplate, helmet
        for (int i = 0; i < 4 && i < armor.length; i++) {
            if (armor[i] != null && !armor[i].getType().isAir()) {
                stored[i] = armor[i].clone();
            }
        }
        boolean hasRangedWeapon = disguiseRangedWeapon.containsKey(player.getUniqueId());
        ItemStack main = eq.getItemInMainHand();
        // When a ranged weapon is shown on the disguise, the entity's main-hand item is not
        // inherited.
        if (!main.getType().isAir() && !hasRangedWeapon) {
            stored[4] = main.clone();
        }
        ItemStack off = eq.getItemInOffHand();
        if (!off.getType().isAir()) {
            stored[5] = off.clone();
        }
        // The snapshot is stored only if at least one slot is filled. An entity with no gear
        // removes any older snapshot for the player.
        for (ItemStack s : stored) {
            if (s != null) {
                inheritedEquipment.put(player.getUniqueId(), stored);
                return;
            }
        }
        inheritedEquipment.remove(player.getUniqueId());
    }

    /**
     * Dresses the player in the stored inherited gear — armor always (empty slots clear the
     * player's armor), the main hand item into the first free hotbar slot from
     * {@code startSlot}, the offhand item directly to the offhand. Inherited copies are
     * marked as plugin items.
     */
    private void applyInheritedEquipment(Player player, int startSlot) {
        ItemStack[] stored = inheritedEquipment.get(player.getUniqueId());
        if (stored == null) return;
        ItemStack[] armor = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            if (stored[i] != null) {
                armor[i] = stored[i].clone();
                ItemUtils.markPluginItem(armor[i]);
            }
        }
        // All four armor slots are always set, so a null slot in the snapshot clears the armor the
        // player already wears there.
        player.getInventory().setArmorContents(armor);
        if (stored[4] != null) {
            ItemStack weapon = stored[4].clone();
            ItemUtils.markPluginItem(weapon);
            giveInFirstFreeHotbarSlot(player, weapon, startSlot);
        }
        if (stored[5] != null) {
            ItemStack offHand = stored[5].clone();
            ItemUtils.markPluginItem(offHand);
            player.getInventory().setItemInOffHand(offHand);
        }
    }

    private static void giveInFirstFreeHotbarSlot(Player player, ItemStack item, int startSlot) {
        // The scan runs from startSlot to 8, so it covers the hotbar only. If no hotbar slot is
        // free, addItem places the item anywhere, or not at all if the inventory is full.
        for (int i = startSlot; i <= 8; i++) {
            ItemStack at = player.getInventory().getItem(i);
            if (at == null || at.getType().isAir()) {
                player.getInventory().setItem(i, item);
                return;
            }
        }
        player.getInventory().addItem(item);
    }

    /**
     * True for plugin-marked items without a plugin item id (inherited copies) that are
     * swords, axes, tridents or maces.
     */
    private static boolean isInheritedWeapon(ItemStack item) {
        if (item == null || !ItemUtils.isPluginItem(item) || ItemUtils.getItemId(item) != null)
            return false;
        String name = item.getType().name();
        return name.endsWith("_SWORD") || name.endsWith("_AXE")
                || name.equals("TRIDENT") || name.equals("MACE");
    }

    /** The block an enderman disguise carries: the first non-plugin block in storage, else in the offhand. */
    private static Material carriedEndermanBlock(Player player) {
        // Storage contents are checked before the offhand. The first match wins, so inventory
        // order decides which block is shown.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (isCarriableBlock(item)) {
                return item.getType();
            }
        }
        ItemStack offHand = player.getInventory().getItemInOffHand();
        return isCarriableBlock(offHand) ? offHand.getType() : null;
    }

    private static boolean isCarriableBlock(ItemStack item) {
        return item != null && item.getType().isBlock() && !item.getType().isAir()
                && !ItemUtils.isPluginItem(item);
    }

    /**
     * Attempts an enderman pickup of the block; returns true when an enderman-disguised player
     * with an empty main hand and no carried block took it.
     */
    public boolean tryEndermanPickup(Player player, Block block) {
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null || disguise.getType() != DisguiseType.ENDERMAN) return false;
        // A pickup needs an empty main hand and no block already carried, because the picked block
        // goes into the main hand and is then shown as carried.
        if (!player.getInventory().getItemInMainHand().getType().isAir()) return false;
        if (carriedEndermanBlock(player) != null) return false;
        // With vanilla fidelity only enderman-holdable blocks can be taken; otherwise any non-air block.
        boolean fidelity = Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity();
        // With vanilla fidelity, only blocks in the ENDERMAN_HOLDABLE tag qualify. Otherwise any
        // non-air block qualifies.
        if (fidelity ? !Tag.ENDERMAN_HOLDABLE.isTagged(block.getType()) : block.getType().isAir()) return false;
        Material mat = block.getType();
        // The block is removed before the item is given, and one item of that material goes into
        // the main hand.
        block.setType(Material.AIR);
        player.getInventory().setItemInMainHand(new ItemStack(mat));
        applyDisguiseHandItem(player, disguise);
        return true;
    }

    /** Damaging an enderman-disguised player makes the disguise angry for 4 seconds. */
    @EventHandler
    public void onEndermanProvoked(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isSylazo(player)) return;
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null || disguise.getType() != DisguiseType.ENDERMAN) return;
        // Each hit pushes the anger deadline four seconds past now. updateEndermanAnger clears the
        // anger once the deadline has passed.
        endermanAngryUntil.put(player.getUniqueId(), System.currentTimeMillis() + 4_000L);
        if (disguise.getWatcher() instanceof EndermanWatcher ew) {
            ew.setAggressive(true);
        }
        // endermanAngry is updated together with the watcher so updateEndermanAnger sees the
        // current state and does not set it again.
        endermanAngry.add(player.getUniqueId());
    }

    private void updateEndermanAnger(Player player, Disguise disguise) {
        UUID id = player.getUniqueId();
        // Scan for any non-Sylazo players within 32 blocks looking at the player's eyes.
        for (Entity e : player.getNearbyEntities(32, 32, 32)) {
            if (!(e instanceof Player looker) || isSylazo(looker)) continue;
            if (isLookingAtEyes(looker, player)) {
                endermanAngryUntil.put(id, System.currentTimeMillis() + 4_000L);
                break;
            }
        }
        // Angry state lasts 4 seconds after the last provocation.
        boolean angry = System.currentTimeMillis() < endermanAngryUntil.getOrDefault(id, 0L);
        boolean current = endermanAngry.contains(id);
        // The watcher is written only when the anger state flips, which avoids resending the same
        // state on every update.
        if (angry != current) {
            if (disguise.getWatcher() instanceof EndermanWatcher ew) {
                ew.setAggressive(angry);
            }
            if (angry) {
                endermanAngry.add(id);
            } else {
                endermanAngry.remove(id);
            }
        }
    }



    /**
     * Runs on every call. Slowness is refreshed while a threat lasts, but the disguise's roll
     * state only changes when the threat flag differs from what armadilloRolled records. A
     * non-fidelity call counts as no threat and so unrolls a rolled player.
     */
    private void updateArmadilloRoll(Player player, Disguise disguise, boolean fidelity)
    {
        UUID id = player.getUniqueId();
        // fidelity is checked first, so with fidelity off no nearby entities are scanned.
        boolean threat = fidelity && hasArmadilloThreat(player);
        if (threat)
        {
            // 40 ticks at amplifier 5 (Slowness VI), ambient, with no particles and no icon. Each
            // call while threatened re-applies it, so it lasts about two seconds after the threat
            // ends.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 5, true, false, false));
        }
        boolean rolled = armadilloRolled.contains(id);
        // The state is unchanged, so the watcher is not touched; this stops the ROLLING or
        // UNROLLING animation from restarting on every call.
        if (threat == rolled)
        {
            return;
        }
        if (disguise.getWatcher() instanceof ArmadilloWatcher watcher)
        {
            if (threat)
            {
                // Record the roll before scheduling, because the delayed task reads this set to
                // see whether it is still current.
                armadilloRolled.add(id);
                watcher.setState(ArmadilloState.ROLLING);
                // After 10 ticks the rolling animation settles into SCARED, but only if the player
                // is still marked rolled and still wears an armadillo disguise. A threat that
                // ended within those ticks leaves the later UNROLLING state alone.
                Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () ->
                {
                    Disguise current = DisguiseAPI.getDisguise(player);
                    if (armadilloRolled.contains(id) && current != null
                        && current.getWatcher() instanceof ArmadilloWatcher w)
                    {
                        w.setState(ArmadilloState.SCARED);
                    }
                }, 10L);
            }
            else
            {
                // Removed before scheduling, so a roll that starts again before the 26-tick task
                // runs keeps that task from forcing IDLE.
                armadilloRolled.remove(id);
                watcher.setState(ArmadilloState.UNROLLING);
                // 26 ticks lets UNROLLING play out before IDLE; the same recheck is done against
                // the current disguise.
                Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () ->
                {
                    Disguise current = DisguiseAPI.getDisguise(player);
                    if (!armadilloRolled.contains(id) && current != null
                        && current.getWatcher() instanceof ArmadilloWatcher w)
                    {
                        w.setState(ArmadilloState.IDLE);
                    }
                }, 26L);
            }
            return;
        }
    }

    // A threat is a sprinting or riding player (not a Sylazo, not a spectator)
    // or any undead mob within 7 blocks.
    private boolean armadilloHasLegitThreat(Entity armadillo)
    {
        for (Entity e : armadillo.getNearbyEntities(7, 7, 7))
        {
            if (e instanceof Player other)
            {
                if (isSylazo(other) || other.getGameMode() == GameMode.SPECTATOR)
                {
                    continue;
                }
                if (other.isSprinting() || other.isInsideVehicle())
                {
                    return true;
                }
            }
            else if (e instanceof LivingEntity living && isUndeadEntity(living.getType()))
            {
                return true;
            }
        }
        return false;
    }


    // Erases the armadillo's DANGER_DETECTED_RECENTLY brain memory through
    // reflection; the lookups are cached on first use.
    private static void calmArmadillo(Armadillo armadillo)
    {
        if (armadilloReflectionFailed)
        {
            return;
        }

        try
        {
            // The lookups run once and are cached in static fields from the first armadillo's
            // classes. Any failure, here or when invoking, sets armadilloReflectionFailed, and
            // later calls then return at once.
            if (armadilloGetHandle == null)
            {
                armadilloGetHandle = armadillo.getClass().getMethod("getHandle");
                Object handle = armadilloGetHandle.invoke(armadillo);
                armadilloGetBrain = handle.getClass().getMethod("getBrain");
                Class<?> memoryType = Class.forName("net.minecraft.world.entity.ai.memory.MemoryModuleType");
                // Static field of the server's MemoryModuleType, read with a null receiver.
                dangerMemoryType = memoryType.getField("DANGER_DETECTED_RECENTLY").get(null);
                brainEraseMemory = armadilloGetBrain.invoke(handle).getClass()
                    .getMethod("eraseMemory", memoryType);
            }

            // The handle and brain are fetched on every call because they belong to this
            // armadillo; only the Method objects are shared.
            Object handle = armadilloGetHandle.invoke(armadillo);
            brainEraseMemory.invoke(armadilloGetBrain.invoke(handle), dangerMemoryType);
        }
        catch (Exception e)
        {
            // Reflection is unavailable on this server version; stop trying.
            armadilloReflectionFailed = true;
        }
    }

    /**
     * The same rules as armadilloHasLegitThreat, measured around the disguised player: within 7
     * blocks on each axis, other Sylazo players and spectators never count, and only sprinting or
     * riding players count. Any undead mob counts whether it moves or not.
     */
    private boolean hasArmadilloThreat(Player self)
    {
        for (Entity e : self.getNearbyEntities(7, 7, 7))
        {
            if (e instanceof Player other)
            {
                if (isSylazo(other) || other.getGameMode() == GameMode.SPECTATOR)
                {
                    continue;
                }
                if (other.isSprinting() || other.isInsideVehicle())
                {
                    return true;
                }
            }
            else if (e instanceof LivingEntity living && isUndeadEntity(living.getType()))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isUndeadEntity(EntityType type)
    {
        return switch (type)
        {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN, ZOGLIN, GIANT -> true;
            case SKELETON, STRAY, BOGGED, WITHER_SKELETON, WITHER -> true;
            case PHANTOM -> true;
            case SKELETON_HORSE, ZOMBIE_HORSE -> true;
            default -> false;
        };
    }

    /**
     * True only when the enderman's eyes lie within an 8 degree cone of the looker's view, between
     * 0.1 and 64 blocks away, with no block in between. Fluids are ignored, so water does not
     * block the line.
     */
    private boolean isLookingAtEyes(Player looker, Player enderman)
    {
        Location eye = looker.getEyeLocation();
        Vector toTarget = enderman.getEyeLocation().toVector().subtract(eye.toVector());
        double dist = toTarget.length();
        if (dist < 0.1 || dist > 64)
        {
            // Under 0.1 the direction is too short to give a usable angle, and beyond 64 the check
            // gives up.
            return false;
        }
        if (eye.getDirection().angle(toTarget) > Math.toRadians(8))
        {
            return false;
        }
        // normalize() changes toTarget in place; dist was taken before, so the trace still covers
        // the full distance.
        RayTraceResult rt = looker.getWorld().rayTraceBlocks(eye, toTarget.normalize(), dist, FluidCollisionMode.NEVER);
        return rt == null;
    }

    /**
     * The destination is the top block at an offset of up to 32 blocks on X and Z, with the player
     * placed at the centre of that block, one above it. The view direction is kept.
     */
    private void teleportEnderman(Player player)
    {
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
        Block highest = player.getWorld().getHighestBlockAt(player.getLocation().clone().add(
            (random.nextDouble() - 0.5) * 64, 0, (random.nextDouble() - 0.5) * 64));
        Location destination = highest.getLocation().add(0.5, 1, 0.5);
        destination.setYaw(player.getLocation().getYaw());
        destination.setPitch(player.getLocation().getPitch());
        player.teleport(destination);
        // The location is read again after the teleport, so this second sound plays at the arrival
        // point.
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
    }

    /**
     * Climbing physics run on every call. The vine refresh runs only on every third call for each
     * player, to cut block-change traffic.
     */
    private void handleSpiderClimb(Player player, boolean movedHorizontally)
    {
        if (!player.isOnGround() && !player.isFlying())
        {
            Location loc = player.getLocation();
            boolean touchingWall = false;
            for (BlockFace face : BLOCK_FACES)
            {
                // Checks both the feet block and the block above, so a two-high player touches a
                // wall if either level has a solid neighbour.
                if (loc.getBlock().getRelative(face).getType().isSolid()
                    || loc.clone().add(0, 1, 0).getBlock().getRelative(face).getType().isSolid())
                {
                    touchingWall = true;
                    break;
                }
            }
            boolean underCeiling = player.getEyeLocation().getBlock().getRelative(BlockFace.UP).getType().isSolid();

            if (touchingWall || underCeiling)
            {
                Vector vel = player.getVelocity();
                if (player.isSneaking())
                {
                    // slow the descent but don't override upward movement (jump)
                    if (vel.getY() < 0)
                    {
                        // Math.max caps the fall speed at 0.15 blocks per tick; a faster fall is
                        // slowed to it.
                        player.setVelocity(vel.setY(Math.max(vel.getY(), -0.15)));
                    }
                }
                else if (touchingWall && movedHorizontally)
                {
                    // climb upward along the wall
                    if (vel.getY() < 0.15)
                    {
                        player.setVelocity(vel.setY(0.15));
                    }
                }
                else
                {
                    // on the ceiling or no horizontal input: just cancel falling
                    if (vel.getY() < 0)
                    {
                        player.setVelocity(vel.setY(0));
                    }
                }
            }
        }

        // merge starts a new player at 1, so the first refresh comes on the third call; the
        // counter then drops to 0 and the cycle repeats.
        int counter = vineEvents.merge(player.getUniqueId(), 1, Integer::sum);
        if (counter < 3)
        {
            return;
        }
        vineEvents.put(player.getUniqueId(), 0);

        Location center = player.getLocation();
        // The vines are only sent to this player's client and never placed in the world, so the
        // old set is needed to know which fake blocks to revert.
        Set<Location> oldVines = spiderVineLocations.getOrDefault(player.getUniqueId(), Collections.emptySet());
        Set<Location> newVines = new HashSet<>();

        // Scans 3 by 4 by 3 blocks around the player, from one below the feet to two above. Only
        // air or cave air at or above the world's minimum height can hold a fake vine.
        for (int dx = -1; dx <= 1; dx++)
        {
            for (int dy = -1; dy <= 2; dy++)
            {
                for (int dz = -1; dz <= 1; dz++)
                {
                    Block block = center.getWorld().getBlockAt(center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
                    if ((block.getType() != Material.AIR && block.getType() != Material.CAVE_AIR) || block.getY() < block.getWorld().getMinHeight())
                    {
                        continue;
                    }

                    MultipleFacing vine = (MultipleFacing) Material.VINE.createBlockData();
                    boolean hasSupport = false;
                    for (BlockFace face : BLOCK_FACES)
                    {
                        Material mat = block.getRelative(face).getType();
                        // A vine face is set toward every solid neighbour that is not in this
                        // list, so one vine can cling to several sides.
                        if (mat.isSolid() && mat != Material.SNOW && mat != Material.LILY_PAD
                            && mat != Material.FIRE && mat != Material.TORCH
                            && mat != Material.REDSTONE_WIRE && mat != Material.REDSTONE_TORCH
                            && !Tag.SIGNS.isTagged(mat))
                        {
                            vine.setFace(face, true);
                            hasSupport = true;
                        }
                    }
                    if (hasSupport)
                    {
                        Location blockLocation = block.getLocation();
                        newVines.add(blockLocation);
                        // Vines the client already has are not sent again.
                        if (!oldVines.contains(blockLocation))
                        {
                            player.sendBlockChange(blockLocation, vine);
                        }
                    }
                }
            }
        }

        for (Location old : oldVines)
        {
            if (!newVines.contains(old))
            {
                // Sends the real block data back, which removes a fake vine that is no longer in
                // range.
                player.sendBlockChange(old, old.getBlock().getBlockData());
            }
        }

        // The player's UUID keeps the set until it is next replaced.
        spiderVineLocations.put(player.getUniqueId(), newVines);
    }

    private static boolean hasHeadgear(Player player)
    {
        ItemStack helmet = player.getInventory().getHelmet();
        return helmet != null && !helmet.getType().isAir();
    }

    // storm in a biome whose temperature lets rain (not snow) fall
    private static boolean isRainedOn(Player player)
    {
        if (!player.getWorld().hasStorm())
        {
            return false;
        }
        double temperature = player.getLocation().getBlock().getTemperature();
        // Rain, not snow, falls at temperatures from 0.15 to 1.0; anything outside that range
        // counts as dry.
        return temperature >= 0.15 && temperature <= 1.0;
    }

    private static boolean isExposedToRain(Player player)
    {
        // Exposed only when no block stands higher than the eyes in that column.
        return isRainedOn(player) && player.getWorld().getHighestBlockAt(player.getEyeLocation()).getY() <= player.getEyeLocation().getY();
    }

    private static boolean isAquaticDisguise(DisguiseType type)
    {
        return type == DisguiseType.COD || type == DisguiseType.DOLPHIN || type == DisguiseType.PUFFERFISH
            || type == DisguiseType.SALMON || type == DisguiseType.SQUID || type == DisguiseType.TROPICAL_FISH
            || type == DisguiseType.GLOW_SQUID
            || type == DisguiseType.AXOLOTL || type == DisguiseType.TADPOLE || type == DisguiseType.GUARDIAN;
    }


    // null when the disguise has no entity type or no entry in AQUATIC_DRY_SECONDS
    private static Integer dryLimitSeconds(DisguiseType type)
    {
        EntityType entityType = type.getEntityType();
        return entityType != null ? AQUATIC_DRY_SECONDS.get(entityType) : null;
    }

    // Aquatic disguises mine at full speed underwater, dolphins swim at full
    // efficiency and chickens fall slowly; interaction ranges grow with the
    // player's scale, capped at three times the default.
    private void applyAbilityAttributes(Player player, DisguiseType type)
    {
        boolean aquatic = isAquaticDisguise(type) || type == DisguiseType.ELDER_GUARDIAN;
        applyBaseValue(player.getAttribute(Attribute.SUBMERGED_MINING_SPEED), aquatic ? 1.0 : null);
        applyBaseValue(player.getAttribute(Attribute.WATER_MOVEMENT_EFFICIENCY), type == DisguiseType.DOLPHIN ? 1.0 : null);
        applyBaseValue(player.getAttribute(Attribute.GRAVITY), type == DisguiseType.CHICKEN ? 0.01 : null);
        AttributeInstance scale = player.getAttribute(Attribute.SCALE);
        // Scale is clamped to 1..3. For example, scale 2 doubles the default range, scale 5
        // triples it, and scale 0.5 becomes 1, which restores the default.
        double reachFactor = scale == null ? 1.0 : Math.min(3.0, Math.max(1.0, scale.getValue()));
        for (Attribute range : List.of(Attribute.BLOCK_INTERACTION_RANGE, Attribute.ENTITY_INTERACTION_RANGE))
        {
            AttributeInstance inst = player.getAttribute(range);
            if (inst != null)
            {
                // The range is based on getDefaultValue, not the current base, so calling this
                // again never compounds the growth.
                applyBaseValue(inst, reachFactor > 1.0 ? inst.getDefaultValue() * reachFactor : null);
            }
        }
    }

    private void resetAbilityAttributes(Player player)
    {
        for (Attribute attr : List.of(Attribute.SUBMERGED_MINING_SPEED, Attribute.WATER_MOVEMENT_EFFICIENCY,
            Attribute.GRAVITY, Attribute.BLOCK_INTERACTION_RANGE, Attribute.ENTITY_INTERACTION_RANGE))
        {
            applyBaseValue(player.getAttribute(attr), null);
        }
    }

    // null restores the attribute's default value
    private static void applyBaseValue(AttributeInstance inst, Double value)
    {
        if (inst == null)
        {
            return;
        }
        // Only writes when the value differs, so a repeat call with the same input changes
        // nothing.
        double target = value != null ? value : inst.getDefaultValue();
        if (inst.getBaseValue() != target)
        {
            inst.setBaseValue(target);
        }
    }

    private static boolean isDrowningImmuneDisguise(DisguiseType type)
    {
        return isAquaticDisguise(type) || type == DisguiseType.ELDER_GUARDIAN
            || type == DisguiseType.IRON_GOLEM || type == DisguiseType.SNOWMAN || isUndeadFamilyDisguise(type);
    }

    private static boolean isUndeadDisguise(DisguiseType type)
    {
        return type == DisguiseType.SKELETON || type == DisguiseType.STRAY || type == DisguiseType.BOGGED
            || type == DisguiseType.ZOMBIE || type == DisguiseType.HUSK || type == DisguiseType.DROWNED
            || type == DisguiseType.ZOMBIE_VILLAGER || type == DisguiseType.PHANTOM;
    }

    // mobs that attack with a bow or crossbow
    private static boolean isRangedSkeletonDisguise(DisguiseType type)
    {
        return type == DisguiseType.SKELETON || type == DisguiseType.STRAY || type == DisguiseType.BOGGED
            || type == DisguiseType.PILLAGER || type == DisguiseType.ILLUSIONER;
    }

    private static boolean isUndeadFamilyDisguise(DisguiseType type)
    {
        return isUndeadDisguise(type) || type == DisguiseType.WITHER_SKELETON || type == DisguiseType.WITHER
            || type == DisguiseType.ZOMBIFIED_PIGLIN || type == DisguiseType.ZOGLIN
            || type == DisguiseType.SKELETON_HORSE || type == DisguiseType.ZOMBIE_HORSE;
    }

    private static boolean isSinkingDisguise(DisguiseType type)
    {
        return switch (type)
        {
            case IRON_GOLEM, ZOMBIE, HUSK, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN, ZOGLIN,
                 SKELETON, STRAY, BOGGED, WITHER_SKELETON -> true;
            default -> false;
        };
    }

    private static boolean isFireImmuneDisguise(DisguiseType type)
    {
        return switch (type)
        {
            case STRIDER, ZOMBIFIED_PIGLIN, WITHER_SKELETON, BLAZE, MAGMA_CUBE, GHAST,
                 WITHER, ENDER_DRAGON, WARDEN -> true;
            default -> false;
        };
    }

    private static boolean isFallImmuneDisguise(DisguiseType type)
    {
        return switch (type)
        {
            case IRON_GOLEM, BLAZE, MAGMA_CUBE, GHAST, WITHER, ENDER_DRAGON, CAT, OCELOT, SHULKER,
                 PARROT, BREEZE, BEE, ALLAY, VEX, PHANTOM, CHICKEN -> true;
            default -> false;
        };
    }

    private static boolean isHostileDisguise(DisguiseType type)
    {
        // Hostile means the entity class implements Enemy; a type with no entity type or class is
        // never hostile.
        EntityType entityType = type.getEntityType();
        Class<? extends Entity> entityClass = entityType != null ? entityType.getEntityClass() : null;
        return entityClass != null && Enemy.class.isAssignableFrom(entityClass);
    }

    // Whether the attacking mob type naturally hunts the disguised mob type.
    private static boolean isNaturalPrey(EntityType attacker, DisguiseType prey)
    {
        return switch (attacker)
        {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> prey == DisguiseType.VILLAGER
                || prey == DisguiseType.IRON_GOLEM || prey == DisguiseType.TURTLE;
            // Iron golems hunt every hostile disguise except creepers.
            case IRON_GOLEM -> prey != DisguiseType.CREEPER && isHostileDisguise(prey);
            case PILLAGER, VINDICATOR, EVOKER, RAVAGER -> prey == DisguiseType.VILLAGER
                || prey == DisguiseType.IRON_GOLEM;
            case WOLF -> prey == DisguiseType.SHEEP || prey == DisguiseType.RABBIT
                || prey == DisguiseType.FOX || prey == DisguiseType.SKELETON
                || prey == DisguiseType.STRAY || prey == DisguiseType.BOGGED;
            case FOX -> prey == DisguiseType.CHICKEN || prey == DisguiseType.RABBIT
                || prey == DisguiseType.COD || prey == DisguiseType.SALMON
                || prey == DisguiseType.TROPICAL_FISH || prey == DisguiseType.PUFFERFISH;
            case POLAR_BEAR -> prey == DisguiseType.FOX;
            case OCELOT -> prey == DisguiseType.CHICKEN;
            case ELDER_GUARDIAN, GUARDIAN -> prey == DisguiseType.SQUID
                || prey == DisguiseType.GLOW_SQUID;
            default -> false;
        };
    }

}
