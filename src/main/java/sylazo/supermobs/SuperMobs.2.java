package sylazo.supermobs;

import sylazo.Sylazo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;
import me.libraryaddict.disguise.disguisetypes.DisguiseType;
import me.libraryaddict.disguise.disguisetypes.FlagWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.InsentientWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.PillagerWatcher;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Armadillo;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class SuperMobs implements Listener {
  private BukkitTask periodicTask;
  private final Map<UUID, GameMode> savedGameModes = new HashMap<>();
  private final Map<UUID, Double> savedMovementSpeeds = new HashMap<>();
  private final Map<UUID, Double> savedJumpStrengths = new HashMap<>();
  private final Map<UUID, Double> savedScales = new HashMap<>();
  private final Set<UUID> mobModeDominuses = new HashSet<>();
  private final Map<UUID, Integer> aquaticDryTimer = new HashMap<>();
  private final Map<UUID, Boolean> bowDrawingState = new HashMap<>();
  private final Map<UUID, UUID> pendingRedisguiseEntity = new HashMap<>();
  private BukkitTask bowAnimTask;
  private BukkitTask wideHitboxTask;
  private BukkitTask mountTask;
  private final Map<UUID, Double> disguiseModelWidths = new HashMap<>();
  private BukkitTask bossBarTask;
  private final Map<UUID, Map<String, BossBar>> bossBars = new HashMap<>();
  private BukkitTask xpFreezeTask;
  private BukkitTask airTask;
  private BukkitTask wardenAppeasementTask;
  private BukkitTask endermanAngerTask;
  private BukkitTask armadilloCalmTask;
  private final Map<UUID, Location> frozenXpOrbAnchors = new HashMap<>();
  private final Map<UUID, AbstractVillager> backingMerchant = new HashMap<>();
  private final Map<UUID, Set<UUID>> hiddenRiders = new HashMap<>();
  private BukkitTask backingMerchantTask;
  private int backingRestockCounter;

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
    }, 0, 4 / 4);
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
}
