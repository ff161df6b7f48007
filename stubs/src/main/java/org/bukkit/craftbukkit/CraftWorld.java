/* Part of the stand-in server: a world with blocks stored per position over a flat generated floor. */
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.bukkit.Difficulty;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class CraftWorld implements World {
    /** The top of the generated floor; the air above it starts at FLOOR + 1. */
    public static final int FLOOR = 64;

    private final String name;
    private final Environment environment;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private long time = 1000;
    private boolean storm;
    private Difficulty difficulty = Difficulty.NORMAL;

    public CraftWorld(String name, Environment environment) { this.name = name; this.environment = environment; }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    /**
     * The End gets 320 here; in the game its build height ends at 256, as in the Nether.
     */
    public int getMaxHeight() { return environment == Environment.NETHER ? 256 : 320; }
    /**
     * Every world here gives the same point just above the floor at 0, 0, while a world in the
     * game keeps its own spawn point that can be moved.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, FLOOR + 1, 0.5); }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = ((time % 24000) + 24000) % 24000; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();

    public <T> T getGameRuleValue(GameRule<T> rule) { return rule.getType().cast(gameRules.getOrDefault(rule, rule.getDefaultValue())); }
    public void setGameRule(GameRule<?> rule, Object value) { gameRules.put(rule, rule.getType().cast(value)); }

    private static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    private Material generated(int y) {
        if (y < getMinHeight() || y > FLOOR) return Material.AIR;
        if (y == getMinHeight()) return Material.BEDROCK;
        return switch (environment) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> y == FLOOR ? Material.GRASS_BLOCK : Material.DIRT;
        };
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        return d != null ? d : generated(y).createBlockData();
    }

    /** A new block there (a spawner too) starts with no spawner mob. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        blocks.put(key(x, y, z), data.clone());
        spawnerTypes.remove(key(x, y, z));
    }

    private final Map<Long, EntityType> spawnerTypes = new HashMap<>();

    public EntityType getSpawnerType(int x, int y, int z) { return spawnerTypes.get(key(x, y, z)); }
    public void setSpawnerType(int x, int y, int z, EntityType type) { spawnerTypes.put(key(x, y, z), type); }

    public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    public Block getHighestBlockAt(Location l) { return getBlockAt(l.getBlockX(), getHighestBlockYAt(l.getBlockX(), l.getBlockZ()), l.getBlockZ()); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!getBlockData(x, y, z).getMaterial().isAir()) return y;
        return getMinHeight();
    }

    // ---- entities ----

    /** One tick of plain motion: what moves falls, slows down and stops on solid ground. */
    public void tick() {
        for (Entity e : entities) if (e.getVehicle() == null) CraftEntity.of(e).move();
    }

    public void addEntity(Entity entity) { entities.add(entity); }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (cls.isInstance(e)) out.add(cls.cast(e));
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        BoundingBox box = BoundingBox.of(l, x, y, z);
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (box.overlaps(e.getBoundingBox())) out.add(e);
        return out;
    }

    public Entity spawnEntity(Location l, EntityType type) { return CraftEntity.spawn(this, l, type.getEntityClass(), type); }

    /**
     * The reason is ignored here, so this spawns exactly as the two-argument overload; in Paper it
     * is the reason the creature spawn event reports.
     */
    public Entity spawnEntity(Location l, EntityType type, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason reason) { return spawnEntity(l, type); }

    public <T extends Entity> T spawn(Location l, Class<T> cls, java.util.function.Consumer<? super T> function) {
        // The function runs only after spawn has returned the entity; in Bukkit it runs before the
        // entity is added to the world.
        T entity = spawn(l, cls);
        function.accept(entity);
        return entity;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> T spawn(Location l, Class<T> cls) {
        for (EntityType t : EntityType.values()) if (t.getEntityClass() == cls) return (T) spawnEntity(l, t);
        return (T) CraftEntity.spawn(this, l, cls, null);
    }

    public FallingBlock spawnFallingBlock(Location l, BlockData data) {
        FallingBlock fb = (FallingBlock) CraftEntity.spawn(this, l, FallingBlock.class, null);
        CraftEntity.of(fb).setProperty("BlockData", data);
        return fb;
    }

    public Item dropItemNaturally(Location l, ItemStack stack) {
        Item item = (Item) CraftEntity.spawn(this, l, Item.class, null);
        item.setItemStack(stack);
        return item;
    }

    public LightningStrike strikeLightning(Location l) {
        return (LightningStrike) CraftEntity.spawn(this, l, LightningStrike.class, null);
    }

    public boolean createExplosion(Location l, float power) { return createExplosion(l, power, false, true, null); }

    /**
     * Hurts the living entities within twice the power, the nearer the more (as the game's
     * explosions do), then clears the breakable blocks within the power's radius when breakBlocks is set.
     */
    public boolean createExplosion(Location l, float power, boolean setFire, boolean breakBlocks, Entity source) {
        // setFire is ignored, no explode event is fired and the result is always true, while in
        // the game the blast can light fires, a listener can cancel it and the result is then
        // false, and broken blocks may drop items.
        for (Entity e : getNearbyEntities(l, 2 * power, 2 * power, 2 * power)) {
            double impact = 1 - e.getLocation().distance(l) / (2 * power);
            if (!(e instanceof LivingEntity) || impact <= 0) continue;
            double damage = (impact * impact + impact) / 2 * 7 * 2 * power + 1;
            ((CraftLivingEntity) CraftEntity.of(e)).damage(damage, source,
                    source != null ? EntityDamageEvent.DamageCause.ENTITY_EXPLOSION : EntityDamageEvent.DamageCause.BLOCK_EXPLOSION);
        }
        if (!breakBlocks) return true;
        int r = (int) Math.ceil(power);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dy * dy + dz * dz > power * power) continue;
            Block b = getBlockAt(l.getBlockX() + dx, l.getBlockY() + dy, l.getBlockZ() + dz);
            if (b.getType() != Material.BEDROCK && b.getType() != Material.BARRIER) b.setType(Material.AIR);
        }
        return true;
    }

    // No client hears or sees these.
    public void playSound(Location l, Sound sound, float volume, float pitch) { }
    public void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra) { }

    // ---- ray traces, in steps of a tenth of a block ----

    private boolean hits(Block b, FluidCollisionMode mode) {
        Material m = b.getType();
        if (m == Material.WATER || m == Material.LAVA) return mode == FluidCollisionMode.ALWAYS;
        return m.isSolid();
    }

    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode) {
        // The hit position is the first sample point that lands in the block, not the exact point
        // on its surface, and no hit face is given, whereas Bukkit's traces report both.
        Vector dir = direction.clone().normalize().multiply(0.1);
        Vector pos = start.toVector();
        for (double d = 0; d <= maxDistance; d += 0.1, pos.add(dir)) {
            Block b = getBlockAt(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());
            if (hits(b, mode)) return new RayTraceResult(pos.clone(), b, null);
        }
        return null;
    }

    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter) {
        Entity best = null;
        RayTraceResult bestHit = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : entities) {
            if (filter != null && !filter.test(e)) continue;
            RayTraceResult hit = e.getBoundingBox().expand(raySize).rayTrace(start.toVector(), direction, maxDistance);
            if (hit == null) continue;
            double dist = hit.getHitPosition().distanceSquared(start.toVector());
            if (dist < bestDist) { bestDist = dist; best = e; bestHit = hit; }
        }
        return best == null ? null : new RayTraceResult(bestHit.getHitPosition(), best, null);
    }

    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassable, double raySize, Predicate<? super Entity> filter) {
        // ignorePassable is not used here: non-solid blocks such as plants never stop the ray,
        // while in Bukkit they do when it is false.
        RayTraceResult block = rayTraceBlocks(start, direction, maxDistance, mode);
        RayTraceResult entity = rayTraceEntities(start, direction, block == null ? maxDistance : block.getHitPosition().distance(start.toVector()), raySize, filter);
        return entity != null ? entity : block;
    }
}
