package sylazo.supermobs;

import sylazo.Sylazo;
import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;
import me.libraryaddict.disguise.disguisetypes.DisguiseType;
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

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Cat;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Snowman;
import org.bukkit.entity.Villager;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityToggleSwimEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class SuperMobs implements Listener {

    private final HashMap<UUID, Integer> vineEvents = new HashMap<>();
    private final Map<UUID, Set<Location>> spiderVineLocations = new HashMap<>();
    private final Map<UUID, GameMode> savedGameModes = new HashMap<>();
    private final Set<UUID> beesStung = new HashSet<>();
    private final Set<UUID> ephemeralDisguise = new HashSet<>();
    private final Set<UUID> armadilloRolled = new HashSet<>();
    private static final BlockData SNOW_TRAIL = Material.SNOW.createBlockData();
    private final Map<UUID, Boolean> bowDrawingState = new HashMap<>();
    private final Map<UUID, UUID> pendingRedisguiseEntity = new HashMap<>();
    private final Map<UUID, Double> disguiseModelWidths = new HashMap<>();
    private boolean abilityDamageInProgress;
    private final Set<UUID> endermanAngry = new HashSet<>();
    private final Map<UUID, Long> endermanAngryUntil = new HashMap<>();
    private final Map<UUID, AbstractVillager> backingMerchant = new HashMap<>();
    private final Map<UUID, ItemStack[]> inheritedEquipment = new HashMap<>();
    private final Map<UUID, Boolean> disguisedLeftHanded = new HashMap<>();
    private final Map<UUID, Material> disguiseRangedWeapon = new HashMap<>();
    private final Map<UUID, UUID> disguiseSwitchTarget = new HashMap<>();
    private final Map<UUID, Set<UUID>> mountRiders = new HashMap<>();
    private final Map<UUID, Integer> mountTemper = new HashMap<>();
    private final Map<UUID, Integer> mountMaxTemper = new HashMap<>();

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

}
