package sylazo.supermobs;
import com.github.retrooper.packetevents.protocol.entity.armadillo.ArmadilloState;

import sylazo.Sylazo;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;
import me.libraryaddict.disguise.disguisetypes.DisguiseType;
import me.libraryaddict.disguise.disguisetypes.watchers.ArmadilloWatcher;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.entity.Armadillo;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class SuperMobs implements Listener
{
    private static final BlockFace[] BLOCK_FACES;
    private final HashMap<UUID, Integer> vineEvents = new HashMap<>();
    private final Map<UUID, Set<Location>> spiderVineLocations = new HashMap<>();
    private final Random random = new Random();
    private final Set<UUID> armadilloRolled = new HashSet<>();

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

    private static Method armadilloGetHandle, armadilloGetBrain, brainEraseMemory;
    private static Object dangerMemoryType;
    private static boolean armadilloReflectionFailed;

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

                    BlockData vineBlockData = Material.VINE.createBlockData();
                    MultipleFacing vine = (MultipleFacing) vineBlockData;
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

    private static final Map<EntityType, Integer> AQUATIC_DRY_SECONDS;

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
