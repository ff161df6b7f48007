package sylazo.supermobs;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;

import sylazo.Sylazo;
import sylazo.worldcontroller.util.ItemUtils;
import sylazo.worldcontroller.util.Lang;

import io.github.retrooper.packetevents.util.SpigotConversionUtil;
import io.papermc.paper.event.player.PlayerInventorySlotChangeEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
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
import me.libraryaddict.disguise.disguisetypes.watchers.AbstractVillagerWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.EndermanWatcher;
import me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Listener for players disguised as mobs. Every handler acts only for players that pass isSylazo
 * and, except for death messages, that have an active disguise. Per-player state is keyed by UUID.
 */
public class SuperMobs implements Listener {

    private final Map<UUID, Long> sonicBoomVictims = new HashMap<>();

    /** Tracks which disguised endermen are currently showing as angry. */
    private final Set<UUID> endermanAngry = new HashSet<>();

    /** Maps a player who is disguised as a trading entity to the backing entity used for trading. */
    private final Map<UUID, AbstractVillager> backingMerchant = new HashMap<>();

    /**
     * Equipment snapshot inherited from the entity a player disguised as:
     * indexes 0–3 armor (boots → helmet), 4 main hand, 5 offhand. Null slots are skipped.
     */
    private final Map<UUID, ItemStack[]> inheritedEquipment = new HashMap<>();

    /** The ranged weapon shown in the disguise's main hand in place of the held item. */
    private final Map<UUID, Material> disguiseRangedWeapon = new HashMap<>();

    /**
     * Right-clicking a villager or wandering trader disguised player opens the backing
     * merchant's trades. With no offers, the disguise looks angry for 2 seconds instead.
     */
    @EventHandler
    public void onVillagerTradeInteract(PlayerInteractEntityEvent event) {
        // PlayerInteractAtEntityEvent is a subtype of this event and fires for the same click.
        // Returning on it keeps the trade window from opening twice.
        if (event instanceof PlayerInteractAtEntityEvent) return;
        // Only the main-hand interaction is handled, so a single click is not processed once per
        // hand.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Player disguised) || !isSylazo(disguised)) return;
        Player clicker = event.getPlayer();
        if (clicker.equals(disguised)) return;
        // A Sylazo clicker holding a plugin item is using that item on the target, so no trade
        // window opens.
        if (isSylazo(clicker) && ItemUtils.isPluginItem(clicker.getInventory().getItemInMainHand())) return;
        Disguise disguise = DisguiseAPI.getDisguise(disguised);
        if (disguise == null) return;
        DisguiseType disguiseType = disguise.getType();
        if (disguiseType != DisguiseType.VILLAGER && disguiseType != DisguiseType.WANDERING_TRADER) return;
        AbstractVillager backing = backingMerchant.get(disguised.getUniqueId());
        // A missing or invalid backing merchant leaves the event uncancelled, so the normal
        // interaction goes ahead.
        if (backing == null || !backing.isValid()) return;
        if (backing.getRecipes().isEmpty()) {
            event.setCancelled(true);
            // Angry look for 2 seconds.
            if (disguise.getWatcher() instanceof AbstractVillagerWatcher villagerWatcher) {
                // 40 ticks is two seconds. The scheduled task below clears the anger after the
                // same 40 ticks.
                villagerWatcher.setAngry(40);
                Bukkit.getScheduler().runTaskLater(Sylazo.getInstance(), () -> {
                    // The disguise is looked up again when the task runs because it may have
                    // changed or been removed in those two seconds.
                    Disguise d = DisguiseAPI.getDisguise(disguised);
                    if (d != null && d.getWatcher() instanceof AbstractVillagerWatcher w) {
                        w.setAngry(0);
                    }
                }, 40L);
            }
            return;
        }
        // The event is cancelled so the click does not also fall through to the normal player
        // interaction.
        event.setCancelled(true);
        // Apply the clicker's reputation discounts before opening the trades.
        if (backing instanceof Villager villager) {
            applyReputationPrices(villager, clicker.getUniqueId());
            clicker.openMerchant(villager, true);
        } else {
            clicker.openMerchant(backing, true);
        }
    }

    private void applyReputationPrices(Villager villager, java.util.UUID buyer) {
        Reputation rep = villager.getReputation(buyer);
        int reputation = 0;
        if (rep != null) {
            reputation += rep.getReputation(ReputationType.MINOR_POSITIVE);
            // Major positive and major negative gossip each weigh five times a minor entry.
            // Trading gossip is added once. Entries missing from a null reputation count as zero.
            reputation += rep.getReputation(ReputationType.MAJOR_POSITIVE) * 5;
            reputation += rep.getReputation(ReputationType.TRADING);
            reputation -= rep.getReputation(ReputationType.MINOR_NEGATIVE);
            reputation -= rep.getReputation(ReputationType.MAJOR_NEGATIVE) * 5;
        }
        List<MerchantRecipe> recipes = villager.getRecipes();
        for (MerchantRecipe recipe : recipes) {
            // Reputation-based special price.
            recipe.setSpecialPrice(-(int) Math.floor(reputation * recipe.getPriceMultiplier()));
        }
        // The recipes are written back through setRecipes so the special prices are stored on the
        // villager before the merchant window opens.
        villager.setRecipes(recipes);
    }

    /** Hitting a player disguised as a villager adds minor negative gossip about the attacker to the backing villager. */
    @EventHandler
    public void onDisguisedVillagerHit(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isSylazo(player)) return;
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null || disguise.getType() != DisguiseType.VILLAGER) return;
        if (!(backingMerchant.get(player.getUniqueId()) instanceof Villager villager)) return;
        Player attacker = null;
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player shooter) {
            attacker = shooter;
        }
        if (attacker == null) return;
        Reputation rep = villager.getReputation(attacker.getUniqueId());
        if (rep == null) {
            // A villager with no entry for the attacker gets a fresh Reputation. The gossip is
            // then stored for that attacker through setReputation.
            rep = new Reputation();
        }
        // Attack gossip, capped at 200.
        int current = rep.getReputation(ReputationType.MINOR_NEGATIVE);
        // Each hit adds 25 minor negative gossip, so eight hits reach the 200 cap. Further hits
        // leave it at 200.
        rep.setReputation(ReputationType.MINOR_NEGATIVE, Math.min(current + 25, 200));
        villager.setReputation(attacker.getUniqueId(), rep);
    }

    /** A player killed by a disguised Sylazo player gets a sonic boom or mob death message. */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        if (killer == null || killer.equals(victim)) return;
        if (!isSylazo(killer)) return;
        Disguise disguise = DisguiseAPI.getDisguise(killer);
        if (disguise == null) return;
        // The sonic boom entry is removed whether or not it has expired, so a stale mark never
        // carries over to a later death. Only a mark still in time gives the sonic boom message.
        Long until = sonicBoomVictims.remove(victim.getUniqueId());
        if (until != null && System.currentTimeMillis() <= until) {
            event.deathMessage(Component.translatable("death.attack.sonic_boom", victim.displayName()));
            return;
        }
        EntityType type = disguise.getType().getEntityType();
        // A disguise type with no entity type leaves the default death message in place.
        if (type == null) return;
        event.deathMessage(Component.translatable("death.attack.mob", victim.displayName(), Component.translatable(type)));
    }

    /** Attacking with the Undisguiser while disguised undisguises the player instead. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPreAttackEntity(PrePlayerAttackEntityEvent event) {
        // This handler runs at HIGH priority and does nothing if an earlier handler already
        // cancelled the attack.
        if (event.isCancelled()) return;
        Player player = event.getPlayer();
        if (!isSylazo(player)) return;
        if (DisguiseAPI.getDisguise(player) == null) return;
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (ItemUtils.isSimilar(mainHand, Items.getUndisguiser())) {
            // The attack is cancelled so the Undisguiser swing deals no damage while it
            // undisguises the player.
            event.setCancelled(true);
            undisguise(player, false, true, true);
            player.sendMessage(Lang.get(player, "mob.undisguised"));
            return;
        }
    }

    /**
     * Mirrors the player's held items onto the disguise watcher and sends them to observers.
     * Enderman disguises show the carried block instead.
     */
    private void applyDisguiseHandItem(Player player, Disguise disguise) {
        applyDisguiseHandItem(player, disguise,
                player.getInventory().getItemInMainHand(), player.getInventory().getItemInOffHand());
    }

    /**
     * The same sync, but with the hands to show passed in explicitly, e.g. taken from an
     * event before the inventory itself has changed.
     */
    private void applyDisguiseHandItem(Player player, Disguise disguise,
                                       ItemStack mainHand, ItemStack offHand) {
        // Non-living watchers have no equipment to show, so nothing is synced and no packet is
        // sent.
        if (!(disguise.getWatcher() instanceof LivingWatcher livingWatcher)) return;
        if (livingWatcher instanceof EndermanWatcher endermanWatcher) {
            Material carried = carriedEndermanBlock(player);
            endermanWatcher.setHeldBlock(carried != null
                    ? SpigotConversionUtil.fromBukkitBlockData(carried.createBlockData()) : null);
            // Enderman disguises keep the offhand empty; only the held block is shown. No
            // equipment packet is sent on this branch.
            livingWatcher.setItemInOffHand(new ItemStack(Material.AIR));
        } else {
            ItemStack heldMain = displayableHandItem(mainHand);
            Material rangedDisguised = disguiseRangedWeapon.get(player.getUniqueId());
            // A configured ranged weapon always replaces the real main-hand item on the disguise.
            // Air is shown when the hand holds nothing displayable.
            ItemStack hand = rangedDisguised != null ? new ItemStack(rangedDisguised)
                    : (heldMain != null ? heldMain : new ItemStack(Material.AIR));
            livingWatcher.setItemInMainHand(hand);
            ItemStack heldOff = displayableHandItem(offHand);
            ItemStack offDisplay = heldOff != null ? heldOff : new ItemStack(Material.AIR);
            livingWatcher.setItemInOffHand(offDisplay);
            // The packet is sent straight to observers so they see the new hands without waiting
            // for the disguise's own update.
            sendHandItemPackets(player, hand, offDisplay);
        }
    }

    /**
     * Sends an ENTITY_EQUIPMENT packet with both hands to every other player in the same
     * world who can see the player.
     */
    private void sendHandItemPackets(Player player, ItemStack mainHand, ItemStack offHand) {
        try {
            ProtocolManager pm = ProtocolLibrary.getProtocolManager();
            PacketContainer packet = pm.createPacket(PacketType.Play.Server.ENTITY_EQUIPMENT);
            // The entity id is the player's own, because the disguise is rendered on the player
            // entity.
            packet.getIntegers().write(0, player.getEntityId());
            List<Pair<EnumWrappers.ItemSlot, ItemStack>> pairs = new ArrayList<>();
            pairs.add(new Pair<>(EnumWrappers.ItemSlot.MAINHAND, mainHand));
            pairs.add(new Pair<>(EnumWrappers.ItemSlot.OFFHAND, offHand));
            packet.getSlotStackPairLists().write(0, pairs);
            for (Player observer : Bukkit.getOnlinePlayers()) {
                // The player is skipped, and so are observers who cannot see the player or who are
                // in another world.
                if (observer.equals(player) || !observer.canSee(player)
                        || observer.getWorld() != player.getWorld()) continue;
                try {
                    pm.sendServerPacket(observer, packet);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the player's current yaw and pitch as a look packet plus a head-rotation packet
     * to every other player in the same world who can see the player.
     */
    private void sendDisguiseBodyYaw(Player player) {
        try {
            ProtocolManager pm = ProtocolLibrary.getProtocolManager();
            float yaw = player.getLocation().getYaw();
            float pitch = player.getLocation().getPitch();
            // Angles are packed into a byte as 256 steps per turn. For example, yaw 90 becomes
            // round(64.0) = 64, and yaw 270 becomes 192, which the cast wraps to -64.
            byte yawByte = (byte) Math.round(yaw * 256f / 360f);
            byte pitchByte = (byte) Math.round(pitch * 256f / 360f);
            PacketContainer look = pm.createPacket(PacketType.Play.Server.ENTITY_LOOK);
            look.getIntegers().write(0, player.getEntityId());
            look.getBytes().write(0, yawByte).write(1, pitchByte);
            look.getBooleans().write(0, player.isOnGround());
            PacketContainer head = pm.createPacket(PacketType.Play.Server.ENTITY_HEAD_ROTATION);
            head.getIntegers().write(0, player.getEntityId());
            // The head rotation uses the same yaw byte so the head turns with the body.
            head.getBytes().write(0, yawByte);
            for (Player observer : Bukkit.getOnlinePlayers()) {
                if (observer.equals(player) || !observer.canSee(player)
                        || observer.getWorld() != player.getWorld()) continue;
                try {
                    pm.sendServerPacket(observer, look);
                    pm.sendServerPacket(observer, head);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static ItemStack displayableHandItem(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        // Plugin items that have an item id are hidden from the disguise. Inherited copies are
        // plugin-marked but carry no id, so they stay visible.
        if (ItemUtils.isPluginItem(item) && ItemUtils.getItemId(item) != null) return null;
        // The item is cloned so the watcher never holds the live inventory stack.
        return item.clone();
    }

    /** Shows the newly held item on the disguise right away and again next tick. */
    @EventHandler
    public void onDisguisedItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (!isSylazo(player) || disguise == null) return;
        // The event fires before the held slot changes, so the item in the new slot is passed in
        // explicitly. The next-tick call then resyncs from the settled inventory.
        applyDisguiseHandItem(player, disguise,
                player.getInventory().getItem(event.getNewSlot()), player.getInventory().getItemInOffHand());
        Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> {
            Disguise d = DisguiseAPI.getDisguise(player);
            if (d != null) applyDisguiseHandItem(player, d);
        });
    }

    /** Shows the swapped hands on the disguise right away and again next tick. */
    @EventHandler(ignoreCancelled = true)
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (!isSylazo(player) || disguise == null) return;
        // The items are taken from the event because the inventory has not swapped yet when the
        // handler runs.
        applyDisguiseHandItem(player, disguise, event.getMainHandItem(), event.getOffHandItem());
        Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> {
            Disguise d = DisguiseAPI.getDisguise(player);
            if (d != null) applyDisguiseHandItem(player, d);
        });
    }

    /**
     * Armor slots (36–39) resync the disguise armor next tick; the held slot, the offhand
     * (40), or any slot for an enderman disguise resync the hands.
     */
    @EventHandler
    public void onDisguisedSlotChange(PlayerInventorySlotChangeEvent event) {
        Player player = event.getPlayer();
        if (!isSylazo(player)) return;
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null) return;
        // Slots 36–39 are the armor slots. The armor resync waits a tick so it reads the armor
        // contents after the change has applied.
        if (event.getSlot() >= 36 && event.getSlot() <= 39) {
            // Resync the armor next tick.
            Bukkit.getScheduler().runTask(Sylazo.getInstance(), () -> {
                Disguise d = DisguiseAPI.getDisguise(player);
                if (d != null) applyDisguiseArmor(player, d);
            });
        } else if (disguise.getType() == DisguiseType.ENDERMAN
                || event.getSlot() == player.getInventory().getHeldItemSlot()
                || event.getSlot() == 40) {
            applyDisguiseHandItem(player, disguise);
        }
    }

    private void applyDisguiseArmor(Player player, Disguise disguise) {
        if (!(disguise.getWatcher() instanceof LivingWatcher livingWatcher)) return;
        livingWatcher.setArmor(player.getInventory().getArmorContents());
    }

    /**
     * Stores a snapshot of the entity's armor and hand items for the player. The main hand is
     * skipped when a ranged weapon is shown on the disguise instead; nothing is stored when
     * the entity has no gear.
     */
    private void captureInheritedEquipment(Player player, LivingEntity entity) {
        EntityEquipment eq = entity.getEquipment();
        if (eq == null) {
            inheritedEquipment.remove(player.getUniqueId());
            return;
        }
        // Layout: 0–3 armor from boots to helmet, 4 main hand, 5 offhand.
        ItemStack[] stored = new ItemStack[6];
        ItemStack[] armor = eq.getArmorContents(); // boots, leggings, chestplate, helmet
        for (int i = 0; i < 4 && i < armor.length; i++) {
            if (armor[i] != null && !armor[i].getType().isAir()) {
                stored[i] = armor[i].clone();
            }
        }
        boolean hasPluginBow = disguiseRangedWeapon.containsKey(player.getUniqueId());
        ItemStack main = eq.getItemInMainHand();
        // When a ranged weapon is shown on the disguise, the entity's main-hand item is not
        // inherited.
        if (!main.getType().isAir() && !hasPluginBow) {
            stored[4] = main.clone();
        }
        ItemStack off = eq.getItemInOffHand();
        if (!off.getType().isAir()) {
            stored[5] = off.clone();
        }
        // The snapshot is stored only if at least one slot is filled. An entity with no gear
        // removes any older snapshot for the player.
        for (ItemStack s : stored) {
            if (s != null) {
                inheritedEquipment.put(player.getUniqueId(), stored);
                return;
            }
        }
        inheritedEquipment.remove(player.getUniqueId());
    }

    /**
     * Dresses the player in the stored inherited gear — armor always (empty slots clear the
     * player's armor), the main hand item into the first free hotbar slot from
     * {@code startSlot}, the offhand item directly to the offhand. Inherited copies are
     * marked as plugin items.
     */
    private void applyInheritedEquipment(Player player, int startSlot) {
        ItemStack[] stored = inheritedEquipment.get(player.getUniqueId());
        if (stored == null) return;
        ItemStack[] armor = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            if (stored[i] != null) {
                armor[i] = stored[i].clone();
                ItemUtils.markPluginItem(armor[i]);
            }
        }
        // All four armor slots are always set, so a null slot in the snapshot clears the armor the
        // player already wears there.
        player.getInventory().setArmorContents(armor);
        if (stored[4] != null) {
            ItemStack weapon = stored[4].clone();
            ItemUtils.markPluginItem(weapon);
            giveInFirstFreeHotbarSlot(player, weapon, startSlot);
        }
        if (stored[5] != null) {
            ItemStack offHand = stored[5].clone();
            ItemUtils.markPluginItem(offHand);
            player.getInventory().setItemInOffHand(offHand);
        }
    }

    private static void giveInFirstFreeHotbarSlot(Player player, ItemStack item, int startSlot) {
        // The scan runs from startSlot to 8, so it covers the hotbar only. If no hotbar slot is
        // free, addItem places the item anywhere, or not at all if the inventory is full.
        for (int i = startSlot; i <= 8; i++) {
            ItemStack at = player.getInventory().getItem(i);
            if (at == null || at.getType().isAir()) {
                player.getInventory().setItem(i, item);
                return;
            }
        }
        player.getInventory().addItem(item);
    }

    /**
     * True for plugin-marked items without a plugin item id (inherited copies) that are
     * swords, axes, tridents or maces.
     */
    private static boolean isInheritedWeapon(ItemStack item) {
        if (item == null || !ItemUtils.isPluginItem(item) || ItemUtils.getItemId(item) != null)
            return false;
        String name = item.getType().name();
        return name.endsWith("_SWORD") || name.endsWith("_AXE")
                || name.equals("TRIDENT") || name.equals("MACE");
    }

    /** The block an enderman disguise carries: the first non-plugin block in storage, else in the offhand. */
    private static Material carriedEndermanBlock(Player player) {
        // Storage contents are checked before the offhand. The first match wins, so inventory
        // order decides which block is shown.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (isCarriableBlock(item)) {
                return item.getType();
            }
        }
        ItemStack offHand = player.getInventory().getItemInOffHand();
        return isCarriableBlock(offHand) ? offHand.getType() : null;
    }

    private static boolean isCarriableBlock(ItemStack item) {
        return item != null && item.getType().isBlock() && !item.getType().isAir()
                && !ItemUtils.isPluginItem(item);
    }

    /**
     * Attempts an enderman pickup of the block; returns true when an enderman-disguised player
     * with an empty main hand and no carried block took it.
     */
    public boolean tryEndermanPickup(Player player, Block block) {
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null || disguise.getType() != DisguiseType.ENDERMAN) return false;
        // A pickup needs an empty main hand and no block already carried, because the picked block
        // goes into the main hand and is then shown as carried.
        if (!player.getInventory().getItemInMainHand().getType().isAir()) return false;
        if (carriedEndermanBlock(player) != null) return false;
        // With vanilla fidelity only enderman-holdable blocks can be taken; otherwise any non-air block.
        boolean fidelity = Sylazo.getInstance().getPlayerConfig(player.getUniqueId()).isVanillaFidelity();
        // With vanilla fidelity, only blocks in the ENDERMAN_HOLDABLE tag qualify. Otherwise any
        // non-air block qualifies.
        if (fidelity ? !Tag.ENDERMAN_HOLDABLE.isTagged(block.getType()) : block.getType().isAir()) return false;
        Material mat = block.getType();
        // The block is removed before the item is given, and one item of that material goes into
        // the main hand.
        block.setType(Material.AIR);
        player.getInventory().setItemInMainHand(new ItemStack(mat));
        applyDisguiseHandItem(player, disguise);
        return true;
    }

    /** Damaging an enderman-disguised player makes the disguise angry for 4 seconds. */
    @EventHandler
    public void onEndermanProvoked(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player) || !isSylazo(player)) return;
        Disguise disguise = DisguiseAPI.getDisguise(player);
        if (disguise == null || disguise.getType() != DisguiseType.ENDERMAN) return;
        // Each hit pushes the anger deadline four seconds past now. updateEndermanAnger clears the
        // anger once the deadline has passed.
        endermanAngryUntil.put(player.getUniqueId(), System.currentTimeMillis() + 4_000L);
        if (disguise.getWatcher() instanceof EndermanWatcher ew) {
            ew.setAggressive(true);
        }
        // endermanAngry is updated together with the watcher so updateEndermanAnger sees the
        // current state and does not set it again.
        endermanAngry.add(player.getUniqueId());
    }

    /** Time (epoch millis) until which each enderman-disguised player stays angry. */
    private final Map<UUID, Long> endermanAngryUntil = new HashMap<>();

    private void updateEndermanAnger(Player player, Disguise disguise) {
        UUID id = player.getUniqueId();
        // Scan for any non-Sylazo players within 32 blocks looking at the player's eyes.
        for (Entity e : player.getNearbyEntities(32, 32, 32)) {
            if (!(e instanceof Player looker) || isSylazo(looker)) continue;
            if (isLookingAtEyes(looker, player)) {
                endermanAngryUntil.put(id, System.currentTimeMillis() + 4_000L);
                break;
            }
        }
        // Angry state lasts 4 seconds after the last provocation.
        boolean angry = System.currentTimeMillis() < endermanAngryUntil.getOrDefault(id, 0L);
        boolean current = endermanAngry.contains(id);
        // The watcher is written only when the anger state flips, which avoids resending the same
        // state on every update.
        if (angry != current) {
            if (disguise.getWatcher() instanceof EndermanWatcher ew) {
                ew.setAggressive(angry);
            }
            if (angry) {
                endermanAngry.add(id);
            } else {
                endermanAngry.remove(id);
            }
        }
    }

}
