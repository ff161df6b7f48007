package sylazo.supermobs;

import sylazo.Sylazo;
import sylazo.worldcontroller.util.Lang;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;
import me.libraryaddict.disguise.disguisetypes.DisguiseType;
import me.libraryaddict.disguise.disguisetypes.FlagWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.GuardianWatcher;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vex;
import org.bukkit.entity.WindCharge;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class SuperMobs implements Listener {

    private final Random random = new Random();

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

    private boolean handleLeap(PlayerInteractEvent e, Player p, double power, Material ks, int cd) {
        e.setCancelled(true);
        // A null cooldown key means this leap has no cooldown at all, and every click launches the
        // player.
        if (ks != null) {
            if (abilityCoolingDown(p, ks)) return true;
            startAbilityCooldown(p, ks, cd);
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

    private final Set<UUID> illusionerClones = new HashSet<>();

    // Per-caster tracking so clones follow their owner as they move/turn instead of standing still.
    private final Map<UUID, Map<UUID, Vector>> illusionerCloneOffsets = new HashMap<>();
    private final Map<UUID, BukkitTask> illusionerCloneTasks = new HashMap<>();
    private final Map<UUID, Long> sonicBoomVictims = new HashMap<>();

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
        p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 1200, 0, true, false, false));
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
        }, 1200L);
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
        startAbilityCooldown(p, Material.BONE, 100);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_EVOKER_PREPARE_ATTACK, 1.0f, 1.0f);
        Location base = p.getLocation();
        LivingEntity target = rayTraceLivingTarget(p, 12);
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
        if (nearby >= 8) return true;
        startAbilityCooldown(p, Material.PHANTOM_MEMBRANE, 340);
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
        LivingEntity target = rayTraceLivingTarget(p, 12);
        // The cooldown starts only once a target is found, so a miss costs nothing.
        if (target == null) return true;
        startAbilityCooldown(p, Material.INK_SAC, 180);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.0f, 1.0f);
        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 400, 0));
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

    private static final BlockData WITHER_ROSE =
            Material.WITHER_ROSE.createBlockData();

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

    private static final int[][] WITHER_ROSE_OFFSETS;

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

    // Set true while an ability applies its own direct damage, so damage listeners can tell such hits apart.
    private boolean abilityDamageInProgress = false;

    private boolean handleGuardianLaser(PlayerInteractEvent e, Player p, double damage) {
        e.setCancelled(true);
        // The cooldown is keyed on the item actually held, so the different laser items each keep
        // their own cooldown. Prismarine shard is used only when the hand is empty.
        Material s = e.getItem() != null ? e.getItem().getType() : Material.PRISMARINE_SHARD;
        if (abilityCoolingDown(p, s)) return true;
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
        startAbilityCooldown(p, s, 80);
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
}
