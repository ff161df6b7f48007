/* Part of the stand-in server: every entity is a proxy of its API interface backed by this plain state. */
package org.bukkit.craftbukkit.entity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * A call on the proxy goes to the method of the same signature on this object (or a subclass)
 * when there is one; otherwise setX(v) stores a property that getX()/isX()/hasX() read back, and a
 * property never set reads as the type's empty value (or the defaults below).
 */
public class CraftEntity implements InvocationHandler {
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Map<String, Object> DEFAULTS = Map.of("AI", true, "Gravity", true, "Collidable", true,
            "Adult", true, "Visible", true, "CanPickupItems", false, "Aware", true, "Damage", 2.0);

    protected final UUID uuid;
    protected final int entityId = IDS.incrementAndGet();
    protected final EntityType type;
    protected Location location;
    protected Vector velocity = new Vector();
    protected boolean valid = true;
    protected final List<Entity> passengers = new ArrayList<>();
    protected Entity vehicle;
    protected final Map<String, Object> props = new HashMap<>();
    protected final PersistentDataContainer pdc = new CraftPersistentDataContainer();
    protected Entity proxy;

    protected CraftEntity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid; this.type = type; this.location = location.clone();
    }

    /** Entity ids count from 1 again for a new server. */
    public static void resetIds() { IDS.set(0); }

    /** Creates an entity of the given API interface in the world. */
    public static Entity spawn(CraftWorld world, Location location, Class<? extends Entity> api, EntityType type) {
        CraftEntity handler = LivingEntity.class.isAssignableFrom(api)
                ? new CraftLivingEntity(UUID.randomUUID(), type, location) : new CraftEntity(UUID.randomUUID(), type, location);
        handler.location.setWorld(world);
        Entity entity = handler.bind(api);
        if (handler instanceof CraftLivingEntity living) living.equipAsSpawned();
        world.addEntity(entity);
        return entity;
    }

    protected Entity bind(Class<? extends Entity> api) {
        proxy = (Entity) Proxy.newProxyInstance(Entity.class.getClassLoader(), new Class<?>[] {api}, this);
        return proxy;
    }

    /** The state behind a stand-in entity. */
    public static CraftEntity of(Entity entity) { return (CraftEntity) Proxy.getInvocationHandler(entity); }

    /**
     * Each call builds a new handle that holds only the UUID; CraftBukkit returns the one server
     * entity this object wraps, so handles here are never the same object.
     */
    public net.minecraft.world.entity.Entity getHandle() { return new net.minecraft.world.entity.Entity(uuid); }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int n = args == null ? 0 : args.length;
        if (method.getDeclaringClass() == Object.class) {
            return switch (name) {
                case "equals" -> self == args[0];
                case "hashCode" -> uuid.hashCode();
                default -> getClass().getSimpleName() + "{" + (type == null ? "" : type + ",") + uuid + "}";
            };
        }
        Method own = find(getClass(), name, method.getParameterTypes());
        if (own != null) {
            try {
                return own.invoke(this, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause();
            }
        }
        if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
        // A one-argument setter with no method of its own here only stores the value, with none of
        // the server's checks or effects in the world; the matching getter then returns it
        // unchanged.
        if (n == 1 && name.startsWith("set")) {
            props.put(name.substring(3), args[0]);
            return method.getReturnType().isInstance(self) ? self : null;
        }
        String prop = name.startsWith("get") || name.startsWith("has") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
        if (n == 0 && prop != null) {
            Object v = props.containsKey(prop) ? props.get(prop) : DEFAULTS.get(prop);
            if (v != null && method.getReturnType() == boolean.class && name.startsWith("has") && !(v instanceof Boolean)) return true;
            if (v != null) return v;
        }
        // A getter that was never set, has no default and no method here gives zero, false, an
        // empty collection or null, not the value the server would compute.
        return empty(method.getReturnType());
    }

    private static final Map<String, Method> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private static Method find(Class<?> cls, String name, Class<?>[] params) {
        String key = cls.getName() + "#" + name + java.util.Arrays.toString(params);
        Method m = CACHE.get(key);
        if (m != null) return m.getDeclaringClass() == Object.class ? null : m;
        try {
            m = cls.getMethod(name, params);
            if (m.getDeclaringClass() == Object.class || m.getDeclaringClass() == InvocationHandler.class) m = null;
        } catch (NoSuchMethodException e) {
            m = null;
        }
        CACHE.put(key, m == null ? OBJECT_TO_STRING : m);
        return m;
    }

    private static final Method OBJECT_TO_STRING;
    static {
        try { OBJECT_TO_STRING = Object.class.getMethod("toString"); } catch (NoSuchMethodException e) { throw new Error(e); }
    }

    private static Object empty(Class<?> t) {
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == double.class) return 0.0;
        if (t == float.class) return 0f;
        if (t == short.class) return (short) 0;
        if (t == byte.class) return (byte) 0;
        if (t == List.class || t == Collection.class) return new ArrayList<>();
        if (t == Set.class) return new java.util.HashSet<>();
        if (t == Map.class) return new HashMap<>();
        if (t == Optional.class) return Optional.empty();
        return null;
    }

    // ---- Entity ----

    public UUID getUniqueId() { return uuid; }
    public int getEntityId() { return entityId; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public boolean isValid() { return valid; }
    public boolean isDead() { return !valid; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public boolean isOnGround() { return getWorld().getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01), location.getBlockZ()).getType().isSolid(); }
    /**
     * Every entity that is not living is half a block tall and a quarter wide, while in the game
     * each type has its own size (an arrow is half a block each way).
     */
    public double getHeight() { return 0.5; }
    public double getWidth() { return 0.25; }

    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w, location.getX() + w, location.getY() + getHeight(), location.getZ() + w);
    }

    public void remove() {
        valid = false;
        leaveVehicle();
        for (Entity p : new ArrayList<>(passengers)) removePassenger(p);
        ((CraftWorld) getWorld()).removeEntity(proxy);
    }

    /**
     * Teleport always succeeds and carries passengers with it, and the two overloads below ignore
     * their flags and cause; the server refuses a dead entity or one with passengers (unless asked
     * to keep them) and dismounts a rider first.
     */
    public boolean teleport(Location to) {
        if (to.getWorld() != null && to.getWorld() != getWorld()) {
            ((CraftWorld) getWorld()).removeEntity(proxy);
            ((CraftWorld) to.getWorld()).addEntity(proxy);
        }
        Location dest = to.clone();
        if (dest.getWorld() == null) dest.setWorld(getWorld());
        location = dest;
        for (Entity p : passengers) of(p).teleport(dest);
        return true;
    }

    public boolean teleport(Location to, io.papermc.paper.entity.TeleportFlag... flags) { return teleport(to); }

    public boolean teleport(Location to, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause cause, io.papermc.paper.entity.TeleportFlag... flags) {
        return teleport(to, flags);
    }

    /** Applies the velocity for one tick; a falling block that lands becomes a block again. */
    public void move() {
        boolean gravity = !Boolean.FALSE.equals(props.get("Gravity")) && !(proxy instanceof org.bukkit.entity.Fireball);
        if (velocity.isZero() && (!gravity || isOnGround()) || Boolean.TRUE.equals(props.get("InBlock"))) return;
        // Every entity but a fireball falls by 0.08 per tick and keeps 0.98 of its speed; in the
        // game an arrow falls 0.05 and a thrown item 0.03. Only the block at the end of the step
        // stops a fall, and a wall beside the path never blocks it.
        if (gravity) velocity.setY(velocity.getY() - 0.08);
        if (proxy instanceof org.bukkit.entity.Projectile projectile && hit(projectile)) return;
        Location to = location.clone().add(velocity);
        org.bukkit.block.Block below = getWorld().getBlockAt(to.getBlockX(), to.getBlockY(), to.getBlockZ());
        if (velocity.getY() < 0 && below.getType().isSolid()) {
            to.setY(below.getY() + 1);
            velocity = new Vector();
            location = to;
            if (proxy instanceof org.bukkit.entity.FallingBlock && props.get("BlockData") instanceof org.bukkit.block.data.BlockData data) {
                getWorld().getBlockAt(to).setBlockData(data);
                remove();
            }
            return;
        }
        location = to;
        velocity.multiply(0.98);
        for (Entity p : passengers) of(p).location = to.clone();
    }

    /**
     * A projectile's flight this tick: the first solid block or living entity on its path is hit
     * (its shooter only once it has left the shooter's box), and an entity takes the projectile's
     * damage. Then the projectile is gone, but for an arrow that stays stuck in the block.
     */
    private boolean hit(org.bukkit.entity.Projectile projectile) {
        Object shooter = projectile.getShooter();
        org.bukkit.util.RayTraceResult r = ((CraftWorld) getWorld()).rayTrace(location, velocity, velocity.length(), org.bukkit.FluidCollisionMode.NEVER, true, 0,
                e -> e instanceof LivingEntity && e.isValid() && (e != shooter || !e.getBoundingBox().contains(location.toVector())));
        if (r == null) return false;
        org.bukkit.Bukkit.getPluginManager().callEvent(new org.bukkit.event.entity.ProjectileHitEvent(projectile, r.getHitEntity(), r.getHitBlock()));
        // The damage is fixed per type; in the game a critical arrow also gets a random bonus, and
        // a large fireball or a wither skull explodes, which never happens here.
        double damage = projectile instanceof org.bukkit.entity.AbstractArrow arrow ? Math.ceil(velocity.length() * arrow.getDamage())
                : projectile instanceof org.bukkit.entity.WitherSkull ? 8 : projectile instanceof org.bukkit.entity.SmallFireball ? 5
                : projectile instanceof org.bukkit.entity.WindCharge ? 1 : projectile instanceof org.bukkit.entity.DragonFireball ? 0
                : projectile instanceof org.bukkit.entity.Fireball ? 6 : 0;
        if (r.getHitEntity() != null && damage > 0)
            ((CraftLivingEntity) of(r.getHitEntity())).damage(damage, proxy, org.bukkit.event.entity.EntityDamageEvent.DamageCause.PROJECTILE);
        if (r.getHitBlock() != null && projectile instanceof org.bukkit.entity.AbstractArrow) {
            location = r.getHitPosition().toLocation(getWorld(), location.getYaw(), location.getPitch());
            velocity = new Vector();
            props.put("InBlock", true);
        } else if (valid) remove();
        return true;
    }

    /** Moves without a teleport (a walk): position only, same world. */
    public void moveTo(Location to) { location = to.clone(); }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    public boolean isEmpty() { return passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }

    public boolean addPassenger(Entity passenger) {
        if (passenger == proxy || passengers.contains(passenger)) return false;
        of(passenger).leaveVehicle();
        passengers.add(passenger);
        of(passenger).vehicle = proxy;
        of(passenger).location = location.clone();
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        of(passenger).vehicle = null;
        return true;
    }

    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        return of(vehicle).removePassenger(proxy);
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        out.remove(proxy);
        return out;
    }

    public String getName() {
        Object custom = props.get("CustomName");
        if (custom instanceof String s) return s;
        // With no custom name the type's constant in lower case is used, so a zombie is "zombie",
        // while the server gives the type's display name.
        return type == null ? "entity" : type.name().toLowerCase();
    }

    /** Sets a plain property, as the API's setter of that name would. */
    public void setProperty(String name, Object value) { props.put(name, value); }

    /** A plain property as the API's setter of that name left it, or null. */
    public Object getProperty(String name) { return props.get(name); }
}
