package sylazo.supermobs;
import com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent;

import sylazo.Sylazo;
import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;
import java.util.ArrayList;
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
import me.libraryaddict.disguise.disguisetypes.watchers.CreeperWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.GhastWatcher;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;

/**
 * Drives the Sylazo disguise/mob-transformation system.
 * Ability items run on a cooldown only when vanilla fidelity is on;
 * fidelity-off skips the cooldown.
 */
public class SuperMobs implements Listener {

    private final Random random = new Random();

    private final Set<UUID> beesStung = new HashSet<>();
    private final Set<UUID> illusionerClones = new HashSet<>();
    private final Set<UUID> primedCreepers = new HashSet<>();
    /** Players whose hotbar is currently being rebuilt; their interactions are cancelled. */
    private final Set<UUID> hotbarRebuilt = new HashSet<>();
    private final Map<UUID, Integer> aquaticDryTimer = new HashMap<>();
    private final Map<UUID, AbstractVillager> backingMerchant = new HashMap<>();
    /** Per player, the entity the Nearest Mob item must not pick as the target. */
    private final Map<UUID, UUID> disguiseSwitchTarget = new HashMap<>();

    // XP absorption lock
    @EventHandler
    public void onPlayerPickupExperienceEvent(PlayerPickupExperienceEvent event) {
        Player player = event.getPlayer();
        if (isSylazo(player) && !Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isAllowXpAbsorption()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerExpChangeEvent(PlayerExpChangeEvent event) {
        Player player = event.getPlayer();
        if (isSylazo(player) && !Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isAllowXpAbsorption()) {
            // Experience changes are zeroed rather than cancelled, since this event has no cancel.
            event.setAmount(0);
        }
    }

    // foodbar lock
    @EventHandler
    public void onFoodLevelChangeEvent(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (isSylazo(player)) {
            // Only decreases are cancelled; food may still rise.
            if (event.getFoodLevel() < player.getFoodLevel()) {
                event.setCancelled(true);
            }
        }
    }

    // dispatcher
    @EventHandler
    public void onPlayerInteractEvent(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!isSylazo(player)) return;

        // Block every interaction while the hotbar is being rebuilt.
        if (hotbarRebuilt.contains(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        Action action = event.getAction();
        // Left-clicks right after a plugin item drop or while an inventory screen is open are
        // ignored entirely, before any item is inspected.
        if ((action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK)
                && (Sylazo.getInstance().isRecentPluginDrop(player.getUniqueId())
                    || Sylazo.getInstance().isInventoryScreenOpen(player.getUniqueId()))) return;

        // Enderman pickup on a left-clicked block is checked first so it
        // wins over any item the player is holding.
        if (action == Action.LEFT_CLICK_BLOCK && event.getClickedBlock() != null
                && tryEndermanPickup(player, event.getClickedBlock())) {
            event.setCancelled(true);
            return;
        }

        ItemStack item = event.getItem();
        if (item != null) {
            // Undisguiser item: right-click does nothing, left-click undisguises.

            if (event.getAction() == Action.RIGHT_CLICK_AIR
                    || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // The undisguiser is checked for right-click before ability items so a right-click
                // on it never reaches handleAbilityItem.
                if (ItemUtils.isSimilar(item, Items.getUndisguiser())) {
                    event.setCancelled(true);
                    return;
                }
            }
            if (event.getAction() == Action.LEFT_CLICK_AIR
                    || event.getAction() == Action.LEFT_CLICK_BLOCK) {
                if (ItemUtils.isSimilar(item, Items.getUndisguiser())) {
                    event.setCancelled(true);
                    // Left-click with the undisguiser while undisguised is cancelled silently with
                    // no message.
                    if (DisguiseAPI.getDisguise(player) != null) {
                        undisguise(player, false, true, true);
                        player.sendMessage(Lang.get(player, "mob.undisguised"));
                    }
                    return;
                }
            }
            // The mount buck item cancels every click but acts only on left-click.
            if (ItemUtils.isSimilar(item, Items.getMountBuckItem())) {
                event.setCancelled(true);
                if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
                    handleMountBuck(player);
                }
                return;
            }

            // Ability items act only on right-click; if none matches, the click falls through to
            // the disguise items below.
            if ((event.getAction() == Action.RIGHT_CLICK_AIR
                    || event.getAction() == Action.RIGHT_CLICK_BLOCK)
                    && handleAbilityItem(event, player, item)) {
                return;
            }

            if (ItemUtils.isSimilar(item, Items.getMobPalette())) {
                event.setCancelled(true);
                openMobPalette(player, 0);
                return;
            }

            if (ItemUtils.isSimilar(item, Items.getNearest())) {
                event.setCancelled(true);
                Player toCheck = player;
                if (event.getAction() == Action.LEFT_CLICK_BLOCK
                        || event.getAction() == Action.LEFT_CLICK_AIR) {
                    // Left-click searches around the nearest other player instead of the user, so
                    // the disguise picks that player's closest mob; with no other player it falls
                    // back to the user.
                    Player nearestPlayer = (Player) getNearestEntity(player, Player.class, player, false);
                    if (nearestPlayer != null) toCheck = nearestPlayer;
                }
                // Never pick the entity recorded in disguiseSwitchTarget for this player.
                LivingEntity exclude = null;
                // The partner is excluded only while it still resolves to a living entity; a stale
                // or unloaded id leaves no exclusion.
                UUID partnerId = disguiseSwitchTarget.get(player.getUniqueId());
                if (partnerId != null && Bukkit.getEntity(partnerId) instanceof LivingEntity partner) exclude = partner;
                LivingEntity nearestEntity = getNearestEntity(toCheck, Mob.class, exclude, true);
                if (nearestEntity == null) { player.sendMessage(Lang.get(player, "mob.no_mobs")); return; }
                disguise(player, nearestEntity);
                return;
            }

            if (ItemUtils.isSimilar(item, Items.getRandomMob())) {
                event.setCancelled(true);
                List<LivingEntity> candidates = new ArrayList<>();
                // Searches a 100-block box in every direction; the pick is uniform among valid
                // targets.
                for (Entity e : player.getNearbyEntities(100, 100, 100)) {
                    if (isTransformableTarget(e)) candidates.add((LivingEntity) e);
                }
                if (candidates.isEmpty()) { player.sendMessage(Lang.get(player, "mob.no_mobs_nearby")); return; }
                disguise(player, candidates.get(random.nextInt(candidates.size())));
                return;
            }

            for (Map.Entry<EntityType, ItemStack> entry : Items.getEntityTypeItemStackMap().entrySet()) {
                if (ItemUtils.isSimilar(item, entry.getValue())) {
                    event.setCancelled(true);
                    Player toCheck = player;
                    if (event.getAction() == Action.LEFT_CLICK_BLOCK
                            || event.getAction() == Action.LEFT_CLICK_AIR) {
                        Player nearestPlayer = (Player) getNearestEntity(player, Player.class, player, false);
                        if (nearestPlayer != null) toCheck = nearestPlayer;
                    }
                    Class<? extends Entity> entityClass = entry.getKey().getEntityClass();
                    // Types whose entity class is missing or not living cannot be disguised as, so
                    // the player gets a message instead.
                    if (entityClass != null && LivingEntity.class.isAssignableFrom(entityClass)) {
                        LivingEntity nearestEntity = getNearestEntity(toCheck, entityClass.asSubclass(LivingEntity.class));
                        if (nearestEntity == null) {
                            player.sendMessage(mobMessage(player, "mob.no_specific_mob", entry.getKey()));
                            return;
                        }
                        disguise(player, nearestEntity);
                        return;
                    }
                    // Not a living-entity class: nothing to disguise as; say so
                    // rather than fall through silently with no feedback.
                    player.sendMessage(Lang.get(player, "mob.cannot_disguise"));
                    return;
                }
            }

        // Empty-hand: shift+left-click to disguise as the crosshair target, only while undisguised.
        } else if (player.isSneaking()
                && (event.getAction() == Action.LEFT_CLICK_AIR
                    || event.getAction() == Action.LEFT_CLICK_BLOCK)) {
            // Empty-hand disguise works only while undisguised; a disguised player's left-click is
            // passed through untouched.
            if (DisguiseAPI.getDisguise(player) != null) return;
            RayTraceResult result = player.getWorld().rayTrace(
                    player.getEyeLocation(), player.getEyeLocation().getDirection(), 60,
                    FluidCollisionMode.NEVER, true, 0.0, this::isTransformableTarget);
            Entity target = result != null ? result.getHitEntity() : null;
            if (target != null) {
                event.setCancelled(true);
                // The cast holds because isTransformableTarget only accepts Mob.
                disguise(player, (LivingEntity) target);
            }
        }
    }

    /** Message for a mob type, translated in the player's locale. */
    private static String mobMessage(Player player, String key, EntityType type) {
        return Lang.getMob(player, key, type);
    }

    /** A living mob that is neither a backing merchant nor an illusioner clone. */
    private boolean isTransformableTarget(Entity entity) {
        // A mob counts only if alive with positive health and is not a backing merchant or
        // illusioner clone.
        return entity instanceof Mob mob
                && !mob.isDead() && mob.isValid() && mob.getHealth() > 0.0
                && !backingMerchant.containsValue(mob)
                && !illusionerClones.contains(mob.getUniqueId());
    }

    /** Whether this entity is one of the backing merchants. */
    public boolean isBackingMerchant(Entity entity) {
        return backingMerchant.containsValue(entity);
    }

    // helpers for bossbar refreshers
    /**
     * Dry-timer text for an aquatic disguise with a dry limit while out of water
     * under vanilla fidelity, or null otherwise.
     */
    public String dryBarText(Player player) {
        Disguise d = DisguiseAPI.getDisguise(player);
        if (d == null || !isAquaticDisguise(d.getType())) return null;
        // Aquatic types with no dry limit never show a bar.
        if (dryLimitSeconds(d.getType()) == null) return null;
        if (player.isInWater()) return null;
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) return null;
        Integer secs = aquaticDryTimer.get(player.getUniqueId());
        if (secs == null) return null;
        // At 0 seconds the text switches from a countdown to the drying message.
        return secs > 0 ? Lang.get(player, "mob.dry_timer", secs) : Lang.get(player, "mob.drying");
    }

    /**
     * Bee timer text when disguised as a bee that has stung under vanilla
     * fidelity, or null otherwise. Shows the seconds left at 1 damage per second.
     */
    public String beeBarText(Player player) {
        Disguise d = DisguiseAPI.getDisguise(player);
        if (d == null || d.getType() != DisguiseType.BEE) return null;
        if (!beesStung.contains(player.getUniqueId())) return null;
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) return null;
        // Health is rounded up so 0.5 left still shows 1 second; e.g. 7.2 health gives 8.
        int secondsLeft = Math.max(0, (int) Math.ceil(player.getHealth()));
        return Lang.get(player, "mob.bee_timer", secondsLeft);
    }

    // right-click abilities
    private boolean handleAbilityItem(PlayerInteractEvent event, Player player, ItemStack item) {
        if (ItemUtils.isSimilar(item, Items.getCreeperExploder())) return handleCreeperExplode(event, player);
        if (ItemUtils.isSimilar(item, Items.getGhastItem())) return handleGhastBall(event, player);
        if (ItemUtils.isSimilar(item, Items.getBlazeItem())) return handleBlazeBall(event, player);
        if (ItemUtils.isSimilar(item, Items.getDragonItem())) return handleDragonBall(event, player);
        if (ItemUtils.isSimilar(item, Items.getWitchItem())) return handleWitchPotion(event, player);
        if (ItemUtils.isSimilar(item, Items.getEndermanItem())) return handleEndermanTeleport(event, player);
        // Dolphin leap runs a 40-tick cooldown on the spawn egg; the frog leap passes no material
        // and 0 ticks, so it has no cooldown.
        if (ItemUtils.isSimilar(item, Items.getDolphinItem())) return handleLeap(event, player, 2.3, Material.DOLPHIN_SPAWN_EGG, 40);
        if (ItemUtils.isSimilar(item, Items.getBreezeItem())) return handleBreezeWind(event, player);
        if (ItemUtils.isSimilar(item, Items.getGuardianItem())) return handleGuardianLaser(event, player, 6.0);
        // Elder guardian uses the same laser with 8 damage instead of 6.
        if (ItemUtils.isSimilar(item, Items.getElderGuardianItem())) return handleGuardianLaser(event, player, 8.0);
        if (ItemUtils.isSimilar(item, Items.getWitherItem())) return handleWitherSkull(event, player);
        if (ItemUtils.isSimilar(item, Items.getEvokerFangsItem())) return handleEvokerFangs(event, player);
        if (ItemUtils.isSimilar(item, Items.getEvokerVexItem())) return handleEvokerVex(event, player);
        if (ItemUtils.isSimilar(item, Items.getIllusionerBlindnessItem())) return handleIllusionerBlindness(event, player);
        if (ItemUtils.isSimilar(item, Items.getIllusionerItem())) return handleIllusionerMirror(event, player);
        if (ItemUtils.isSimilar(item, Items.getWardenItem())) return handleWardenSonic(event, player);
        if (ItemUtils.isSimilar(item, Items.getFrogItem())) return handleLeap(event, player, 2.8, null, 0);
        if (ItemUtils.isSimilar(item, Items.getGoatItem())) return handleGoatRam(event, player);
        if (ItemUtils.isSimilar(item, Items.getAxolotlItem())) return handleAxolotlDash(event, player);
        if (ItemUtils.isSimilar(item, Items.getCreakingItem())) return handleCreakingPhase(event, player);
        return false;
    }

    /** True while the player still has >=1 tick of cooldown on this item.
     *  Always false when fidelity is off — the cooldown layer drops out. */
    private boolean abilityCoolingDown(Player player, Material material) {
        // Fidelity off means no cooldown is ever read, even if one was set while fidelity was on.
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) return false;
        return player.getCooldown(material) > 0;
    }

    /** Apply a cooldown to the player+item pair, if fidelity is on. */
    private void startAbilityCooldown(Player player, Material material, int ticks) {
        if (Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) {
            player.setCooldown(material, ticks);
        }
    }

    /**
     * Whether a bee-disguised player has already spent its sting under vanilla fidelity.
     */
    private boolean beeStingSpent(Player player) {
        Disguise d = DisguiseAPI.getDisguise(player);
        if (d == null || d.getType() != DisguiseType.BEE) return false;
        if (!Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) return false;
        return beesStung.contains(player.getUniqueId());
    }

    private void handleBeeSting(Player player, LivingEntity target) {
        boolean fidelity = Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity();
        // With fidelity off the sting can be repeated freely; only under fidelity is a second
        // sting ignored.
        if (fidelity && beesStung.contains(player.getUniqueId())) return;
        target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BEE_STING, 1F, 1F);
        // Under vanilla fidelity a sting is spent once and the bee then takes
        // 1 damage per second; with fidelity off only the poison applies.
        if (fidelity && beesStung.add(player.getUniqueId())) {
            new BukkitRunnable() {
                public void run() {
                    // cancel checks fidelity too so a mid-stung fidelity flip doesn't
                    // keep ticking damage on the player
                    if (!isSylazo(player) || DisguiseAPI.getDisguise(player) == null
                            || DisguiseAPI.getDisguise(player).getType() != DisguiseType.BEE
                            || !beesStung.contains(player.getUniqueId())
                            || !Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()) {
                        beesStung.remove(player.getUniqueId());
                        cancel();
                        return;
                    }
                    // One damage every 20 ticks, i.e. 1 per second, which is what beeBarText
                    // counts down from.
                    player.damage(1);
                }
            }.runTaskTimer(Sylazo.getInstance(), 20L, 20L);
        }
    }

    // creaking
    private boolean handleCreakingPhase(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        // The cooldown is checked before it is started, so a click during cooldown is consumed
        // (true) without any effect.
        if (abilityCoolingDown(player, Material.PALE_OAK_LOG)) return true;
        startAbilityCooldown(player, Material.PALE_OAK_LOG, 160);

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_CREAKING_DEACTIVATE, 1F, 1F);
        // Resistance V over 60 ticks blocks all normal damage; paired with Slowness VIII the
        // player is frozen in place for 3 seconds, matching the reactivation sound below.
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 4, true, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 7, true, false, false));
        Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
            // The delayed sound is skipped if the player logged out during the 3 seconds.
            if (!player.isOnline()) return;
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_CREAKING_ACTIVATE, 1F, 1F);
        }, 60L);
        return true;
    }

    // creeper: 1.5s slowness V, ignite, 3-power explosion
    private boolean handleCreeperExplode(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        // The set doubles as a re-entry lock: a second click while the fuse burns returns true
        // without re-priming, and the entry is removed only when the delayed task fires.
        if (!primedCreepers.add(player.getUniqueId())) return true;

        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 4, true, false, false));
        Disguise d = DisguiseAPI.getDisguise(player);
        if (d != null) ((CreeperWatcher) d.getWatcher()).setIgnited(true);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_CREEPER_PRIMED, 1F, 1F);

        Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
            // Removal comes before the online check so a player who logs out mid-fuse is not left
            // locked out of the ability.
            primedCreepers.remove(player.getUniqueId());
            if (!player.isOnline()) return;
            // The disguise is dropped before the explosion, so the blast happens at the player's
            // own location after the creeper form is gone.
            undisguise(player, false, false, true);
            player.getWorld().createExplosion(player.getLocation(), 3F);
        }, 30L);
        return true;
    }

    // ghast ball
    private boolean handleGhastBall(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        if (abilityCoolingDown(player, Material.FIRE_CHARGE)) return true;
        startAbilityCooldown(player, Material.FIRE_CHARGE, 60);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GHAST_WARN, 3F, 1F);
        trackAbilityProjectile(player.launchProjectile(Fireball.class));
        Disguise d = DisguiseAPI.getDisguise(player);
        if (d != null && d.getType() == DisguiseType.GHAST) {
            ((GhastWatcher) d.getWatcher()).setAggressive(true);
            // Aggression is reset after 10 ticks only if the player is still a ghast, so switching
            // disguise in the meantime is left alone.
            Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
                Disguise dd = DisguiseAPI.getDisguise(player);
                if (dd != null && dd.getType() == DisguiseType.GHAST)
                    ((GhastWatcher) dd.getWatcher()).setAggressive(false);
            }, 10L);
        }
        return true;
    }

    // blaze ball
    private boolean handleBlazeBall(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        if (abilityCoolingDown(player, Material.BLAZE_ROD)) return true;
        startAbilityCooldown(player, Material.BLAZE_ROD, 100);
        // Three small fireballs, 7 ticks apart.
        new BukkitRunnable() {
            // Runs at ticks 0, 7 and 14; the fourth run sees counter 0 and cancels, so exactly
            // three fireballs are fired.
            int counter = 3;
            public void run() {
                if (!player.isOnline()) { cancel(); return; }
                if (counter == 0) { cancel(); return; }
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 3F, 1F);
                trackAbilityProjectile(player.launchProjectile(SmallFireball.class));
                counter--;
            }
        }.runTaskTimer(Sylazo.getInstance(), 0L, 7L);
        return true;
    }

    // dragon breath
    private boolean handleDragonBall(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        if (abilityCoolingDown(player, Material.DRAGON_BREATH)) return true;
        startAbilityCooldown(player, Material.DRAGON_BREATH, 100);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_SHOOT, 3F, 1F);
        trackAbilityProjectile(player.launchProjectile(DragonFireball.class));
        return true;
    }

    // witch potion
    private boolean handleWitchPotion(PlayerInteractEvent event, Player player) {
        event.setCancelled(true);
        if (abilityCoolingDown(player, Material.SPLASH_POTION)) return true;
        startAbilityCooldown(player, Material.SPLASH_POTION, 60);

        ItemStack itemStack = new ItemStack(Material.SPLASH_POTION);
        PotionMeta itemMeta = (PotionMeta) itemStack.getItemMeta();
        // Each of the four effects has equal odds; durations are in ticks, e.g. 1780 ticks is 89
        // seconds of slowness and 880 ticks is 44 seconds of poison.
        int effect = random.nextInt(4);
        if (effect == 0) itemMeta.addCustomEffect(new PotionEffect(PotionEffectType.SLOWNESS, 1780, 0), true);
        else if (effect == 1) itemMeta.addCustomEffect(new PotionEffect(PotionEffectType.POISON, 880, 0), true);
        else if (effect == 2) itemMeta.addCustomEffect(new PotionEffect(PotionEffectType.WEAKNESS, 1780, 0), true);
        else itemMeta.addCustomEffect(new PotionEffect(PotionEffectType.INSTANT_DAMAGE, 20, 0), true);
        itemStack.setItemMeta(itemMeta);

        // The item is set after launch, so the thrown potion carries the custom effect rather than
        // a plain splash potion.
        ThrownPotion potion = (ThrownPotion) player.launchProjectile(ThrownPotion.class);
        potion.setItem(itemStack);
        return true;
    }
}
