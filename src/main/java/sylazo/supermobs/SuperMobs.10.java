package sylazo.supermobs;

import sylazo.Sylazo;
import sylazo.worldcontroller.util.ItemUtils;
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
import me.libraryaddict.disguise.disguisetypes.FlagWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.AbstractHorseWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.HorseWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.PigWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.SnowmanWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.StriderWatcher;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class SuperMobs implements Listener {
	private final Random random = new Random();
	private final Set<UUID> illusionerClones = new HashSet<>();
	private final Map<UUID, AbstractVillager> backingMerchant = new HashMap<>();
	private final Map<UUID, Set<UUID>> mountRiders = new HashMap<>();
	private final Map<UUID, Integer> mountTemper = new HashMap<>();
	private final Map<UUID, Integer> mountMaxTemper = new HashMap<>();

	private LivingEntity getNearestEntity(Player player, Class<? extends LivingEntity> entity) {
		return getNearestEntity(player, entity, null, false);
	}

	// Skips backing merchants, illusioner clones and dead or invalid entities.
	private LivingEntity getNearestEntity(Player player, Class<? extends LivingEntity> entity, LivingEntity ignore,
			boolean ignorePlayers) {
		LivingEntity nearest = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity livingEntity : player.getWorld().getEntitiesByClass(entity)) {
			if (backingMerchant.containsValue(livingEntity) || illusionerClones.contains(livingEntity.getUniqueId())
					|| livingEntity.isDead() || !livingEntity.isValid() || !(livingEntity.getHealth() > 0.0)
					|| livingEntity.equals(ignore) || ignorePlayers && livingEntity instanceof Player)
				continue;
			double distance = livingEntity.getLocation().distanceSquared(player.getLocation());
			if (distance < bestDistance) {
				nearest = livingEntity;
				bestDistance = distance;
			}
		}
		return nearest;
	}

		private void tameMountDisguise(Player player, Disguise disguise, Player rider) {
			FlagWatcher watcher = disguise.getWatcher();
			if (watcher instanceof AbstractHorseWatcher hw) {
				hw.setTamed(true);
				hw.setOwner(rider.getUniqueId());
			}
			// Taming leaves temper at its maximum; 100 is used when no maximum was recorded for
			// this player.
			mountTemper.put(player.getUniqueId(), mountMaxTemper.getOrDefault(player.getUniqueId(), 100));
			player.getWorld().spawnParticle(Particle.HEART,
					player.getLocation().add(0, player.getHeight() * 0.6, 0), 7, 0.5, 0.5, 0.5, 0);
		}

		private void tickMountTaming(Player player, Disguise disguise) {
			if (!mountTamingApplies(player, disguise))
				return;
			List<Entity> passengers = player.getPassengers();
			// Taming is attempted on average once per 50 calls, and only while something rides;
			// with no passengers nothing changes.
			if (passengers.isEmpty() || random.nextInt(50) != 0)
				return;
			UUID id = player.getUniqueId();
			int max = mountMaxTemper.getOrDefault(id, 100);
			int temper = mountTemper.getOrDefault(id, 0);
			if (passengers.get(0) instanceof Player rider) {
				// Chance to tame is temper/max, e.g. temper 30 of max 100 tames with 30% odds. A
				// max of zero or less never tames, which also keeps nextInt from receiving a
				// non-positive bound.
				if (max > 0 && random.nextInt(max) < temper) {
					tameMountDisguise(player, disguise, rider);
					return;
				}
				// A failed attempt by a player rider makes the next one likelier by 5, capped at
				// max. Non-player riders are thrown off without raising temper.
				mountTemper.put(id, Math.min(max, temper + 5));
			}
			// Iterates a copy because removing passengers changes the list returned by
			// getPassengers.
			for (Entity passenger : new ArrayList<>(passengers))
				player.removePassenger(passenger);
			makeMountMad(player, disguise);
		}

		private boolean raiseMountTemper(Player disguised, Disguise disguise, int amount) {
			// Returns false for zero or negative amounts, for mounts already tamed, and when
			// vanilla fidelity is off, so callers can tell whether anything changed.
			if (amount <= 0 || !mountTamingApplies(disguised, disguise))
				return false;
			UUID id = disguised.getUniqueId();
			int max = mountMaxTemper.getOrDefault(id, 100);
			int temper = mountTemper.getOrDefault(id, 0);
			// Already at the cap counts as no change, so feeding with a full temper and full
			// health is rejected by the caller.
			if (temper >= max)
				return false;
			mountTemper.put(id, Math.min(max, temper + amount));
			return true;
		}

	/**
	 * Only horses, donkeys and mules gain temper from food; every other type and item yields 0,
	 * which raiseMountTemper treats as no change.
	 */
	private static int mountFoodTemper(DisguiseType type, Material material) {
		if (type != DisguiseType.HORSE && type != DisguiseType.DONKEY && type != DisguiseType.MULE)
			return 0;
		return switch (material) {
			case SUGAR, WHEAT, APPLE -> 3;
			case GOLDEN_CARROT -> 5;
			case GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE -> 10;
			default -> 0;
		};
	}


	/**
	 * Returns -1 for food the type does not eat. 0 means the food is accepted but heals nothing,
	 * as for pigs and striders, so feeding still plays its effects and uses up the item.
	 */
	private static double mountFoodHealing(DisguiseType type, Material material) {
		return switch (type) {
			case HORSE, DONKEY, MULE -> switch (material) {
				case SUGAR -> 1.0;
				case WHEAT -> 2.0;
				case APPLE -> 3.0;
				case GOLDEN_CARROT -> 4.0;
				case GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE -> 10.0;
				case HAY_BLOCK -> 20.0;
				default -> -1.0;
			};
			case LLAMA, TRADER_LLAMA -> switch (material) {
				case WHEAT -> 2.0;
				case HAY_BLOCK -> 10.0;
				default -> -1.0;
			};
			case PIG -> switch (material) {
				case CARROT, POTATO, BEETROOT -> 0.0;
				default -> -1.0;
			};
			case STRIDER -> material == Material.WARPED_FUNGUS ? 0.0 : -1.0;
			case CAMEL -> material == Material.CACTUS ? 2.0 : -1.0;
			default -> -1.0;
		};
	}

	private static Sound mountEatSound(DisguiseType type) {
		return switch (type) {
			case LLAMA, TRADER_LLAMA -> Sound.ENTITY_LLAMA_EAT;
			case CAMEL -> Sound.ENTITY_CAMEL_EAT;
			case PIG, STRIDER -> Sound.ENTITY_GENERIC_EAT;
			default -> Sound.ENTITY_HORSE_EAT;
		};
	}

	private boolean feedMountDisguise(Player clicker, Player disguised, Disguise disguise, ItemStack held) {
		DisguiseType type = disguise.getType();
		double healing = mountFoodHealing(type, held.getType());
		if (healing < 0)
			return false;
		AttributeInstance attr = disguised.getAttribute(Attribute.MAX_HEALTH);
		// Falls back to current health when there is no max-health attribute, so no healing
		// happens in that case.
		double max = attr != null ? attr.getValue() : disguised.getHealth();
		boolean healed = healing > 0 && disguised.getHealth() < max;
		if (healed)
			disguised.setHealth(Math.min(max, disguised.getHealth() + healing));
		boolean tempered = raiseMountTemper(disguised, disguise, mountFoodTemper(type, held.getType()));
		// Food that could heal but neither healed nor raised temper is refused, so a full-health
		// mount does not use up items. Zero-healing foods skip this check.
		if (healing > 0 && !healed && !tempered)
			return false;
		FlagWatcher watcher = disguise.getWatcher();
		if (watcher instanceof AbstractHorseWatcher hw) {
			hw.setEating(true);
			// Clears the eating flag after 20 ticks on whatever disguise is current then, and only
			// if it still has a horse watcher, so a disguise change in between is left untouched.
			Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
				Disguise current = DisguiseAPI.getDisguise(disguised);
				if (current != null && current.getWatcher() instanceof AbstractHorseWatcher w2)
					w2.setEating(false);
			}, 20L);
		}
		disguised.getWorld().playSound(disguised.getLocation(), mountEatSound(type), 1f, 1f);
		disguised.getWorld().spawnParticle(Particle.HEART,
				disguised.getLocation().add(0, disguised.getHeight() * 0.6, 0), 5, 0.4, 0.4, 0.4, 0);
		consumeOne(clicker, held);
		return true;
	}


		private static Sound mountBuckSound(DisguiseType type) {
			return switch (type) {
				case DONKEY -> Sound.ENTITY_DONKEY_ANGRY;
				case MULE -> Sound.ENTITY_MULE_ANGRY;
				case SKELETON_HORSE -> Sound.ENTITY_SKELETON_HORSE_HURT;
				case ZOMBIE_HORSE -> Sound.ENTITY_ZOMBIE_HORSE_HURT;
				case LLAMA, TRADER_LLAMA -> Sound.ENTITY_LLAMA_ANGRY;
				case CAMEL -> Sound.ENTITY_CAMEL_HURT;
				case PIG -> Sound.ENTITY_PIG_HURT;
				case STRIDER -> Sound.ENTITY_STRIDER_HURT;
				default -> Sound.ENTITY_HORSE_ANGRY;
			};
		}

		/**
		 * Returns true when the disguise is a mount even during cooldown, so the caller treats the
		 * input as handled. The cooldown is 40 ticks and is keyed on RABBIT_FOOT.
		 */
		private boolean handleMountBuck(Player player) {
			Disguise disguise = DisguiseAPI.getDisguise(player);
			if (disguise == null || !isMountDisguise(disguise.getType()))
				return false;
			if (abilityCoolingDown(player, Material.RABBIT_FOOT))
				return true;
			startAbilityCooldown(player, Material.RABBIT_FOOT, 40);
			rearMountBriefly(player, disguise);
			Vector thrust = player.getLocation().getDirection();
			thrust.setY(0);
			// Looking straight up or down leaves no horizontal direction after zeroing Y. Without
			// a fallback, normalize would divide by zero.
			if (thrust.lengthSquared() < 1e-6)
				thrust = new Vector(0, 0, 1);
			// Riders are thrown about 0.9 blocks/tick horizontally and 0.7 upward.
			thrust = thrust.normalize().multiply(0.9).setY(0.7);
			for (Entity passenger : new ArrayList<>(player.getPassengers())) {
				player.removePassenger(passenger);
				passenger.setVelocity(thrust);
			}
			player.getWorld().playSound(player.getLocation(), mountBuckSound(disguise.getType()), 1f, 1f);
			player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 12, 0.5, 0.1, 0.5, 0.02);
			return true;
		}

		/**
		 * Types that cannot be tamed, and watchers that are not horse watchers, count as tamed, so
		 * taming never applies to them.
		 */
		private static boolean mountTamed(Disguise disguise) {
			if (!isTameableMountDisguise(disguise.getType()))
				return true;
			return !(disguise.getWatcher() instanceof AbstractHorseWatcher hw) || hw.isTamed();
		}

		private boolean mountTamingApplies(Player player, Disguise disguise) {
			return Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity()
					&& !mountTamed(disguise);
		}

		private static Sound mountAngrySound(DisguiseType type) {
			return switch (type) {
				// Skeleton and zombie horses make no snort; callers must skip the sound on null.
				case SKELETON_HORSE, ZOMBIE_HORSE -> null;
				case DONKEY -> Sound.ENTITY_DONKEY_ANGRY;
				case LLAMA, TRADER_LLAMA -> Sound.ENTITY_LLAMA_ANGRY;
				default -> Sound.ENTITY_HORSE_ANGRY;
			};
		}

		private void makeMountMad(Player player, Disguise disguise) {
			rearMountBriefly(player, disguise);
			Sound snort = mountAngrySound(disguise.getType());
			if (snort != null)
				player.getWorld().playSound(player.getLocation(), snort, 1f, 1f);
			player.getWorld().spawnParticle(Particle.SMOKE,
					player.getLocation().add(0, player.getHeight() * 0.6, 0), 7, 0.4, 0.4, 0.4, 0);
		}

		private void rearMountBriefly(Player player, Disguise disguise) {
			FlagWatcher watcher = disguise.getWatcher();
			if (!(watcher instanceof AbstractHorseWatcher hw))
				return;
			hw.setRearing(true);
			Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
				Disguise current = DisguiseAPI.getDisguise(player);
				if (current != null && current.getWatcher() instanceof AbstractHorseWatcher w2)
					w2.setRearing(false);
			}, 20L);
		}

		private static boolean isMountDisguise(DisguiseType type) {
			return switch (type) {
				case HORSE, DONKEY, MULE, SKELETON_HORSE, ZOMBIE_HORSE, CAMEL, LLAMA, TRADER_LLAMA, PIG, STRIDER -> true;
				default -> false;
			};
		}

		private static boolean isTameableMountDisguise(DisguiseType type) {
			return switch (type) {
				case HORSE, DONKEY, MULE, SKELETON_HORSE, ZOMBIE_HORSE, LLAMA, TRADER_LLAMA -> true;
				default -> false;
			};
		}

		/**
		 * While taming applies, any tameable mount can be mounted without a saddle so the taming
		 * ride can begin. Otherwise horses, pigs and striders need a saddle.
		 */
		private boolean isMountableDisguise(Player disguised, Disguise disguise) {
			if (mountTamingApplies(disguised, disguise))
				return true;
			return switch (disguise.getType()) {
				case DONKEY, MULE, SKELETON_HORSE, ZOMBIE_HORSE, LLAMA, TRADER_LLAMA, CAMEL -> true;
				case HORSE ->
					disguise.getWatcher() instanceof HorseWatcher horseWatcher && horseWatcher.isSaddled();
				case PIG ->
					disguise.getWatcher() instanceof PigWatcher pigWatcher && pigWatcher.isSaddled();
				case STRIDER ->
					disguise.getWatcher() instanceof StriderWatcher striderWatcher && striderWatcher.isSaddled();
				default -> false;
			};
		}

		private static boolean isHorseArmor(ItemStack item) {
			return item != null && item.getType().name().endsWith("_HORSE_ARMOR");
		}

		private static DyeColor carpetColor(ItemStack item) {
			if (item == null || !item.getType().name().endsWith("_CARPET"))
				return null;
			try {
				// Strips the seven-character "_CARPET" suffix to get the dye name. Names that are
				// not dye colours give null.
				return DyeColor.valueOf(item.getType().name().substring(0, item.getType().name().length() - 7));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		private static ItemStack carpetItem(DyeColor color) {
			if (color == null)
				return null;
			Material material = Material.matchMaterial(color.name() + "_CARPET");
			return material == null ? null : new ItemStack(material);
		}

	private void consumeOne(Player clicker, ItemStack held) {
		if (clicker.getGameMode() == GameMode.CREATIVE)
			return;
		// The amount is decremented on the held stack itself. An empty hand is set to null rather
		// than leaving a zero-size stack.
		held.setAmount(held.getAmount() - 1);
		clicker.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
	}

	@EventHandler
	public void onDisguisedBodyInteract(PlayerInteractEntityEvent event) {
		// PlayerInteractAtEntityEvent is a subclass fired alongside this event, so it is skipped
		// to avoid handling one click twice.
		if (event instanceof PlayerInteractAtEntityEvent)
			return;
		// Only the main-hand event is handled; the off-hand copy of the same click is ignored.
		if (event.getHand() != EquipmentSlot.HAND)
			return;
		if (!(event.getRightClicked() instanceof Player disguised) || !isSylazo(disguised))
			return;
		Player clicker = event.getPlayer();
		if (clicker.equals(disguised))
			return;
		ItemStack held = clicker.getInventory().getItemInMainHand();
		// Plugin items held by a sylazo player are reserved for their own abilities and do not
		// trigger body interactions.
		if (isSylazo(clicker) && ItemUtils.isPluginItem(held))
			return;
		Disguise disguise = DisguiseAPI.getDisguise(disguised);
		if (disguise == null)
			return;
		if (disguise.getType() == DisguiseType.SNOWMAN
				&& held.getType() == Material.SHEARS
				&& disguise.getWatcher() instanceof SnowmanWatcher snowmanWatcher
				&& !snowmanWatcher.isDerp()) {
			event.setCancelled(true);
			snowmanWatcher.setDerp(true);
			disguised.getWorld().dropItemNaturally(disguised.getLocation(), new ItemStack(Material.CARVED_PUMPKIN));
			disguised.getWorld().playSound(disguised.getLocation(), Sound.ENTITY_SNOW_GOLEM_SHEAR, 1f, 1f);
			if (clicker.getGameMode() != GameMode.CREATIVE)
				clicker.damageItemStack(EquipmentSlot.HAND, 1);
			return;
		}
		if (disguise.getType() == DisguiseType.ARMADILLO
				&& held.getType() == Material.BRUSH) {
			event.setCancelled(true);
			disguised.getWorld().dropItemNaturally(disguised.getLocation(), new ItemStack(Material.ARMADILLO_SCUTE));
			disguised.getWorld().playSound(disguised.getLocation(), Sound.ENTITY_ARMADILLO_BRUSH, 1f, 1f);
			if (clicker.getGameMode() != GameMode.CREATIVE)
				clicker.damageItemStack(EquipmentSlot.HAND, 16);
			return;
		}
			if (disguise.getType() == DisguiseType.HORSE
					&& held.getType() == Material.SADDLE
					&& disguise.getWatcher() instanceof HorseWatcher horseWatcher
					&& !horseWatcher.isSaddled()) {
				event.setCancelled(true);
				// An untamed horse under vanilla fidelity refuses the saddle; the event is still
				// cancelled and the saddle is kept.
				if (mountTamingApplies(disguised, disguise)) {
					makeMountMad(disguised, disguise);
					return;
				}
				horseWatcher.setSaddled(true);
				disguised.getWorld().playSound(disguised.getLocation(), Sound.ENTITY_HORSE_SADDLE, 1f, 1f);
				consumeOne(clicker, held);
			return;
		}
		if (disguise.getType() == DisguiseType.PIG
				&& held.getType() == Material.SADDLE
				&& disguise.getWatcher() instanceof PigWatcher pigWatcher
				&& !pigWatcher.isSaddled()) {
			event.setCancelled(true);
			pigWatcher.setSaddled(true);
			disguised.getWorld().playSound(disguised.getLocation(), Sound.ENTITY_PIG_SADDLE, 1f, 1f);
			consumeOne(clicker, held);
			return;
		}
		// Feeding is checked before riding, so an empty hand never feeds while food never mounts.
		if (feedMountDisguise(clicker, disguised, disguise, held)) {
			event.setCancelled(true);
			return;
		}
		if (held.getType().isAir()
				&& !clicker.isSneaking()
				&& isMountableDisguise(disguised, disguise)) {
			event.setCancelled(true);
			// Camels take two riders and every other mount takes one. A full mount still cancels
			// the click.
			int maxSeats = disguise.getType() == DisguiseType.CAMEL ? 2 : 1;
			if (disguised.getPassengers().size() >= maxSeats)
				return;
			disguised.addPassenger(clicker);
			// The rider is recorded per mount before visibility is refreshed, so the refresh sees
			// the new rider.
			mountRiders.computeIfAbsent(disguised.getUniqueId(), id -> new HashSet<>()).add(clicker.getUniqueId());
			applyRiderVisibility(disguised);
		}
	}

}
