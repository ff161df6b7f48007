/* Part of the stand-in server: worlds, players, plug-in, scheduler and console of the one running server. */
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftServer implements Server {
    private final File root;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, CraftPlayer> players = new LinkedHashMap<>();
    /** The players who quit: their inventory, game mode, position, effects and who they see wait for them. */
    private final Map<UUID, CraftPlayer> away = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new LinkedHashMap<>();
    private final CraftPluginManager pluginManager = new CraftPluginManager();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final CraftScoreboard scoreboard = new CraftScoreboard();
    private final ConsoleSender.Local console;
    private JavaPlugin plugin;

    /** A server whose files (plugins/, the user cache) live under root; all it prints goes to out. */
    public CraftServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.console = new ConsoleSender.Local(this);
        CraftEntity.resetIds();
        worlds.add(new CraftWorld("world", World.Environment.NORMAL));
        worlds.add(new CraftWorld("world_nether", World.Environment.NETHER));
        worlds.add(new CraftWorld("world_the_end", World.Environment.THE_END));
        logger.setUseParentHandlers(false);
        for (var h : logger.getHandlers()) logger.removeHandler(h);
        Logger.getLogger("").setLevel(java.util.logging.Level.INFO);
        for (var h : Logger.getLogger("").getHandlers()) Logger.getLogger("").removeHandler(h);
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter()) {
            @Override public synchronized void publish(LogRecord record) { super.publish(record); flush(); }
        };
        handler.setFormatter(new Formatter() {
            @Override public String format(LogRecord r) {
                String msg = "[" + r.getLevel() + "] " + (r.getLoggerName() == null || r.getLoggerName().equals("Minecraft") ? "" : "[" + r.getLoggerName() + "] ") + formatMessage(r) + System.lineSeparator();
                if (r.getThrown() != null) msg += r.getThrown() + System.lineSeparator();
                return msg;
            }
        });
        Logger.getLogger("").addHandler(handler);
        loadUserCache();
        Bukkit.setServer(this);
        StandInProtocol.install();
    }

    public synchronized void print(String line) { out.println(line); out.flush(); }

    private static final net.kyori.adventure.translation.TranslationRegistry CLIENT_TEXT =
            net.kyori.adventure.translation.TranslationRegistry.create(net.kyori.adventure.key.Key.key("standin", "client"));
    static {
        CLIENT_TEXT.register("multiplayer.player.joined", java.util.Locale.US, new java.text.MessageFormat("{0} joined the game"));
        CLIENT_TEXT.register("multiplayer.player.left", java.util.Locale.US, new java.text.MessageFormat("{0} left the game"));
        CLIENT_TEXT.register("death.attack.generic", java.util.Locale.US, new java.text.MessageFormat("{0} died"));
        CLIENT_TEXT.register("argument.entity.notfound.player", java.util.Locale.US, new java.text.MessageFormat("No player was found"));
        for (org.bukkit.entity.EntityType type : org.bukkit.entity.EntityType.values()) {
            String words = type.name().charAt(0) + type.name().substring(1).toLowerCase().replace('_', ' ');
            CLIENT_TEXT.register(type.translationKey(), java.util.Locale.US, new java.text.MessageFormat(words));
        }
        net.kyori.adventure.translation.GlobalTranslator.translator().addSource(CLIENT_TEXT);
    }

    /** A message as an English client shows it, as plain text. */
    public static String plain(Component message) {
        return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                .serialize(net.kyori.adventure.translation.GlobalTranslator.render(message, java.util.Locale.US));
    }

    // ---- the plug-in ----

    /** Loads a plug-in jar (or classes folder) through its plugin.yml and enables it; a jar of its name in the update folder replaces it first. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        File update = new File(getUpdateFolderFile(), jar.getName());
        if (update.isFile()) Files.move(update.toPath(), jar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, CraftServer.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        // Only one plug-in is kept: a second call replaces this field, so command lookup and
        // shutdown see only the last one, while the host loads every jar in plugins/.
        plugin = (JavaPlugin) Class.forName(description.getMainClass(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), jar);
        pluginManager.addPlugin(plugin);
        print("[INFO] Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables the plug-in, quits every player and stops the scheduler. */
    public void shutdown() {
        for (CraftPlayer p : new ArrayList<>(players.values())) quit(p.getName());
        if (plugin != null) {
            print("[INFO] Disabling " + plugin.getName());
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll(plugin);
        }
        scheduler.shutdown();
        saveUserCache();
        Bukkit.setServer(null);
    }

    public void tick() {
        scheduler.tick();
        for (World w : worlds) ((CraftWorld) w).tick();
    }

    // ---- commands ----

    /** Runs a command line as the sender; a player's line is first offered to the plug-in's listeners. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        // The host's dispatchCommand fires no PlayerCommandPreprocessEvent; here every line a
        // player sender dispatches goes through it first, and a cancel ends the command with true.
        if (sender instanceof Player p) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, "/" + line);
            pluginManager.callEvent(event);
            if (event.isCancelled()) return true;
            line = event.getMessage().substring(1);
        }
        String[] parts = line.trim().split(" +");
        // Only the loaded plug-in's commands exist; built-in server commands such as help are
        // unknown here.
        PluginCommand command = plugin == null ? null : plugin.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = plugin == null ? null : plugin.getCommand(parts[0]);
        // Nothing is offered while the command name itself is typed, whereas the host completes
        // command names.
        if (command == null || parts.length < 2) return List.of();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- players ----

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player join(String name) {
        // A name already online gets back that same player; the host would instead disconnect the
        // earlier session.
        if (getPlayerExact(name) != null) return getPlayerExact(name);
        UUID id = offlineUuid(name);
        CraftPlayer p = away.remove(id);
        if (p == null) p = new CraftPlayer(this, name, id, worlds.get(0).getSpawnLocation());
        p.setOnline(true);
        knownNames.put(id, name);
        players.put(id, p);
        ((CraftWorld) p.getWorld()).addEntity(p.player());
        PlayerJoinEvent event = new PlayerJoinEvent(p.player(), Component.translatable("multiplayer.player.joined", Component.text(name)));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) broadcast(event.joinMessage());
        return p.player();
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) return;
        CraftPlayer p = (CraftPlayer) CraftEntity.of(player);
        if (p.hasOpenInventory()) player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.translatable("multiplayer.player.left", Component.text(player.getName())));
        pluginManager.callEvent(event);
        p.setOnline(false);
        players.remove(player.getUniqueId());
        away.put(player.getUniqueId(), p);
        player.leaveVehicle();
        ((CraftWorld) player.getWorld()).removeEntity(player);
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    private void broadcast(Component message) {
        for (CraftPlayer p : players.values()) p.sendMessage(message);
        console.sendMessage(message);
    }

    private File userCache() { return new File(root, "usercache.txt"); }

    private void loadUserCache() {
        try {
            if (!userCache().exists()) return;
            for (String line : Files.readAllLines(userCache().toPath())) {
                String[] kv = line.split(" ", 2);
                if (kv.length == 2) knownNames.put(UUID.fromString(kv[0]), kv[1]);
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.warning("Could not read the user cache: " + e.getMessage());
        }
    }

    private void saveUserCache() {
        StringBuilder sb = new StringBuilder();
        knownNames.forEach((id, n) -> sb.append(id).append(' ').append(n).append('\n'));
        try {
            root.mkdirs();
            Files.writeString(userCache().toPath(), sb.toString());
        } catch (IOException e) {
            logger.warning("Could not save the user cache: " + e.getMessage());
        }
    }

    // ---- Server ----

    public String getName() { return "Stand-in"; }
    /**
     * A fixed version text rather than the running build the host reports.
     */
    public String getVersion() { return "stand-in (MC: 1.21.4)"; }
    public Logger getLogger() { return logger; }
    public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().map(CraftPlayer::player).toList(); }
    public Player getPlayer(UUID id) { CraftPlayer p = players.get(id); return p == null ? null : p.player(); }
    public Player getPlayerExact(String name) {
        for (CraftPlayer p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p.player();
        return null;
    }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new StandInOfflinePlayer(id, knownNames.get(id));
    }
    public Entity getEntity(UUID id) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }
    public List<World> getWorlds() { return new ArrayList<>(worlds); }
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }
    public CraftPluginManager getPluginManager() { return pluginManager; }
    public CraftScheduler getScheduler() { return scheduler; }
    public CraftScoreboard getScoreboardManager() { return scoreboard; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public ConsoleSender getRemoteConsole() { return new ConsoleSender.Remote(this); }
    public File getUpdateFolderFile() { return new File(root, "plugins/update"); }
    public int getCurrentTick() { return (int) scheduler.getCurrentTick(); }
    private final List<BossBar> bossBars = new java.util.concurrent.CopyOnWriteArrayList<>();

    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        BossBar bar = new CraftBossBar(title, color, style, flags);
        bossBars.add(bar);
        return bar;
    }

    /** The titles of the visible boss bars the player is shown. */
    public List<String> bossBarsOf(Player player) {
        return bossBars.stream().filter(b -> b.isVisible() && b.getPlayers().contains(player)).map(BossBar::getTitle).toList();
    }
    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new CraftInventory(owner, size, title); }
}
