package sylazo;
import sylazo.supermobs.SuperMobs;
import sylazo.worldcontroller.Items;
import sylazo.worldcontroller.util.Lang;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.libraryaddict.disguise.DisguiseAPI;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class Sylazo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    // UUID -> player name
    private final Map<UUID, String> sylazoWhitelist = new LinkedHashMap<>();       // white-list_sylazo.txt
    private final Map<UUID, String> superSylazoWhitelist = new LinkedHashMap<>();  // white-list_super-sylazo.txt
    // players who have ever been Sylazo; used when pinning the old default language
    private final Set<UUID> everSylazo = new HashSet<>();

    private final Map<UUID, Set<String>> infoSeen = new HashMap<>(); // UUID -> info topics already shown
    private SuperMobs superMobs;

    // sub-commands whose info sheet the sender may view; the console sees all of its commands
    private List<String> infoCommandsFor(CommandSender sender) {
        if (isConsole(sender)) {
            return List.of("add", "remove", "whitelist", "config", "control", "data",
                    "backup", "update", "patchnote", "info", "reset", "reload");
        }
        List<String> out = new ArrayList<>();
        if (sender instanceof Player player) {
            boolean superD = isSuperSylazoPlayer(player);
            boolean graded = hasGrade(player);
            boolean canCfg = canManageSelf(player);
            if (graded) out.add("add");
            out.add("remove");
            if (canCfg) {
                out.add("config");
                out.add("hotbar");
                out.add("switch");
                out.add("switch_mob");
                out.add("palette");
                out.add("info");
            }
            if (superD) {
                out.add("control");
                out.add("data");
            }
            if (graded) out.add("whitelist");
            return out;
        }
        return out; // non-player viewers other than the console get nothing
    }

    private boolean handleInfoCommand(CommandSender sender, String[] args) {
        List<String> available = infoCommandsFor(sender);
        if (available.isEmpty()) { sender.sendMessage(Lang.get(sender, "cmd.no_permission")); return false; }
        // The console types commands without a leading slash, so hints shown to it drop it.
        String slash = isConsole(sender) ? "" : "/";
        // "info command" alone lists the sheets this sender may view; "info command <name>" shows
        // one sheet; any other length is invalid.
        if (args.length == 2) {
            List<String> lines = new ArrayList<>();
            lines.add(Lang.get(sender, "info.command.list_header"));
            for (String command : available) {
                lines.add(Lang.get(sender, "info.command.list_line", slash + "sylazo info command " + command));
            }
            sendChatBlock(sender, lines);
            return true;
        }
        if (args.length != 3) { sendInvalid(sender); return false; }
        // Names are matched in lower case, so the lists above must hold lower-case names only.
        String name = args[2].toLowerCase();
        if (!available.contains(name)) {
            // a known command hidden from this sender -> permission; unknown -> invalid
            if (name.equals("hotbar") || name.equals("switch") || name.equals("switch_mob")
                    || name.equals("palette")
                    || infoCommandsFor(Bukkit.getConsoleSender()).contains(name)) {
                sender.sendMessage(Lang.get(sender, "cmd.no_permission"));
            } else {
                sendInvalid(sender);
            }
            return false;
        }
        showCommandInfo(sender, name);
        return true;
    }

    private void showCommandInfo(CommandSender viewer, String name) {
        List<String> lines = new ArrayList<>();
        String base = "info.command." + name + ".";
        lines.add(Lang.get(viewer, base + "header"));
        String prefix = "line";
        // console-only variant of a command info sheet, only if it exists in the language file
        if (isConsole(viewer)
                && !Lang.get(viewer, base + "console_line1").equals(base + "console_line1")) {
            prefix = "console_line";
        }
        for (int i = 1; i <= 30; i++) {
            String key = base + prefix + i;
            String line = Lang.get(viewer, key);
            // Lang.get hands back the key itself when no text exists, so a key equal to its result
            // marks the end of the sheet; at most 30 lines are read even if more exist.
            if (line.equals(key)) break;   // stops at the sheet's first missing line
            lines.add(line);
        }
        lines.add(Lang.get(viewer, "info.replay_hint",
                (isConsole(viewer) ? "" : "/") + "sylazo info command " + name));
        sendChatBlock(viewer, lines);
    }

    // a topic is always shown the first time; later only if the player replays info messages
    private void maybeShowInfo(Player player, String topic) {
        Set<String> seen = infoSeen.computeIfAbsent(player.getUniqueId(), id -> new HashSet<>());
        boolean first = !seen.contains(topic);
        // Repeated views are skipped unless the player turned on replaying info messages.
        if (!first && !getPlayerConfig(player.getUniqueId()).isReplayInfoMessages()) return;
        showInfo(player, topic, first);
        if (first) {
            seen.add(topic);
            // Saved only on a topic's first view, since that is the only time the seen set
            // changes.
            saveSylazo();
        }
    }

    // ever-Sylazo players without a chosen language keep the old default language
    private void pinDefaultLanguageForEverSylazo(String oldDefault) {
        boolean changed = false;
        for (UUID uuid : everSylazo) {
            SylazoConfig config = getPlayerConfig(uuid);
            if (config.language == null) {
                config.language = oldDefault;
                changed = true;
            }
        }
        // Saved once after the loop, and only when some language was actually pinned.
        if (changed) saveSylazo();
    }


    private void reloadLanguages() {
        // If no default_player_language is set, the older "language" setting is used, then "en".
        Lang.load(this, getConfig().getString("console_language", "en"),
                getConfig().getString("default_player_language", getConfig().getString("language", "en")));
    }

    // ---- whitelists ----------------------------------------------------------

    private void loadWhitelists() {
        loadWhitelist("white-list_sylazo.txt", sylazoWhitelist);
        loadWhitelist("white-list_super-sylazo.txt", superSylazoWhitelist);
        // a player on both lists is dropped from the Super-Sylazo list and told so
        List<UUID> conflicts = new ArrayList<>();
        for (UUID uuid : superSylazoWhitelist.keySet()) {
            if (sylazoWhitelist.containsKey(uuid)) conflicts.add(uuid);
        }
        if (conflicts.isEmpty()) return;
        String consoleLang = Lang.getConsoleLanguage();
        for (UUID uuid : conflicts) {
            String name = superSylazoWhitelist.remove(uuid);
            getLogger().warning(Lang.getIn(consoleLang, "cmd.whitelist.conflict_console", name));
            getLogger().warning(Lang.getIn(consoleLang, "cmd.whitelist.conflict_switch_hint", name));
            notifyOrQueue(uuid, "cmd.whitelist.you_conflict");
            // online players are refreshed right away
            Player conflicted = Bukkit.getPlayer(uuid);
            if (conflicted != null) {
                updateTabPrefix(conflicted);
                refreshCommandAccess(conflicted);
            }
        }
        // Written back only when a conflict was removed, so the Super-Sylazo file on disk no
        // longer lists that player.
        saveWhitelists();
    }

    private void loadWhitelist(String fileName, Map<UUID, String> target) {
        File file = new File(getDataFolder(), fileName);
        // A missing file leaves the map as it is, so a first start begins with an empty list.
        if (!file.exists()) return;
        try {
            // Each line reads "uuid:name". The name is everything after the first colon, so it may
            // hold further colons; a later line with the same UUID overwrites an earlier one.
            for (String line : Files.readAllLines(file.toPath())) {
                line = line.trim();
                if (line.isEmpty()) continue;
                int sep = line.indexOf(':');
                // A line with no colon, or one starting with a colon, has no UUID and is skipped;
                // a malformed UUID is skipped by the catch below.
                if (sep <= 0) continue;
                try { target.put(UUID.fromString(line.substring(0, sep)), line.substring(sep + 1)); }
                catch (IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            getLogger().warning("Could not load " + fileName + ": " + e.getMessage());
        }
    }

    private void saveWhitelists() {
        saveWhitelist("white-list_sylazo.txt", sylazoWhitelist);
        saveWhitelist("white-list_super-sylazo.txt", superSylazoWhitelist);
    }

    private void saveWhitelist(String fileName, Map<UUID, String> source) {
        try {
            getDataFolder().mkdirs();
            List<String> lines = new ArrayList<>();
            for (Map.Entry<UUID, String> entry : source.entrySet()) {
                lines.add(entry.getKey() + ":" + entry.getValue());
            }
            // The whole file is rewritten, in the map's insertion order; the LinkedHashMap keeps
            // players in the order they were loaded or added.
            Files.write(new File(getDataFolder(), fileName).toPath(), lines);
        } catch (Exception e) {
            getLogger().warning("Could not save " + fileName + ": " + e.getMessage());
        }
    }

    // ---- items / abilities ---------------------------------------------------

    private void giveHotbar(Player player) {
        // hotbar items are named in the player's language
        String lang = Lang.languageOf(player);
        // Clearing wipes the whole inventory, not just the hotbar, before the nine tools are
        // placed in slots 0 to 8.
        player.getInventory().clear();
        player.getInventory().setItem(0, Items.getTimeItem(lang));
        player.getInventory().setItem(1, Items.getBlockGravity(lang));
        player.getInventory().setItem(2, Items.getLightningRod(lang));
        player.getInventory().setItem(3, Items.getDrainer(lang));
        player.getInventory().setItem(4, Items.getTsunamiWater(lang));
        player.getInventory().setItem(5, Items.getTsunamiLava(lang));
        player.getInventory().setItem(6, Items.getEntityHolder(lang));
        player.getInventory().setItem(7, Items.getSnow(lang));
        player.getInventory().setItem(8, Items.getMobSwitcher(lang));
    }

    private void switchMode(Player player, boolean toMob) {
        if (toMob) {
            superMobs.setMobMode(player, true);
            superMobs.giveHotbar(player);
        } else {
            // drop the mob disguise before going back
            if (DisguiseAPI.getDisguise(player) != null) superMobs.undisguise(player, false, true, false);
            superMobs.setMobMode(player, false);
            giveHotbar(player);
        }
        showModeBar(player);
    }

    private void createTsunami(Player player, Material fluid, boolean big) {
        Vector lookDir = player.getLocation().getDirection();
        // A zero look vector cannot be normalized, so the wave then heads toward +Z.
        if (lookDir.lengthSquared() < 0.001) lookDir = new Vector(0, 0, 1);
        lookDir.normalize();

        // This is the horizontal perpendicular to the look direction. For look (0,0,1) it is
        // (-1,0,0), and up = right x look = (0,1,0).
        Vector right = new Vector(-lookDir.getZ(), 0, lookDir.getX());
        // Looking straight up or down gives a zero horizontal component, so a fixed sideways axis
        // is used instead.
        if (right.lengthSquared() < 0.001) right = new Vector(1, 0, 0);
        right.normalize();
        Vector up = right.clone().crossProduct(lookDir).normalize();

        Location center = player.getLocation();
        // A big wave is at most 19 by 12 = 228 source blocks aimed 60 blocks ahead; a small one is
        // at most 5 by 4 = 20 blocks aimed 30 ahead.
        int halfWidth = big ? 9 : 2;
        int height = big ? 12 : 4;
        int distance = big ? 60 : 30;
        Location target = center.clone().add(lookDir.clone().multiply(distance));
        Vector targetVec = target.toVector();

        List<Block> sourceBlocks = new ArrayList<>();
        for (int w = -halfWidth; w <= halfWidth; w++) {
            for (int h = 0; h < height; h++) {
                Block b = center.clone().add(right.clone().multiply(w)).add(up.clone().multiply(h)).getBlock();
                // Solid blocks are never replaced, so walls inside the wave's face leave gaps in
                // it.
                if (!b.getType().isSolid()) {
                    b.setType(fluid);
                    sourceBlocks.add(b);
                }
            }
        }

        // Lava moves one block every 3 ticks and water one block every tick.
        long delay = fluid == Material.LAVA ? 3L : 1L;
        for (Block srcBlock : sourceBlocks) {
            Vector blockVec = srcBlock.getLocation().toVector();
            Vector direction = targetVec.clone().subtract(blockVec).normalize();
            int dist = (int) Math.ceil(blockVec.distance(targetVec));

            BlockIterator iterator = new BlockIterator(player.getWorld(), blockVec, direction, 0, dist);
            if (!iterator.hasNext()) {
                // With nothing to walk along, the source block is cleared at once so no stray
                // fluid is left behind.
                if (srcBlock.getType() == fluid) srcBlock.setType(Material.AIR);
                continue;
            }

            // This is a one-element array so the repeating task can move its current block
            // forward; a plain local could not be reassigned inside the lambda.
            Block[] next = {iterator.next()};
            if (!next[0].getType().isSolid()) next[0].setType(fluid);

            // Each source block gets its own repeating task. Every tick it clears the previous
            // block only if that block still holds this fluid, then steps on, and the task cancels
            // itself once the path ends.
            Bukkit.getScheduler().runTaskTimer(this, task -> {
                if (next[0].getType() == fluid) next[0].setType(Material.AIR);
                if (iterator.hasNext()) {
                    next[0] = iterator.next();
                    if (!next[0].getType().isSolid()) next[0].setType(fluid);
                    // Only entities whose block is exactly the wave's current block are pushed;
                    // each step adds 0.6 along the path to their velocity.
                    for (Entity entity : next[0].getChunk().getEntities()) {
                        // push living entities standing in the wave's block; players only in survival
                        if (entity instanceof LivingEntity
                                && (!(entity instanceof Player target2) || target2.getGameMode() == GameMode.SURVIVAL)
                                && entity.getLocation().getBlock().equals(next[0])) {
                            entity.setVelocity(entity.getVelocity().add(direction.clone().multiply(0.6)));
                        }
                    }
                } else {
                    task.cancel();
                }
            }, delay, delay);
        }
    }

    // block locations of a filled or hollow cylinder, or of a sphere
    private List<Location> generateCircle(Location centre, int radius, int height, boolean hollow, boolean sphere) {
        List<Location> blocks = new ArrayList<>();
        int cx = centre.getBlockX(), cy = centre.getBlockY(), cz = centre.getBlockZ();
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                // A cylinder spans height layers upward from the centre's Y; a sphere ignores
                // height and uses the radius vertically.
                for (int y = sphere ? (cy - radius) : cy; y < (sphere ? (cy + radius) : (cy + height)); y++) {
                    // This is a squared distance. With radius 3, the offset (2,2) gives 8 < 9 and
                    // is kept; a hollow shape also needs at least (3-1)^2 = 4, so (1,1) with a
                    // value of 2 is dropped.
                    double dist = (cx - x) * (cx - x) + (cz - z) * (cz - z) + (sphere ? (cy - y) * (cy - y) : 0);
                    if (dist < radius * radius && !(hollow && dist < (radius - 1) * (radius - 1))) {
                        blocks.add(new Location(centre.getWorld(), x, y, z));
                    }
                }
            }
        }
        return blocks;
    }

    private Entity getLookingAt(Player player) {
        Location eye = player.getEyeLocation();
        // Searches up to 60 blocks with a 1.0 ray width. The looker, Sylazo players and merchant
        // backing entities are skipped, so a Sylazo can never target another Sylazo.
        RayTraceResult hit = player.getWorld().rayTraceEntities(eye, eye.getDirection(), 60, 1.0, entity ->
                !entity.equals(player)
                        && (!(entity instanceof Player p) || !isSylazo(p))
                        && !superMobs.isBackingMerchant(entity)
                        && (entity instanceof LivingEntity || entity instanceof Item || entity instanceof Boat
                        || entity instanceof Minecart || entity instanceof TNTPrimed
                        || entity instanceof FallingBlock || entity instanceof ExperienceOrb));
        return hit != null ? hit.getHitEntity() : null;
    }
}
