package sylazo.supermobs;

import sylazo.Sylazo;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;
import me.libraryaddict.disguise.disguisetypes.DisguiseType;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.GenericGameEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootContext;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class SuperMobs implements Listener {
  private final java.util.HashMap<UUID, Integer> vineEvents = new java.util.HashMap<>();

  /**
   * Per-player vine locations placed for spider disguises.
   */
  private final Map<UUID, java.util.Set<Location>> spiderVineLocations =
      new java.util.HashMap<>();

  /**
   * UUIDs of mobs hit by a disguised Sylazo's arrow; each entry is dropped again after 200
   * ticks. {@link #onEntityTargetEvent} lets these mobs target the Sylazo when vanilla
   * fidelity is on.
   */
  private final java.util.Set<UUID> provokedMobs =
      java.util.concurrent.ConcurrentHashMap.newKeySet();

  /**
   * Player's location before a world change. Cleared on quit.
   */
  private final Map<UUID, Location> preWorldChangeLocation = new HashMap<>();

  private final Random random = new Random();
  /**
   * Previous GameMode before disguise.
   */
  private final Map<UUID, GameMode> savedGameModes = new HashMap<>();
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
  /**
   * UUIDs of Sylazo whose disguise is only temporary.
   */
  private final Set<UUID> ephemeralDisguise = new HashSet<>();
  /**
   * UUIDs of armadillo-disguised Sylazo that are currently rolled up.
   */
  private final Set<UUID> armadilloRolled = new HashSet<>();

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
  /**
   * Per-disguise model width.
   */
  private final Map<UUID, Double> disguiseModelWidths = new HashMap<>();
  /**
   * Per-player set of experience orb UUIDs currently hidden from that player. Cleared on quit.
   */
  private final Map<UUID, Set<UUID>> hiddenXpOrbsByPlayer = new HashMap<>();
  /**
   * UUIDs of Enderman-disguised Sylazo currently angry.
   */
  private final Set<UUID> endermanAngry = new HashSet<>();
  /**
   * Per-Enderman-Sylazo timestamp at which the anger ends.
   */
  private final Map<UUID, Long> endermanAngryUntil = new HashMap<>();
  /**
   * Backing villager per Sylazo. Mobs are never allowed to target these.
   */
  private final Map<UUID, AbstractVillager> backingMerchant = new HashMap<>();
  /**
   * Equipment inherited with the disguise.
   */
  private final Map<UUID, ItemStack[]> inheritedEquipment = new HashMap<>();
  /**
   * Per-disguise left-handed flag.
   */
  private final Map<UUID, Boolean> disguisedLeftHanded = new HashMap<>();
  /**
   * Ranged weapon used by the disguise.
   */
  private final Map<UUID, Material> disguiseRangedWeapon = new HashMap<>();
  /**
   * Entity a disguise is to be switched to.
   */
  private final Map<UUID, UUID> disguiseSwitchTarget = new HashMap<>();
  /**
   * Mount-switch cooldown end per Sylazo.
   */
  private final Map<UUID, Long> mountSwitchCooldown = new HashMap<>();
  /**
   * IDs of the riders on each disguised player.
   */
  private final Map<UUID, Set<UUID>> mountRiders = new HashMap<>();
  /**
   * Riders hidden from each mount.
   */
  private final Map<UUID, Set<UUID>> hiddenRiders = new HashMap<>();
  /**
   * Per-Sylazo tame-temper progress.
   */
  private final Map<UUID, Integer> mountTemper = new HashMap<>();
  /**
   * Per-Sylazo maximum temper.
   */
  private final Map<UUID, Integer> mountMaxTemper = new HashMap<>();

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
  public void readDisguiseState(org.bukkit.configuration.ConfigurationSection sec, UUID uuid) {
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
      Set<UUID> quitRiders = new HashSet<>(mountRiders.getOrDefault(player.getUniqueId(), java.util.Set.of()));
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

}
