/* Part of the stand-in server: the launcher. It loads the plug-in jar named on its command line,
 * ticks 20 times a second and reads console lines from standard input until "stop". */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public final class Main {
    private final CraftServer server;
    private int waitTicks;

    public Main(CraftServer server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp <stand-in classpath> org.bukkit.craftbukkit.Main <plugin.jar>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        CraftServer server = new CraftServer(new File("."), out);
        server.loadPlugin(new File(args[0]));
        Main main = new Main(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) { }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        out.println("Done! Type \"help\" for the console's commands.");
        boolean running = true;
        while (running) {
            long start = System.nanoTime();
            server.tick();
            // One console line a tick, as typed: what a line schedules runs before the next one.
            if (main.waitTicks == 0 && !lines.isEmpty()) {
                String line = lines.poll().stripLeading();
                if (!line.isBlank() && !line.startsWith("#")) {
                    out.println("> " + line);
                    if (line.trim().equals("stop")) running = false;
                    else main.handle(line);
                }
            }
            if (main.waitTicks > 0) main.waitTicks--;
            long sleep = 50 - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            if (sleep > 0) Thread.sleep(sleep);
        }
        server.shutdown();
        out.println("Stopped.");
        System.exit(0);
    }

    /** Runs one console line; an error in it is printed and the server goes on. */
    public void handle(String line) {
        String[] a = line.trim().split(" +");
        try {
            run(a, line.stripLeading());
        } catch (RuntimeException e) {
            server.print("Error: " + e);
        }
    }

    private Player player(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private World world(String[] a, int i) {
        return a.length > i ? Bukkit.getWorld(a[i]) : Bukkit.getWorlds().get(0);
    }

    private Entity entity(String id) {
        for (World w : Bukkit.getWorlds()) for (Entity e : w.getEntities()) if (String.valueOf(e.getEntityId()).equals(id)) return e;
        throw new IllegalArgumentException("no entity #" + id);
    }

    private static String rest(String[] a, int from) { return String.join(" ", Arrays.copyOfRange(a, from, a.length)); }

    private static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) return "empty";
        String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                ? CraftServer.plain(item.getItemMeta().displayName()) : "";
        return item.getType().name().toLowerCase() + (item.getAmount() > 1 ? " x" + item.getAmount() : "") + (name.isEmpty() ? "" : " \"" + name + "\"");
    }

    private static String where(Location l) {
        return String.format("%s %.1f %.1f %.1f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }

    private void run(String[] a, String line) {
        switch (a[0]) {
            case "help" -> server.print("""
                    server:  <plugin command ...> | tab <line> | rcon <line> | wait <ticks> | stop
                    world:   summon <type> <x> <y> <z> [world] | setblock <x> <y> <z> <material> [world] | block <x> <y> <z> [world]
                             near <x> <y> <z> [radius] [world] | list | time [world] | spawner <x> <y> <z> <type> [world]
                             difficulty <peaceful|easy|normal|hard> [world] | gamerule <rule> <value> [world]
                    players: join <name> | quit <name> | as <name> <command line> | tabas <name> <line>
                             tp <name> <x> <y> <z> [world] | look <name> <yaw> <pitch> | move <name> <x> <y> <z>
                             give <name> <material> [amount] | slot <name> <0-8> | sneak <name> on|off | drop <name>
                             click <name> left|right [block <x> <y> <z> | entity <id>] | attack <name> <id> [damage]
                             break <name> <x> <y> <z> | invclick <name> <raw slot> [left|right|shift|number <n>|creative] | close <name>
                             hurt <name> <cause> <amount> | effect <name> <effect> [plugin|warden] | target <mob id> <name> | trade <villager id> <result> <price> | mount <rider id> <vehicle id> | open <name> | drag <name> <raw slot>... | gamemode <name> <mode> | kill <name> | shoot <name>
                             advance <name> <key> | recipe <name> <key> | swap <name> | ping
                             inv <name> | view <name> (the open inventory) | state <name>""");
            case "wait" -> waitTicks = Integer.parseInt(a[1]);
            case "tab" -> server.print("completions: " + server.tabComplete(server.getConsoleSender(), line.substring(4)));
            case "tabas" -> server.print("completions: " + server.tabComplete(player(a[1]), line.substring(line.indexOf(a[1]) + a[1].length() + 1)));
            case "rcon" -> {
                ConsoleSender rcon = server.getRemoteConsole();
                RemoteServerCommandEvent event = new RemoteServerCommandEvent(rcon, rest(a, 1));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) server.dispatchCommand(rcon, event.getCommand());
            }
            case "summon" -> {
                World w = world(a, 5);
                Entity e = w.spawnEntity(new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])), EntityType.valueOf(a[1].toUpperCase()));
                server.print("Summoned " + e.getType().name().toLowerCase() + " #" + e.getEntityId());
            }
            case "setblock" -> {
                world(a, 5).getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])).setType(Material.valueOf(a[4].toUpperCase()));
                server.print("Changed the block at " + a[1] + " " + a[2] + " " + a[3]);
            }
            case "block" -> server.print("block " + a[1] + " " + a[2] + " " + a[3] + ": "
                    + world(a, 4).getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])).getBlockData());
            case "near" -> {
                World w = world(a, 5);
                double r = a.length > 4 ? Double.parseDouble(a[4]) : 10;
                Location at = new Location(w, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                for (Entity e : w.getNearbyEntities(at, r, r, r)) {
                    String kind = e.getType() != null ? e.getType().name().toLowerCase() : e.getClass().getInterfaces()[0].getSimpleName().toLowerCase();
                    String extra = e instanceof Player p ? " " + p.getName() : e instanceof LivingEntity le ? String.format(" health %.1f", le.getHealth()) : "";
                    for (Player o : Bukkit.getOnlinePlayers())
                        if (o != e && !((org.bukkit.craftbukkit.entity.CraftPlayer) CraftEntity.of(o)).canSee(e)) extra += ", hidden from " + o.getName();
                    server.print("#" + e.getEntityId() + " " + kind + extra + " at " + where(e.getLocation()));
                }
            }
            case "list" -> server.print("There are " + Bukkit.getOnlinePlayers().size() + " players online: "
                    + String.join(", ", Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()));
            case "difficulty" -> {
                World w = world(a, 2);
                ((CraftWorld) w).setDifficulty(org.bukkit.Difficulty.valueOf(a[1].toUpperCase()));
                server.print("The difficulty of " + w.getName() + " is now " + w.getDifficulty().name().toLowerCase());
            }
            case "gamerule" -> {
                World w = world(a, 3);
                org.bukkit.GameRule<?> rule = org.bukkit.GameRule.getByName(a[1]);
                if (rule == null) throw new IllegalArgumentException("no game rule " + a[1]);
                ((CraftWorld) w).setGameRule(rule, rule.getType() == Boolean.class ? Boolean.valueOf(a[2]) : Integer.valueOf(a[2]));
                server.print("Game rule " + a[1] + " is now " + w.getGameRuleValue(rule) + " in " + w.getName());
            }
            case "spawner" -> {
                Block b = world(a, 5).getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                if (b.getType() != Material.SPAWNER) throw new IllegalArgumentException("no spawner at " + a[1] + " " + a[2] + " " + a[3]);
                ((CraftWorld) b.getWorld()).setSpawnerType(b.getX(), b.getY(), b.getZ(), EntityType.valueOf(a[4].toUpperCase()));
                server.print("The spawner at " + a[1] + " " + a[2] + " " + a[3] + " spawns " + a[4].toLowerCase());
            }
            case "time" -> server.print("time " + world(a, 1).getTime() + (world(a, 1).hasStorm() ? ", storm" : ""));
            case "join" -> server.join(a[1]);
            case "quit" -> server.quit(a[1]);
            case "as" -> server.dispatchCommand(player(a[1]), rest(a, 2));
            case "tp" -> {
                Player p = player(a[1]);
                World w = a.length > 5 ? Bukkit.getWorld(a[5]) : p.getWorld();
                Location from = p.getLocation();
                Location to = new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), from.getYaw(), from.getPitch());
                PlayerTeleportEvent event = new PlayerTeleportEvent(p, from, to, PlayerTeleportEvent.TeleportCause.PLUGIN);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) return;
                p.teleport(event.getTo());
                if (from.getWorld() != w) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(p, from.getWorld()));
                server.print("Teleported " + p.getName() + " to " + where(p.getLocation()));
            }
            case "look" -> {
                Player p = player(a[1]);
                Location l = p.getLocation();
                l.setYaw(Float.parseFloat(a[2]));
                l.setPitch(Float.parseFloat(a[3]));
                // Turning here fires no PlayerMoveEvent, though in the game a change of yaw or
                // pitch alone fires one.
                CraftEntity.of(p).moveTo(l);
            }
            case "move" -> {
                Player p = player(a[1]);
                Location from = p.getLocation();
                Location to = new Location(p.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), from.getYaw(), from.getPitch());
                PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) CraftEntity.of(p).moveTo(event.getTo());
            }
            case "give" -> {
                Player p = player(a[1]);
                p.getInventory().addItem(new ItemStack(Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1));
                server.print("Gave " + a[2] + " to " + p.getName());
            }
            case "slot" -> {
                Player p = player(a[1]);
                int slot = Integer.parseInt(a[2]);
                PlayerItemHeldEvent event = new PlayerItemHeldEvent(p, p.getInventory().getHeldItemSlot(), slot);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) ((org.bukkit.craftbukkit.inventory.CraftPlayerInventory) p.getInventory()).setHeldItemSlot(slot);
            }
            case "sneak" -> {
                Player p = player(a[1]);
                // Only the flag changes here; the game also fires PlayerToggleSneakEvent, which is
                // never fired here.
                CraftEntity.of(p).setProperty("Sneaking", a[2].equals("on"));
            }
            case "drop" -> {
                Player p = player(a[1]);
                ItemStack held = p.getInventory().getItemInMainHand();
                if (held == null || held.getType().isAir()) return;
                p.getInventory().setItem(p.getInventory().getHeldItemSlot(), null);
                var item = p.getWorld().dropItemNaturally(p.getEyeLocation(), held);
                PlayerDropItemEvent event = new PlayerDropItemEvent(p, item);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    item.remove();
                    p.getInventory().setItem(p.getInventory().getHeldItemSlot(), held);
                }
            }
            case "click" -> click(player(a[1]), a);
            case "attack" -> {
                Player p = player(a[1]);
                Entity target = entity(a[2]);
                var pre = new io.papermc.paper.event.player.PrePlayerAttackEntityEvent(p, target, true);
                server.getPluginManager().callEvent(pre);
                if (pre.isCancelled()) return;
                double amount = a.length > 3 ? Double.parseDouble(a[3]) : 1.0;
                if (target instanceof LivingEntity le) le.damage(amount, p);
                else server.getPluginManager().callEvent(new org.bukkit.event.entity.EntityDamageByEntityEvent(p, target,
                        org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount));
            }
            case "break" -> {
                Player p = player(a[1]);
                Block b = p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                BlockBreakEvent event = new BlockBreakEvent(b, p);
                server.getPluginManager().callEvent(event);
                // The block becomes air with no drops whatever the event says; in the game an
                // allowed break drops the block's items unless a listener turned dropping off.
                if (!event.isCancelled()) b.setType(Material.AIR);
                server.print(event.isCancelled() ? "break cancelled" : "broken");
            }
            case "invclick" -> {
                Player p = player(a[1]);
                InventoryView view = p.getOpenInventory();
                int raw = Integer.parseInt(a[2]);
                String how = a.length > 3 ? a[3] : "left";
                // Here RIGHT leads to the same full swap as LEFT below, where the game picks up
                // half a stack or places a single item.
                ClickType click = switch (how) { case "right" -> ClickType.RIGHT; case "shift" -> ClickType.SHIFT_LEFT; case "number" -> ClickType.NUMBER_KEY; default -> ClickType.LEFT; };
                // Plain clicks always report PICKUP_ALL here; the game picks the action from what
                // the slot and the cursor hold, such as PLACE_ALL, SWAP_WITH_CURSOR or
                // PICKUP_HALF.
                InventoryAction action = switch (how) { case "shift" -> InventoryAction.MOVE_TO_OTHER_INVENTORY; case "number" -> InventoryAction.HOTBAR_SWAP;
                    default -> raw == InventoryView.OUTSIDE ? InventoryAction.DROP_ALL_CURSOR : InventoryAction.PICKUP_ALL; };
                // -999 is a click outside the window: an allowed plain click there drops the cursor item.
                InventoryType.SlotType slotType = raw == InventoryView.OUTSIDE ? InventoryType.SlotType.OUTSIDE
                        : raw < view.getTopInventory().getSize() ? InventoryType.SlotType.CONTAINER : InventoryType.SlotType.QUICKBAR;
                // The slot type worked out above calls every slot under the top inventory
                // QUICKBAR, while the game keeps that for the hotbar and calls the rest of the
                // player's inventory CONTAINER or ARMOR.
                if (how.equals("creative")) {
                    // A creative client sets the slot itself: here it clears it.
                    var creative = new org.bukkit.event.inventory.InventoryCreativeEvent(view, slotType, raw, null);
                    server.getPluginManager().callEvent(creative);
                    if (!creative.isCancelled()) view.setItem(raw, null);
                    server.print(creative.isCancelled() ? "click cancelled" : "slot cleared");
                    return;
                }
                InventoryClickEvent event = how.equals("number")
                        ? new InventoryClickEvent(view, slotType, raw, click, action, Integer.parseInt(a[4]))
                        : new InventoryClickEvent(view, slotType, raw, click, action);
                server.getPluginManager().callEvent(event);
                // Shift and number-key clicks only fire the event: nothing moves even when they
                // are allowed, unlike in the game.
                if (!event.isCancelled() && (click == ClickType.LEFT || click == ClickType.RIGHT)) {
                    // A plain click swaps the cursor with the slot.
                    ItemStack inSlot = view.getItem(raw);
                    view.setItem(raw, view.getCursor());
                    ((org.bukkit.craftbukkit.inventory.CraftInventoryView) view).setCursor(inSlot);
                }
                server.print(event.isCancelled() ? "click cancelled" : "click allowed");
            }
            case "close" -> player(a[1]).closeInventory();
            case "trade" -> {
                org.bukkit.inventory.Merchant merchant = (org.bukkit.inventory.Merchant) entity(a[1]);
                java.util.List<org.bukkit.inventory.MerchantRecipe> recipes = new java.util.ArrayList<>(merchant.getRecipes());
                var recipe = new org.bukkit.inventory.MerchantRecipe(new ItemStack(Material.valueOf(a[2].toUpperCase())), 12);
                recipe.addIngredient(new ItemStack(Material.valueOf(a[3].toUpperCase())));
                recipes.add(recipe);
                merchant.setRecipes(recipes);
                server.print("#" + a[1] + " trades " + recipes.size() + " offers");
            }
            case "target" -> {
                var event = new org.bukkit.event.entity.EntityTargetEvent(entity(a[1]), player(a[2]), org.bukkit.event.entity.EntityTargetEvent.TargetReason.CUSTOM);
                server.getPluginManager().callEvent(event);
                server.print(event.isCancelled() ? "target refused" : "target taken");
            }
            case "hurt" -> {
                Player p = player(a[1]);
                ((org.bukkit.craftbukkit.entity.CraftLivingEntity) CraftEntity.of(p)).damage(Double.parseDouble(a[3]),
                        org.bukkit.event.entity.EntityDamageEvent.DamageCause.valueOf(a[2].toUpperCase()));
                server.print(String.format("%s's health: %.1f", p.getName(), p.getHealth()));
            }
            case "effect" -> {
                Player p = player(a[1]);
                org.bukkit.potion.PotionEffectType type;
                try {
                    type = (org.bukkit.potion.PotionEffectType) org.bukkit.potion.PotionEffectType.class.getField(a[2].toUpperCase()).get(null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("no effect " + a[2]);
                }
                boolean given = ((org.bukkit.craftbukkit.entity.CraftLivingEntity) CraftEntity.of(p)).addPotionEffect(new PotionEffect(type, 200, 0),
                        org.bukkit.event.entity.EntityPotionEffectEvent.Cause.valueOf(a.length > 3 ? a[3].toUpperCase() : "PLUGIN"));
                server.print(given ? "effect given" : "effect refused");
            }
            case "mount" -> entity(a[2]).addPassenger(entity(a[1]));
            case "open" -> player(a[1]).openInventory(server.createInventory(null, 27, net.kyori.adventure.text.Component.text("Chest")));
            case "drag" -> {
                Player p = player(a[1]);
                InventoryView view = p.getOpenInventory();
                ItemStack cursor = view.getCursor();
                if (cursor == null) throw new IllegalArgumentException("nothing on " + p.getName() + "'s cursor");
                // A left drag, as the game does it: slots that hold another item are skipped, no more slots
                // than items; each gets an even share (up to a full stack) and the rest stays on the cursor.
                java.util.Set<Integer> raws = new java.util.LinkedHashSet<>();
                for (int i = 2; i < a.length && raws.size() < cursor.getAmount(); i++) {
                    ItemStack at = view.getItem(Integer.parseInt(a[i]));
                    if (at == null || at.isSimilar(cursor)) raws.add(Integer.parseInt(a[i]));
                }
                java.util.Map<Integer, ItemStack> slots = new java.util.HashMap<>();
                int left = cursor.getAmount();
                for (int raw : raws) {
                    ItemStack at = view.getItem(raw), put = cursor.clone();
                    int had = at == null ? 0 : at.getAmount();
                    put.setAmount(Math.min(had + cursor.getAmount() / raws.size(), cursor.getMaxStackSize()));
                    left -= put.getAmount() - had;
                    slots.put(raw, put);
                }
                ItemStack newCursor = left > 0 ? cursor.clone() : null;
                if (newCursor != null) newCursor.setAmount(left);
                var event = new org.bukkit.event.inventory.InventoryDragEvent(view, newCursor, cursor, false, slots);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    slots.forEach(view::setItem);
                    ((org.bukkit.craftbukkit.inventory.CraftInventoryView) view).setCursor(newCursor);
                }
                server.print(event.isCancelled() ? "drag cancelled" : "drag allowed");
            }
            case "gamemode" -> {
                Player p = player(a[1]);
                ((org.bukkit.craftbukkit.entity.CraftPlayer) CraftEntity.of(p)).changeGameMode(org.bukkit.GameMode.valueOf(a[2].toUpperCase()),
                        org.bukkit.event.player.PlayerGameModeChangeEvent.Cause.COMMAND);
                server.print(p.getName() + "'s game mode: " + p.getGameMode().name().toLowerCase());
            }
            case "kill" -> ((org.bukkit.craftbukkit.entity.CraftLivingEntity) CraftEntity.of(player(a[1]))).damage(Float.MAX_VALUE,
                    org.bukkit.event.entity.EntityDamageEvent.DamageCause.KILL);
            case "shoot" -> {
                Player p = player(a[1]);
                // The arrow is out before the event fires and stays whatever a listener decides;
                // in the game cancelling this event stops the shot.
                var arrow = p.launchProjectile(org.bukkit.entity.Arrow.class);
                server.getPluginManager().callEvent(new org.bukkit.event.entity.EntityShootBowEvent(p, new ItemStack(Material.BOW),
                        new ItemStack(Material.ARROW), arrow, EquipmentSlot.HAND, 1f, true));
                server.print("Shot arrow #" + arrow.getEntityId() + ", pickup " + arrow.getPickupStatus().name().toLowerCase());
            }
            case "advance" -> {
                Player p = player(a[1]);
                org.bukkit.advancement.Advancement adv = () -> org.bukkit.NamespacedKey.fromString(a[2]);
                ((org.bukkit.craftbukkit.advancement.CraftAdvancementProgress) p.getAdvancementProgress(adv)).awardCriteria("done");
                var event = new org.bukkit.event.player.PlayerAdvancementDoneEvent(p, adv, net.kyori.adventure.text.Component.text(p.getName() + " has made the advancement [" + a[2] + "]"));
                server.getPluginManager().callEvent(event);
                // The message goes to every online player here; the game announces it only when
                // the announceAdvancements rule is on and the advancement is marked to show in
                // chat.
                if (event.message() != null) for (Player o : Bukkit.getOnlinePlayers()) o.sendMessage(event.message());
                server.print("criteria awarded: " + p.getAdvancementProgress(adv).getAwardedCriteria());
            }
            case "recipe" -> {
                var event = new org.bukkit.event.player.PlayerRecipeDiscoverEvent(player(a[1]), org.bukkit.NamespacedKey.fromString(a[2]));
                server.getPluginManager().callEvent(event);
                server.print(event.isCancelled() ? "recipe hidden" : "recipe discovered");
            }
            case "swap" -> {
                Player p = player(a[1]);
                var event = new org.bukkit.event.player.PlayerSwapHandItemsEvent(p, p.getInventory().getItemInOffHand(), p.getInventory().getItemInMainHand());
                // The hands are never swapped here, even when the event is allowed, whereas the
                // game swaps them then.
                server.getPluginManager().callEvent(event);
                server.print(event.isCancelled() ? "swap cancelled" : "swap allowed");
            }
            case "ping" -> {
                java.util.List<Player> listed = new java.util.ArrayList<>(Bukkit.getOnlinePlayers());
                // The host name is fixed and the address is null, where the game passes the host
                // the client connected to and the client's own address.
                var event = new org.bukkit.event.server.ServerListPingEvent("localhost", null, net.kyori.adventure.text.Component.text("A Minecraft Server"), 20) {
                    @Override public java.util.Iterator<Player> iterator() { return listed.iterator(); }
                };
                server.getPluginManager().callEvent(event);
                server.print(listed.size() + " players listed: " + String.join(", ", listed.stream().map(Player::getName).toList()));
            }
            case "view" -> {
                InventoryView view = player(a[1]).getOpenInventory();
                server.print("open: " + CraftServer.plain(((org.bukkit.craftbukkit.inventory.CraftInventoryView) view).title()));
                for (int i = 0; i < view.getTopInventory().getSize(); i++) {
                    ItemStack item = view.getTopInventory().getItem(i);
                    if (item != null && !item.getType().isAir()) server.print("slot " + i + ": " + describe(item));
                }
            }
            case "inv" -> {
                Player p = player(a[1]);
                ItemStack[] items = p.getInventory().getContents();
                for (int i = 0; i < items.length; i++) if (items[i] != null && !items[i].getType().isAir()) server.print("slot " + i + ": " + describe(items[i]));
                server.print("held slot " + p.getInventory().getHeldItemSlot());
            }
            case "state" -> {
                Player p = player(a[1]);
                StringBuilder sb = new StringBuilder(p.getName() + " at " + where(p.getLocation()) + ", " + p.getGameMode().name().toLowerCase()
                        + String.format(", health %.1f/%.1f", p.getHealth(), p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue()));
                for (PotionEffect e : p.getActivePotionEffects()) sb.append(", ").append(e.getType().getKey().getKey());
                var disguise = me.libraryaddict.disguise.DisguiseAPI.getDisguise(p);
                if (disguise != null) {
                    // What the disguise's watcher shows as set, e.g. saddled or tamed.
                    for (java.lang.reflect.Method m : disguise.getWatcher().getClass().getMethods())
                        if (m.getName().startsWith("is") && m.getParameterCount() == 0 && m.getReturnType() == boolean.class) {
                            try { if ((boolean) m.invoke(disguise.getWatcher())) sb.append(", ").append(m.getName().substring(2).toLowerCase()); }
                            catch (ReflectiveOperationException ignored) { }
                        }
                }
                sb.append(disguise == null ? ", not disguised" : ", disguised as " + disguise.getType().name().toLowerCase()
                        + String.format(", speed %.3f, scale %.2f", p.getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED).getValue(),
                                p.getAttribute(org.bukkit.attribute.Attribute.SCALE).getValue()));
                if (Boolean.TRUE.equals(CraftEntity.of(p).getProperty("AllowFlight"))) sb.append(", may fly");
                if (p.getFireTicks() > 0) sb.append(", on fire");
                if (p.getVehicle() != null) sb.append(", riding #").append(p.getVehicle().getEntityId());
                var listName = ((org.bukkit.craftbukkit.entity.CraftPlayer) CraftEntity.of(p)).playerListName();
                if (!listName.equals(p.displayName())) sb.append(", tab name \"").append(CraftServer.plain(listName)).append('"');
                if (p.hasPermission("sylazo.use")) sb.append(", may use /sylazo");
                var nocollide = server.getScoreboardManager().getMainScoreboard().getTeam("nocollide");
                if (nocollide != null && nocollide.hasEntry(p.getName())) sb.append(", team nocollide");
                for (String bar : server.bossBarsOf(p)) sb.append(", bar \"").append(org.bukkit.ChatColor.stripColor(bar)).append('"');
                for (Player o : Bukkit.getOnlinePlayers()) if (o != p && !o.canSee(p)) sb.append(", hidden from ").append(o.getName());
                server.print(sb.toString());
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private void click(Player p, String[] a) {
        boolean left = a[2].equals("left");
        ItemStack held = p.getInventory().getItemInMainHand();
        ItemStack item = held == null || held.getType().isAir() ? null : held;
        if (a.length > 4 && a[3].equals("entity")) {
            Entity target = entity(a[4]);
            if (left) { run(new String[] {"attack", a[1], a[4]}, ""); return; }
            // The clicked point is always 0, 1, 0 here rather than where the player's aim met the
            // entity.
            PlayerInteractAtEntityEvent at = new PlayerInteractAtEntityEvent(p, target, new org.bukkit.util.Vector(0, 1, 0), EquipmentSlot.HAND);
            server.getPluginManager().callEvent(at);
            server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
            return;
        }
        Block block = null;
        if (a.length > 6 && a[3].equals("block")) block = p.getWorld().getBlockAt(Integer.parseInt(a[4]), Integer.parseInt(a[5]), Integer.parseInt(a[6]));
        Action action = block == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR) : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
        // A clicked block always reports its top face here, whichever side was aimed at.
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, item, block, block == null ? BlockFace.SELF : BlockFace.UP, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
    }
}
