/* Part of the stand-in server: health, effects, attributes and equipment of a living entity. */
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.inventory.CraftEntityEquipment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import com.destroystokyo.paper.entity.villager.Reputation;

public class CraftLivingEntity extends CraftEntity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected EntityEquipment equipment = new CraftEntityEquipment();
    private Double health;
    /** The type's height, width and max health. */
    private final double[] size;

    protected CraftLivingEntity(UUID uuid, EntityType type, Location location) {
        super(uuid, type, location);
        size = CraftEntitySizes.of(type);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // An instance is made for any attribute on any type; in the game getAttribute gives null
        // for an attribute the entity's type does not have.
        return attributes.computeIfAbsent(attribute, a -> a == Attribute.MAX_HEALTH
                ? new CraftAttributeInstance(a, size[2]) : new CraftAttributeInstance(a));
    }

    /** The type's size times the scale attribute. */
    @Override public double getHeight() { return size[0] * getAttribute(Attribute.SCALE).getValue(); }
    @Override public double getWidth() { return size[1] * getAttribute(Attribute.SCALE).getValue(); }

    public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }
    public double getHealth() { return health == null ? getMaxHealth() : health; }
    public void setHealth(double h) {
        if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", but was " + h);
        health = h;
        if (h <= 0) die();
    }

    public void damage(double amount) { damage(amount, (Entity) null); }

    /** Harm from the world (fire, a fall, ...); listeners may cancel it. */
    public void damage(double amount, EntityDamageEvent.DamageCause cause) { damage(amount, null, cause); }

    public void damage(double amount, Entity source) {
        damage(amount, source, source != null ? EntityDamageEvent.DamageCause.ENTITY_ATTACK : EntityDamageEvent.DamageCause.CUSTOM);
    }

    /**
     * The one damage path: fires the damage event (by the source entity when there is one); an
     * uncancelled hit takes the health down, and the last one kills.
     */
    public void damage(double amount, Entity source, EntityDamageEvent.DamageCause cause) {
        if (!valid || getHealth() <= 0) return;
        EntityDamageEvent event = source != null ? new EntityDamageByEntityEvent(source, proxy, cause, amount) : new EntityDamageEvent(proxy, cause, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !valid) return;
        // The event's final damage comes off directly; armour, resistance effects and the short
        // invulnerability after a hit, which all reduce or block damage in the game, play no part.
        health = Math.max(0, getHealth() - event.getFinalDamage());
        if (health <= 0) die();
    }

    protected void die() {
        // The death event starts with no drops and nothing is dropped, whereas in the game the
        // type's loot and experience fall.
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent((LivingEntity) proxy, new ArrayList<>()));
        remove();
    }

    public boolean addPotionEffect(PotionEffect effect) { return addPotionEffect(effect, EntityPotionEffectEvent.Cause.PLUGIN); }

    /** An effect from a cause; listeners may refuse it. */
    public boolean addPotionEffect(PotionEffect effect, EntityPotionEffectEvent.Cause cause) {
        PotionEffect old = effects.get(effect.getType());
        EntityPotionEffectEvent event = new EntityPotionEffectEvent((LivingEntity) proxy, old, effect, cause,
                old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED, true);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        // The effect is only stored: it never runs out and does nothing such as heal or speed up,
        // while in the game its duration counts down each tick.
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        PotionEffect old = effects.get(type);
        if (old == null) return;
        EntityPotionEffectEvent event = new EntityPotionEffectEvent((LivingEntity) proxy, old, null, EntityPotionEffectEvent.Cause.PLUGIN,
                EntityPotionEffectEvent.Action.REMOVED, false);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) effects.remove(type);
    }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public EntityEquipment getEquipment() { return equipment; }

    /** The weapon a mob of this type spawns holding. */
    void equipAsSpawned() {
        // In the game other mobs are armed too, such as a wither skeleton with a stone sword or a
        // vindicator with an iron axe.
        if (type == EntityType.SKELETON || type == EntityType.STRAY || type == EntityType.BOGGED || type == EntityType.ILLUSIONER)
            equipment.setItemInMainHand(new ItemStack(org.bukkit.Material.BOW));
        else if (type == EntityType.PILLAGER)
            equipment.setItemInMainHand(new ItemStack(org.bukkit.Material.CROSSBOW));
    }

    private org.bukkit.inventory.Inventory inventory;

    /** A horse's or llama's saddle and armour (or carpet) inventory. */
    public org.bukkit.inventory.Inventory getInventory() {
        if (inventory == null && proxy instanceof org.bukkit.entity.AbstractHorse horse)
            inventory = proxy instanceof org.bukkit.entity.Llama
                    ? new org.bukkit.craftbukkit.inventory.CraftInventoryLlama(horse, 17)
                    : new org.bukkit.craftbukkit.inventory.CraftInventoryHorse(horse);
        return inventory;
    }

    /** A horse's maximum temper; a llama's is 30. */
    public int getMaxDomestication() { return proxy instanceof org.bukkit.entity.Llama ? 30 : 100; }

    public double getEyeHeight() { return getHeight() * 0.85; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    public Block getTargetBlockExact(int maxDistance) { return getTargetBlockExact(maxDistance, FluidCollisionMode.NEVER); }

    public Block getTargetBlockExact(int maxDistance, FluidCollisionMode mode) {
        Location eye = getEyeLocation();
        RayTraceResult r = ((CraftWorld) getWorld()).rayTraceBlocks(eye, eye.getDirection(), maxDistance, mode);
        return r == null ? null : r.getHitBlock();
    }

    /** Whether the entity's box, moved to the location, would overlap a solid block. */
    public boolean collidesAt(Location at) {
        BoundingBox box = getBoundingBox().shift(at.getX() - location.getX(), at.getY() - location.getY(), at.getZ() - location.getZ());
        for (int x = (int) Math.floor(box.getMinX()); x < box.getMaxX(); x++)
            for (int y = (int) Math.floor(box.getMinY()); y < box.getMaxY(); y++)
                for (int z = (int) Math.floor(box.getMinZ()); z < box.getMaxZ(); z++)
                    if (at.getWorld().getBlockAt(x, y, z).getType().isSolid()) return true;
        return false;
    }

    public void setAdult() { props.put("Adult", true); }

    private final Map<UUID, Reputation> reputations = new java.util.HashMap<>();
    public Reputation getReputation(UUID id) { return reputations.computeIfAbsent(id, k -> new Reputation()); }
    public void setReputation(UUID id, Reputation reputation) { reputations.put(id, reputation); }

    @SuppressWarnings("unchecked")
    public <T extends Projectile> T launchProjectile(Class<? extends T> cls) {
        Location eye = getEyeLocation();
        T p = (T) ((CraftWorld) getWorld()).spawn(eye, cls);
        // Every type leaves at a speed of 1.5 with no spread; the server gives some types their
        // own speed (an arrow 3) and a small random spread.
        p.setVelocity(eye.getDirection().multiply(1.5));
        p.setShooter((LivingEntity) proxy);
        if (p instanceof org.bukkit.entity.AbstractArrow arrow && proxy instanceof Player) arrow.setPickupStatus(org.bukkit.entity.AbstractArrow.PickupStatus.ALLOWED);
        return p;
    }

    /**
     * Being in any liquid, lava included, counts as swimming; in the game swimming is a pose a
     * player takes while sprinting in water.
     */
    public boolean isSwimming() { return getLocation().getBlock().isLiquid(); }
    public boolean isInWater() { return getLocation().getBlock().getType() == org.bukkit.Material.WATER; }
}
