package sylazo.supermobs;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

import sylazo.Sylazo;
import sylazo.worldcontroller.util.Lang;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.DisguiseConfig;
import me.libraryaddict.disguise.disguisetypes.Disguise;
import me.libraryaddict.disguise.disguisetypes.DisguiseType;
import me.libraryaddict.disguise.disguisetypes.MobDisguise;
import me.libraryaddict.disguise.disguisetypes.watchers.AbstractHorseWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.CatWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.ChestedHorseWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.HorseWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.InsentientWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.LlamaWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.SheepWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.SlimeWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.VillagerWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.ZombieVillagerWatcher;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Cat;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Villager;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.potion.PotionEffect;

// Handles turning players into mobs through disguises.
public class SuperMobs implements Listener {
    private final Map<UUID, GameMode> savedGameModes = new HashMap<>();
    private final Map<UUID, Double> savedMovementSpeeds = new HashMap<>();
    private final Map<UUID, Double> savedJumpStrengths = new HashMap<>();
    private final Map<UUID, Double> savedScales = new HashMap<>();
    private final Map<UUID, Double> disguiseModelWidths = new HashMap<>();
    private final Map<UUID, AbstractVillager> backingMerchant = new HashMap<>();
    private final Map<UUID, Boolean> disguisedLeftHanded = new HashMap<>();
    private final Map<UUID, Material> disguiseRangedWeapon = new HashMap<>();
    private final Map<UUID, UUID> disguiseSwitchTarget = new HashMap<>();
    private final Map<UUID, Long> mountSwitchCooldown = new HashMap<>();
    private final Map<UUID, Integer> mountTemper = new HashMap<>();
    private final Map<UUID, Integer> mountMaxTemper = new HashMap<>();
    private static final Map<EntityType, Double> MOB_WALK_SPEEDS = new EnumMap<>(EntityType.class);
    private static final double[][] SPAWN_UNSTUCK_OFFSETS;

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
        if (speed != null) speed.setBaseValue(savedSpeed != null ? savedSpeed : 0.1);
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
        double scale = entity.getHeight() / 1.8;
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
}
