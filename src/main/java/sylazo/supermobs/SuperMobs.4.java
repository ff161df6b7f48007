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
import java.util.concurrent.ConcurrentHashMap;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;
import me.libraryaddict.disguise.disguisetypes.DisguiseType;
import me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Explosive;
import org.bukkit.entity.Item;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class SuperMobs implements Listener {

    /** Mobs recently struck by a Sylazo; each entry expires after 200 ticks. */
    private final Set<UUID> provokedMobs = ConcurrentHashMap.newKeySet();

    /** Where a disguised Sylazo stood before a world-changing teleport. */
    private final Map<UUID, Location> preWorldChangeLocation = new HashMap<>();
    /** Players whose disguise leaves no mob behind when they change worlds. */
    private final Set<UUID> ephemeralDisguise = new HashSet<>();


    /** Projectiles launched by an ability, with the tick they were launched. */
    private final Map<UUID, Integer> abilityProjectileTicks = new HashMap<>();

    /** Set while damage from an ability is being dealt. */
    private boolean abilityDamageInProgress;

    /** Personal boss bars, one per language, per player (key: player uuid, language). */
    private final Map<UUID, Map<String, BossBar>> bossBars = new HashMap<>();

    /** The boss-bar form last seen per player; a change of form rebuilds the bars. */
    private final Map<UUID, DisguiseType> bossBarTypes = new HashMap<>();

    /** Unmarked copies of armour picked up while disguised, per player and armour slot. */
    private final Map<UUID, ItemStack[]> inheritedEquipment = new HashMap<>();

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
        return launched != null && Bukkit.getCurrentTick() - launched <= 10;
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
            if (other.getLocation().distanceSquared(player.getLocation()) > 64 * 64) continue;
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
        float newHealth = (float) (300 * ratio);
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
        giveHotbar(player);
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

}
