package sylazo;
import sylazo.supermobs.SuperMobs;
import sylazo.worldcontroller.Items;
import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

	// Every player currently granted Sylazo
	public Set<UUID> dominuses;
	// Game mode each player had before becoming a sylazo
	private final Map<UUID, GameMode> preSylazoGameModes = new HashMap<>();

	// Players whitelisted as a normal Sylazo, uuid -> player name.
	private final Map<UUID, String> sylazoWhitelist = new LinkedHashMap<>();
	// Super Sylazo whitelist, uuid -> player name.
	private final Map<UUID, String> superSylazoWhitelist = new LinkedHashMap<>();

	// Inventories saved while a player is a sylazo, restored on removal
	private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();

	private final Map<UUID, Set<String>> infoSeen = new HashMap<>();
	private Random random;
	private Map<UUID, Entity> heldEntities;
	private SuperMobs superMobs;
	private BukkitTask timeTask;
	private final Set<UUID> snowBigActive = new HashSet<>();
	private final Set<UUID> drainSmallActive = new HashSet<>();
	// Players who just dropped a plugin item; their left-click interactions are
	// cancelled so the drop does not use the dropped item.
	private final Set<UUID> recentPluginDrop = new HashSet<>();
	// Players with an inventory screen open; their left-click interactions are
	// cancelled so Sylazo powers cannot fire through inventories.
	private final Set<UUID> inventoryScreenOpen = new HashSet<>();
	/**
	 * Players whose entity interaction with the entity holder was handled this
	 * tick. Cleared on the next tick, so the paired interact event of the same
	 * click is ignored.
	 */
	private final Set<UUID> entityInteractHandled = new HashSet<>();

	// Best-effort client resync: mount the passenger on a disposable invisible
	// marker armor stand and dismount them two ticks later, forcing the client to
	// refresh its riding state. It schedules its own cleanup.
	public void resyncRideState(Player passenger) {
		if (!passenger.isOnline()) return;
		if (passenger.getVehicle() != null) passenger.leaveVehicle();
		// The stand is non-persistent, so it is not saved with the chunk if cleanup never runs.
		// The scheduled task below removes it after two ticks.
		org.bukkit.entity.ArmorStand anchor = passenger.getWorld().spawn(passenger.getLocation(), org.bukkit.entity.ArmorStand.class, stand -> {
			stand.setInvisible(true);
			stand.setMarker(true);
			stand.setGravity(false);
			stand.setInvulnerable(true);
			stand.setSilent(true);
			stand.setPersistent(false);
		});
		anchor.addPassenger(passenger);
		Bukkit.getScheduler().runTaskLater(this, () -> {
			anchor.removePassenger(passenger);
			anchor.remove();
		}, 2L);
	}

	// Should this sylazo be auto-removed because they have no grade?
	// Controlled by the remove_unlisted_sylazo_on_disconnect setting (on by default).
	private boolean shouldExpireUnlisted(Player player) {
		return isSylazo(player)
				&& !hasGrade(player)
				&& getConfig().getBoolean("remove_unlisted_sylazo_on_disconnect", true);
	}

	private void expireUnlistedSylazo(Player player) {
		UUID uuid = player.getUniqueId();
		superMobs.undisguise(player, false, true, false);
		superMobs.setMobMode(player, false);
		removeSylazo(player);
		GameMode restoredGM = preSylazoGameModes.remove(uuid);
		ItemStack[] savedInv = savedInventories.remove(uuid);
		if (savedInv != null) player.getInventory().setContents(savedInv);
		// Falls back to survival when no earlier game mode was recorded.
		player.setGameMode(restoredGM != null ? restoredGM : GameMode.SURVIVAL);
		player.playerListName(null);
		refreshCommandAccess(player);
		applyNightVision(player);
		applyCollisionRule(player);
		superMobs.invisStatus(player, false);
		refreshGlow();
		queueNotification(uuid, "cmd.remove.expired_on_disconnect");
		saveSylazo();
	}

	/**
	 * Sets up a joining player: expires an unlisted sylazo, restores sylazo
	 * state and hotbar for a sylazo, or restores the saved game mode and
	 * inventory of a former sylazo, then refreshes visibility.
	 */
	@EventHandler(ignoreCancelled = true)
    public void onPlayerJoinEvent(PlayerJoinEvent event) {

        Player joined = event.getPlayer();

        // Expiry runs before anything else on join, so the sylazo branch below sees the player's
        // post-expiry state.
        if (shouldExpireUnlisted(joined)) expireUnlistedSylazo(joined);
        applyCollisionRule(joined);
        if (applyConfigControl(joined.getUniqueId(), joined.getName(), true)) saveSylazo();
        deliverPendingNotifications(joined);
        // After a short delay, show the most significant intro not yet seen:
        // super before whitelist, then the main intro.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!joined.isOnline()) return;
            Set<String> seen = infoSeen.computeIfAbsent(joined.getUniqueId(), k -> new HashSet<>());
            // At most one of super or whitelist is shown, with super taking priority. The main
            // intro can be shown in addition to either.
            if (superSylazoWhitelist.containsKey(joined.getUniqueId()) && !seen.contains("super")) maybeShowInfo(joined, "super");
            else if (sylazoWhitelist.containsKey(joined.getUniqueId()) && !seen.contains("whitelist")) maybeShowInfo(joined, "whitelist");
            if (isSylazo(joined) && !seen.contains("main")) maybeShowInfo(joined, "main");
        }, 40L);

        if(isSylazo(joined)) {

            event.joinMessage(null);
            SylazoConfig joinedMsgCfg = getPlayerConfig(joined.getUniqueId());
            Component realJoin = Component.translatable("multiplayer.player.joined", joined.displayName()).color(NamedTextColor.YELLOW);
            for (Player observer : Bukkit.getOnlinePlayers()) {
                if (observer.equals(joined)) continue;
                boolean recipIsSylazo = isSylazo(observer);
                // Each observer gets the real join message unless the joiner hides presence from
                // that observer's class. The vanilla broadcast was cleared above, so hidden joins
                // produce no message at all.
                boolean fakeMsg = recipIsSylazo ? joinedMsgCfg.isSylazoHidePresence() : joinedMsgCfg.isPlayersHidePresence();
                if (!fakeMsg) observer.sendMessage(realJoin);
            }
            joined.removePotionEffect(PotionEffectType.INVISIBILITY);
            joined.setGameMode(GameMode.CREATIVE);
            updateTabPrefix(joined);
            refreshCommandAccess(joined);
            applyNightVision(joined);

            // Scan inventory for plugin items
            boolean hasPluginItem = false;
            boolean hasOrphanUndisguiser = false;
            for (ItemStack invItem : joined.getInventory().getContents()) {
                if (ItemUtils.isPluginItem(invItem)) {
                    hasPluginItem = true;
                    // An undisguiser alone counts as leftover. It forces the hotbar to be given
                    // even though a plugin item is present.
                    if ("undisguiser".equals(ItemUtils.getItemId(invItem))) {
                        hasOrphanUndisguiser = true;
                        break;
                    }
                }
            }

            // Give the hotbar if the player carries no plugin item or a leftover undisguiser
            if (!hasPluginItem || hasOrphanUndisguiser) {
                if (superMobs.isMobMode(joined)) {
                    superMobs.giveHotbar(joined);
                } else {
                    giveHotbar(joined);
                }
            }

            showModeBar(joined);

            // Apply the joined sylazo's visibility to every online player, and
            // every other online sylazo's visibility to the joined player.
            Bukkit.getScheduler().runTask(this, () -> {
                applyEntityVisibility(joined, Bukkit.getOnlinePlayers());
                applyTabVisibility(joined, Bukkit.getOnlinePlayers());
                for (UUID uuid : dominuses) {
                    if (uuid.equals(joined.getUniqueId())) continue;
                    Player ctrl = Bukkit.getPlayer(uuid);
                    if (ctrl == null) continue;
                    applyEntityVisibility(ctrl, java.util.Collections.singleton(joined));
                    applyTabVisibility(ctrl, java.util.Collections.singleton(joined));
                }
            });

        } else {
            // Non-sylazo arrival - restore any saved game mode and inventory.
            GameMode restoredGM = preSylazoGameModes.remove(joined.getUniqueId());
            ItemStack[] savedInv = savedInventories.remove(joined.getUniqueId());
            if (savedInv != null) joined.getInventory().setContents(savedInv);
            if (restoredGM != null) joined.setGameMode(restoredGM);
            // Saved only when something was actually restored, so the persisted maps stay in step.
            if (savedInv != null || restoredGM != null) saveSylazo();

            // Strip any plugin items left in their inventory.
            ItemStack[] contents = joined.getInventory().getContents();
            boolean changed = false;
            for (int i = 0; i < contents.length; i++) {
                if (ItemUtils.isPluginItem(contents[i])) {
                    // A non-sylazo may never keep plugin items. The stripped array is written
                    // back only if something changed.
                    contents[i] = null;
                    changed = true;
                }
            }
            if (changed) joined.getInventory().setContents(contents);

            updateTabPrefix(joined);
            refreshCommandAccess(joined);

            // Push the new player through the per-(controller, observer) visibility
            // model in case any currently-online sylazo should have this player hidden.
            Bukkit.getScheduler().runTask(this, () -> {
                for (UUID uuid : dominuses) {
                    Player ctrl = Bukkit.getPlayer(uuid);
                    if (ctrl == null) continue;
                    applyEntityVisibility(ctrl, java.util.Collections.singleton(joined));
                    applyTabVisibility(ctrl, java.util.Collections.singleton(joined));
                }
            });

        }

    }

	@EventHandler
	public void onPlayerInteractEntityEvent(PlayerInteractEntityEvent event) {

		// Only the main-hand event is handled, so a single click is never processed twice.
		if (event.getHand() != EquipmentSlot.HAND) return;
		Player player = event.getPlayer();
		if (!isSylazo(player)) return;

		// The held slot is read directly rather than from the event, because entity events carry
		// no item.
		ItemStack mainHand = player.getInventory().getItem(player.getInventory().getHeldItemSlot());

		// Plugin items never perform vanilla entity interactions.
		if (ItemUtils.isPluginItem(mainHand)) event.setCancelled(true);

		// A right click on an entity can raise both a PlayerInteractAtEntityEvent and a plain
		// PlayerInteractEntityEvent. The At variant always reaches the holder logic, while the
		// plain variant is dropped once the same tick has already been handled.
		boolean isAt = event instanceof PlayerInteractAtEntityEvent;
		boolean holderItem = ItemUtils.isSimilar(mainHand, Items.getEntityHolder());

		if (!isAt) {
			// Non-holder plugin items get a synthetic RIGHT_CLICK_AIR event, so right-clicking an
			// entity behaves like right-clicking air. The item is passed as the event item, which
			// lets onPlayerInteractEvent match it.
			if (ItemUtils.isPluginItem(mainHand) && !holderItem) {
				// Other plugin items: fire their right-click-air action instead.
				PlayerInteractEvent synthetic = new PlayerInteractEvent(
						player, Action.RIGHT_CLICK_AIR, mainHand, null, BlockFace.SELF, EquipmentSlot.HAND);
				Bukkit.getPluginManager().callEvent(synthetic);
				return;
			}
			// Ignore the paired event of an interaction already handled this tick.
			if (entityInteractHandled.contains(player.getUniqueId())) return;
		}

		if (holderItem) {
			// Arm cross-event suppression, cleared on the next tick.
			UUID uuid = player.getUniqueId();
			entityInteractHandled.add(uuid);
			// Removed one tick later, so only events of the same click are suppressed. The next
			// click on a later tick is handled normally.
			Bukkit.getScheduler().runTask(this, () -> entityInteractHandled.remove(uuid));

			if (heldEntities.containsKey(player.getUniqueId())) {
				// Holding something - release it
				dropHeldEntity(heldEntities.remove(player.getUniqueId()));
			} else {
				Entity target = event.getRightClicked();
				// Non-holding: grab only non-sylazo targets.
				if (!(target instanceof Player tp) || !isSylazo(tp)) grabEntity(player, target);
			}
		}

	}

	/**
	 * Throws the held entity in the player's look direction.
	 * Returns false if nothing was held.
	 **/
	private boolean throwHeldEntity(Player player) {
		Entity held = heldEntities.remove(player.getUniqueId());
		if (held == null) return false;
		// A negative fall distance keeps the thrown entity from taking fall damage on the first
		// part of the drop.
		held.setFallDistance(-10f);
		// For example, facing level gives a horizontal speed of 3 blocks per tick plus a 0.3
		// upward lift.
		held.setVelocity(player.getEyeLocation().getDirection().normalize().multiply(3.0).add(new Vector(0, 0.3, 0)));
		return true;
	}

	/**
	 * Starts holding the entity, unless it is a backing merchant or is already held.
	 */
	private void grabEntity(Player player, Entity entity) {
		if (superMobs.isBackingMerchant(entity)) return;

		// Someone is already holding this entity.
		if (heldEntities.containsValue(entity)) return;

		// Dismount the entity before holding it.
		if (entity.isInsideVehicle()) {
			entity.leaveVehicle();
		}
		heldEntities.put(player.getUniqueId(), entity);
	}

	/**
	 * Perform special interactions based on the item that the sylazo is holding.
	 **/
	@EventHandler
	public void onPlayerInteractEvent(PlayerInteractEvent event) {

		Player player = event.getPlayer();
		if (!isSylazo(player)) return;

		// While the paired left-click event is armed by a recent drop, cancel it
		// so the drop itself does not "use" the dropped item.
		if (recentPluginDrop.contains(player.getUniqueId())) {
			Action act = event.getAction();
			if (act == Action.LEFT_CLICK_AIR || act == Action.LEFT_CLICK_BLOCK) {
				event.setCancelled(true);
				return;
			}
		}

		// Left clicks while an inventory screen is open do nothing.
		if (inventoryScreenOpen.contains(player.getUniqueId())) {
			Action act = event.getAction();
			if (act == Action.LEFT_CLICK_AIR || act == Action.LEFT_CLICK_BLOCK) {
				event.setCancelled(true);
				return;
			}
		}

		// Only handle the main hand.
		if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) return;

		// Spawner: spawns a mob of its type nearby, unless the player is using a
		// spawn egg, in which case vanilla handles it.
		if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null && event.getClickedBlock().getType() == Material.SPAWNER) {
			if (event.getItem() == null || !event.getItem().getType().name().endsWith("_SPAWN_EGG")) {
				CreatureSpawner spawner = (CreatureSpawner) event.getClickedBlock().getState();
				EntityType spawnedType = spawner.getSpawnedType();
				// A spawner with no type returns before cancelling, so vanilla handling of the
				// click proceeds.
				if (spawnedType == null) return;
				event.setCancelled(true);

				// Random search place to spawn a mob - up to 250 tries for open air above solid ground
				for (int i = 0; i < 250; i++) {
					// Each offset is a magnitude from nextInt, with the sign picked by a coin
					// flip. This gives -4..4 on X and Z and -1..1 on Y, with zero twice as likely
					// as any other value.
					Location add = spawner.getLocation().clone().add(random.nextBoolean() ? random.nextInt(5) : -random.nextInt(5), random.nextBoolean() ? random.nextInt(2) : -random.nextInt(2), random.nextBoolean() ? random.nextInt(5) : -random.nextInt(5));
					// The spot needs a non-solid block resting on a solid one. The 0.5 offset
					// below centres the mob on that block. If all 250 tries fail, nothing spawns,
					// but the click stays cancelled.
					if (!add.getBlock().getType().isSolid() && add.clone().add(0, -1, 0).getBlock().getType().isSolid()) {
						add.getWorld().spawnEntity(add.add(0.5, 0, 0.5), spawnedType);
						break;
					}
				}
			}
			return;
		}

		ItemStack item = event.getItem();
		if (item == null || item.getType().isAir()) {
			// Falls back to the held slot when the event carries no item. This happens with some
			// left clicks and with the synthetic event sent from entity interaction.
			item = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
		}
		if (item == null || item.getType().isAir()) return;

		if (ItemUtils.isSimilar(item, Items.getTimeItem())) {

			// Perform double action - left and right click
			if (player.getWorld().getEnvironment() != World.Environment.NORMAL) return;
			if (event.getAction() == Action.PHYSICAL) return;

			// Any click while a time change is running stops it, regardless of direction.
			if (timeTask != null) {
				stopTimeChange();
				player.sendMessage(Lang.get(player, "cmd.time.stopped"));
			} else {
				boolean forward = event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR;
				player.sendMessage(Lang.get(player, "cmd.time.enabled", Lang.get(player, forward ? "cmd.time.forward" : "cmd.time.backwards")));
				moveTime(player.getWorld(), forward);
				event.setCancelled(true);
			}

		} else if(ItemUtils.isSimilar(item, Items.getSnow())) {

			event.setCancelled(true);
			Action action = event.getAction();
			World world = player.getWorld();

			// Perform double action - left and right click
			if (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR) {
				UUID uuid = player.getUniqueId();
				snowBigActive.add(uuid);
				Bukkit.getScheduler().runTaskLater(this, () -> snowBigActive.remove(uuid), 2L);

				Block target = player.getTargetBlockExact(50, FluidCollisionMode.ALWAYS);
				Location center = target != null ? target.getLocation() : player.getLocation();

				// The ranges -5..4 cover a 10x10 column area, offset by one toward negative X and
				// Z around the target.
				for (int x = -5; x < 5; x++) {
					for(int z = -5; z < 5; z++) {
						int wx = center.getBlockX() + x, wz = center.getBlockZ() + z;
						int highY = world.getHighestBlockYAt(wx, wz);
						Block top = world.getBlockAt(wx, highY, wz);
						if (!top.getType().isSolid()) continue;
						Block above = top.getRelative(BlockFace.UP);
						// Snow is placed only on air above the highest solid block. Columns whose
						// top is liquid or another non-solid block are skipped.
						if (above.getType() == Material.AIR) above.setType(Material.SNOW);
					}
				}
			} else if(action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR) {
				UUID uuid = player.getUniqueId();
				Bukkit.getScheduler().runTaskLater(this, () -> {
					// Same pairing as the drainer: a right click marks snowBigActive for two
					// ticks, and the snowfall is deferred one tick so it can see that mark and
					// give way to the big snow.
					if (snowBigActive.contains(uuid)) return;
					snowfall(player, world);
				}, 1L);
			}

		} else if (ItemUtils.isSimilar(item, Items.getEntityHolder())) {
		// Entity holder - left click throws, right click grabs or releases

			event.setCancelled(true);
			// Left click throws only when something is held; with nothing held the click falls
			// through to the right-click check, which it does not match, so an empty-handed left
			// click does nothing.
			if ((event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) && throwHeldEntity(player)) return;

			if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) {
				if (heldEntities.containsKey(player.getUniqueId())) {
					// Held something - release it (right-click releases)
					dropHeldEntity(heldEntities.remove(player.getUniqueId()));
				} else {
					Entity lookingAt = getLookingAt(player);
					if (lookingAt != null) grabEntity(player, lookingAt);
				}
			}

		} else if(ItemUtils.isSimilar(item, Items.getDrainer())) {

			// Perform dual action - left and right click
			event.setCancelled(true);
			boolean bigDrain = event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR;

			if (bigDrain) {
				UUID uuid = player.getUniqueId();
				Bukkit.getScheduler().runTaskLater(this, () -> {
					// A right click sets drainSmallActive for two ticks, and this check runs one
					// tick after the left click. A left click paired with a right click on the
					// same press is skipped, so only the small drain of 5 runs.
					if (drainSmallActive.contains(uuid)) return; // small-drain path handled the click; skip
					drain(player, 20);
				}, 1L);
			} else {
				drainSmallActive.add(player.getUniqueId());
				Bukkit.getScheduler().runTaskLater(this, () -> drainSmallActive.remove(player.getUniqueId()), 2L);
				drain(player, 5);
			}

		} else if(ItemUtils.isSimilar(item, Items.getBlockGravity())) {

			event.setCancelled(true);
			Block targetBlock = player.getTargetBlockExact(50, FluidCollisionMode.ALWAYS);
			if(targetBlock == null) return;

			// The circle is centred 14 blocks below the target, with the two numeric arguments
			// passed as-is to generateCircle. Sorting by ascending Y converts lower blocks first,
			// so a block is tested for unsupported-ness after anything beneath it has already
			// become a falling block.
			for(Location location : generateCircle(targetBlock.getLocation().clone().add(0, -14, 0), 7, 29, false, false).stream().sorted(Comparator.comparingInt(Location::getBlockY)).toList()) {
				Block block = location.getBlock();
				// Only solid, non-bedrock blocks with nothing solid directly below are converted.
				// Supported blocks and bedrock stay in place.
				if (!block.getType().isSolid() || block.getType() == Material.BEDROCK || block.getRelative(BlockFace.DOWN).getType().isSolid()) continue;

				Location newLocation = block.getLocation().clone().add(0.5, 0, 0.5);
				BlockData blockData = block.getBlockData();
				block.setType(Material.AIR);
				block.getWorld().spawnFallingBlock(newLocation, blockData);
			}

		} else if(ItemUtils.isSimilar(item, Items.getLightningRod())) {

			event.setCancelled(true);
			if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) {
				Block targetBlock = player.getTargetBlockExact(50, FluidCollisionMode.ALWAYS);
				if(targetBlock != null) player.getWorld().strikeLightning(targetBlock.getRelative(BlockFace.UP).getLocation());
			} else if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) {
				player.getWorld().setStorm(!player.getWorld().hasStorm());
				player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(Lang.get(player, player.getWorld().hasStorm() ? "cmd.rain.activated" : "cmd.rain.deactivated")));
			}

		} else if(ItemUtils.isSimilar(item, Items.getTsunamiWater())) {
			event.setCancelled(true);
			createTsunami(player, Material.WATER, event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR);
		} else if(ItemUtils.isSimilar(item, Items.getTsunamiLava())) {
			event.setCancelled(true);
			createTsunami(player, Material.LAVA, event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR);
		} else if (ItemUtils.isSimilar(item, Items.getWorldSwitcher())) {
			event.setCancelled(true);
			if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) {
				switchMode(player, false);
			}
		} else if (ItemUtils.isSimilar(item, Items.getMobSwitcher())) {
			event.setCancelled(true);
			if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) {
				switchMode(player, true);
			}
		}

	}

	/** Keep sylazo advancements out of chat and revoke every awarded criterion,
	     so the advancement is not kept. */
	@EventHandler
	public void onPlayerAdvancementDoneEvent(PlayerAdvancementDoneEvent event) {
		if (!isSylazo(event.getPlayer())) return;
		event.message(null);
		org.bukkit.advancement.AdvancementProgress progress = event.getPlayer().getAdvancementProgress(event.getAdvancement());
		// The awarded criteria are copied first, because revoking them while iterating the live
		// collection would change it underneath the loop.
		for (String criterion : new java.util.HashSet<>(progress.getAwardedCriteria())) {
			progress.revokeCriteria(criterion);
		}
	 }

	/**
	 * Outside of /sylazo, refuses any command naming an online sylazo whose
	 * presence is hidden from the sender, answering as if the player were not found.
	 */
	@EventHandler(ignoreCancelled = true)
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
		Player sender = event.getPlayer();
		// Splitting on runs of spaces keeps empty tokens from appearing between doubled spaces. A
		// command with no arguments has nothing to check.
		String[] tokens = event.getMessage().split(" +");
		if (tokens.length < 2) return;

		String root = tokens[0].toLowerCase();

		// Both /sylazo and namespaced forms like plugin:sylazo are exempt, so commands of this
		// plugin may still name hidden dominuses.
		if (!root.equals("/sylazo") && !root.endsWith(":sylazo")) {
			boolean senderIsSylazo = isSylazo(sender);
			for (UUID uuid : dominuses) {
				Player ctrl = Bukkit.getPlayer(uuid);
				if (ctrl == null || ctrl.equals(sender)) continue;
				SylazoConfig cfg = getPlayerConfig(uuid);
				// Which hide setting applies depends on whether the sender is a sylazo. Names are
				// compared case-insensitively against every argument.
				boolean hidden = senderIsSylazo ? cfg.isSylazoHidePresence() : cfg.isPlayersHidePresence();
				if (!hidden) continue;
				for (int i = 1; i < tokens.length; i++) {
					if (tokens[i].equalsIgnoreCase(ctrl.getName())) {
						event.setCancelled(true);
						sender.sendMessage(Component.translatable("argument.entity.notfound.player").color(NamedTextColor.RED));
						return;
					}
				}
			}
			return;
		}
	}
}
