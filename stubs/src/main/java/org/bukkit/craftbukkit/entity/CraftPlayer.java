/* Part of the stand-in server: a connected player; what the plug-in sends it is printed as [to Name] text. */
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.inventory.CraftPlayerInventory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class CraftPlayer extends CraftLivingEntity {
    private final CraftServer server;
    private final String name;
    private final CraftPlayerInventory inventory;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Set<UUID> hidden = new HashSet<>();
    private final Map<Material, Integer> cooldowns = new HashMap<>();
    private final CraftInventoryView playerView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;
    private Component listName;
    private boolean online = true;

    public CraftPlayer(CraftServer server, String name, UUID uuid, Location location) {
        super(uuid, EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
        bind(Player.class);
        this.inventory = new CraftPlayerInventory((HumanEntity) proxy);
        this.equipment = inventory;
        this.playerView = CraftInventoryView.playerView((HumanEntity) proxy, inventory);
    }

    public Player player() { return (Player) proxy; }

    public String getName() { return name; }
    public Server getServer() { return server; }
    public boolean isOnline() { return online; }
    /** Going offline drops the permissions the plug-in attached, as a new session has none. */
    public void setOnline(boolean online) {
        this.online = online;
        if (!online) attachments.clear();
    }
    public Component displayName() { return Component.text(name); }
    public Component playerListName() { return listName == null ? displayName() : listName; }
    public void playerListName(Component name) { listName = name; }
    @Override public double getEyeHeight() { return getHeight() * 0.9; }

    // ---- messages: no client, so they are printed ----

    public void sendMessage(String message) { server.print("[to " + name + "] " + ChatColor.stripColor(message)); }
    public void sendMessage(Component message) { server.print("[to " + name + "] " + CraftServer.plain(message)); }
    public void sendActionBar(Component message) { server.print("[action bar " + name + "] " + CraftServer.plain(message)); }

    // ---- permissions ----

    public boolean isOp() { return false; }
    /**
     * Only attachments count here. A permission that none sets is false, even one whose default is
     * true, which the server would grant.
     */
    public boolean hasPermission(String perm) {
        Boolean v = null;
        for (PermissionAttachment a : attachments) {
            Boolean p = a.getPermissions().get(perm.toLowerCase());
            if (p != null) v = p;
        }
        return v != null && v;
    }
    public PermissionAttachment addAttachment(Plugin plugin, String perm, boolean value) {
        PermissionAttachment a = new PermissionAttachment(plugin, player());
        attachments.add(a);
        a.setPermission(perm, value);
        return a;
    }
    public void removeAttachment(PermissionAttachment attachment) { attachments.remove(attachment); }
    public void recalculatePermissions() { }
    public void updateCommands() { }

    // ---- game mode: the change is an event that may be cancelled ----

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { changeGameMode(mode, PlayerGameModeChangeEvent.Cause.PLUGIN); }

    /** A change from a plug-in (setGameMode) or from the /gamemode command; listeners may cancel it. */
    public void changeGameMode(GameMode mode, PlayerGameModeChangeEvent.Cause cause) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(player(), mode, cause, null);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) gameMode = mode;
    }

    // ---- visibility ----

    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    /**
     * The plugin argument is ignored, so one show undoes every hide. The server keeps the player
     * hidden until each plug-in that hid it shows it.
     */
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    public void hideEntity(Plugin plugin, Entity other) { hidden.add(other.getUniqueId()); }
    public void showEntity(Plugin plugin, Entity other) { hidden.remove(other.getUniqueId()); }
    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }
    public boolean canSee(Entity other) { return !hidden.contains(other.getUniqueId()); }

    // ---- inventories ----

    public PlayerInventory getInventory() { return inventory; }
    /** The open view is one object while it is open; with no container open it is the player's own. */
    public InventoryView getOpenInventory() { return openView != null ? openView : playerView; }
    /** Opening a screen over another closes that one first, with its close event. */
    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        Component title = top instanceof org.bukkit.craftbukkit.inventory.CraftInventory c && c.title() != null ? c.title() : Component.text("Chest");
        // No InventoryOpenEvent fires, so opening never fails. The server returns null when that
        // event is cancelled.
        openView = new CraftInventoryView(top, inventory, player(), title);
        return openView;
    }
    public InventoryView openMerchant(Merchant merchant, boolean force) {
        server.print("[" + name + " trades] " + merchant.getRecipes().size() + " offers");
        return openInventory(server.createInventory(null, 27, Component.text("Merchant")));
    }
    /** Fires InventoryCloseEvent (the view is already closed then, so a screen the handler opens stays open),
     *  then puts the cursor item back into the inventory; what finds no room falls. */
    public void closeInventory() {
        CraftInventoryView closing = (CraftInventoryView) getOpenInventory();
        openView = null;
        Bukkit.getPluginManager().callEvent(new org.bukkit.event.inventory.InventoryCloseEvent(closing));
        if (closing.getCursor() != null)
            for (ItemStack left : inventory.addItem(closing.getCursor()).values()) getWorld().dropItemNaturally(getLocation(), left);
        closing.setCursor(null);
    }
    public boolean hasOpenInventory() { return openView != null; }
    public void setItemOnCursor(ItemStack item) { ((CraftInventoryView) getOpenInventory()).setCursor(item); }
    /** Ticks left on the item's cooldown; it runs out with the server's ticks. */
    public int getCooldown(Material m) { return Math.max(0, cooldowns.getOrDefault(m, 0) - server.getCurrentTick()); }
    public void setCooldown(Material m, int ticks) { cooldowns.put(m, server.getCurrentTick() + ticks); }

    private final Map<org.bukkit.advancement.Advancement, org.bukkit.advancement.AdvancementProgress> advancements = new HashMap<>();
    public org.bukkit.advancement.AdvancementProgress getAdvancementProgress(org.bukkit.advancement.Advancement a) {
        return advancements.computeIfAbsent(a, org.bukkit.craftbukkit.advancement.CraftAdvancementProgress::new);
    }

    /** Death: the drops the listeners leave fall to the ground, then the player respawns at the world spawn. */
    @Override protected void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) if (item != null && !item.getType().isAir()) drops.add(item);
        org.bukkit.event.entity.PlayerDeathEvent event = new org.bukkit.event.entity.PlayerDeathEvent(player(), drops, 0,
                Component.translatable("death.attack.generic", Component.text(name)));
        Bukkit.getPluginManager().callEvent(event);
        // The inventory is cleared even when a listener asks to keep it, which the server honours.
        inventory.clear();
        for (ItemStack item : event.getDrops()) getWorld().dropItemNaturally(getLocation(), item);
        if (event.deathMessage() != null) for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(event.deathMessage());
        for (org.bukkit.potion.PotionEffect e : getActivePotionEffects()) removePotionEffect(e.getType());
        props.remove("FireTicks");
        setHealth(getMaxHealth());
        // The player respawns at once, with no respawn event. The server waits for the client to
        // respawn.
        teleport(getWorld().getSpawnLocation());
    }
}
