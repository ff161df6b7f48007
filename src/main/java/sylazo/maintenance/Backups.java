/*
 * Takes timed zip snapshots of the plugin's data folder and records a one-shot restore choice. A
 * repeating scheduler task runs tick, which reads the backup_enabled config switch, enforces an
 * optional auto-disable deadline and calls runBackupNow once the configured interval has passed.
 * The archive is written on an async thread and the result is handed back to the main thread.
 * Runtime state (last backup time, disable deadline, pending restore name) lives in
 * backup_state.yml, apart from user config, and is rewritten after each change. scheduleRestore
 * only records a name; the static applyPendingRestore later wipes the data folder except backups
 * and extracts that archive.
 */
package sylazo.maintenance;

import sylazo.Sylazo;
import sylazo.worldcontroller.util.Lang;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

public class Backups {

    private final Sylazo plugin;
    private BukkitTask checkTask;
    /**
     * Epoch millis of the last successful backup; 0 means none yet, which makes tick start a
     * backup at its next check.
     */
    private long lastBackup;
    /**
     * Otherwise an epoch-millis deadline after which tick switches backups off.
     */
    private long disableAt; // 0 = never auto-disable
    private String restorePending; // archive name to restore
    /**
     * Config switch value last seen, so applySettings can tell a real change from a repeated call.
     */
    private boolean lastEnabled;
    /**
     * Blocks overlapping backups; set in runBackupNow and cleared only inside main-thread
     * callbacks once the async work ends.
     */
    private boolean running;

    public Backups(Sylazo plugin) {
        this.plugin = plugin;
    }

    public void start() {
        loadState();
        // 1200 ticks is one minute at the server's 20 ticks per second, so the first check comes
        // after a minute and intervals are honoured to within a minute.
        checkTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1200L, 1200L);
    }

    /**
     * Only the periodic check is cancelled; an async backup already under way still finishes.
     */
    public void stop() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
    }

    /** Re-reads persisted state. */
    public void reloadState() {
        // loadState resets every field first, so unsaved in-memory values are replaced by the file
        // or by defaults.
        loadState();
    }

    /**
     * Picks up a change of the {@code backup_enabled} config switch made outside
     * {@link #enable}/{@link #disable} and starts or clears the
     * {@code backup_duration_hours} auto-disable timer accordingly.
     */
    public void applySettings() {
        boolean enabled = plugin.getConfig().getBoolean("backup_enabled", false);
        // Returning on no change keeps a running deadline from being restarted by every call.
        if (enabled == lastEnabled) {
            return;
        }
        if (enabled) {
            int duration = plugin.getConfig().getInt("backup_duration_hours", 0);
            // The long literal makes the product long: 6 hours gives now + 21,600,000 ms; 0 or a
            // negative duration means no deadline.
            disableAt = duration > 0 ? System.currentTimeMillis() + duration * 3600000L : 0L;
        } else {
            disableAt = 0L;
        }
        lastEnabled = enabled;
        saveState();
    }

    public void enable(Integer durationHours) {
        plugin.getConfig().set("backup_enabled", true);
        plugin.saveConfig();
        // A null argument falls back to the configured duration; an explicit value is not written
        // to config.
        int duration = durationHours != null ? durationHours : plugin.getConfig().getInt("backup_duration_hours", 0);
        disableAt = duration > 0 ? System.currentTimeMillis() + duration * 3600000L : 0L;
        lastEnabled = true;
        saveState();
    }

    public void disable() {
        plugin.getConfig().set("backup_enabled", false);
        plugin.saveConfig();
        disableAt = 0L;
        lastEnabled = false;
        saveState();
    }

    /** Creates a zip snapshot of the data folder, off the main thread. */
    public void runBackupNow(CommandSender feedback) {
        // tick passes null, so automatic backups report to the console.
        CommandSender target = feedback != null ? feedback : Bukkit.getConsoleSender();
        if (running) {
            notify(target, "cmd.backup.in_progress");
            return;
        }
        running = true;
        // Runs on the calling thread before the async copy starts, so the files on disk match
        // memory when they are read.
        plugin.saveSylazo(); // flush in-memory state so the snapshot is consistent
        notify(target, "cmd.backup.started");

        final File data = plugin.getDataFolder();
        final File dir = new File(data, "backups");
        // The zero-padded timestamp makes names sort chronologically, which pruneOldBackups and
        // backupNames rely on.
        final String name = "backup_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".zip";
        final File zipFile = new File(dir, name);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final int files;
            try {
                dir.mkdirs();
                files = createZip(data, zipFile);
            } catch (Exception e) {
                // A partial archive is no backup: it is removed so it is neither listed nor restored.
                zipFile.delete();
                // Some exceptions carry no message, so the class name is reported instead.
                final String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                // Back on the main thread so running and the sender are only touched there.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    running = false;
                    notify(target, "cmd.backup.failed", reason);
                });
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                running = false;
                lastBackup = System.currentTimeMillis();
                saveState();
                // Pruning runs after the new archive exists, so it counts toward the retention
                // limit.
                pruneOldBackups();
                notify(target, "cmd.backup.done", name, String.valueOf(files));
            });
        });
    }

    private void tick() {
        long now = System.currentTimeMillis();
        boolean enabled = plugin.getConfig().getBoolean("backup_enabled", false);
        // The deadline is checked first and returns, so no backup starts in the same tick that
        // switches backups off.
        if (enabled && disableAt > 0 && now >= disableAt) {
            // Reached the end of an auto-disable window: turn it off.
            plugin.getConfig().set("backup_enabled", false);
            plugin.saveConfig();
            disableAt = 0L;
            lastEnabled = false;
            saveState();
            notify(Bukkit.getConsoleSender(), "cmd.backup.auto_disabled");
            return;
        }
        if (!enabled) {
            return;
        }
        // Clamped to at least one hour; the default 24 gives 86,400,000 ms, so a backup at time T
        // is followed by the next at the first check at or after T + 86,400,000.
        long intervalMs = Math.max(1, plugin.getConfig().getInt("backup_interval_hours", 24)) * 3600000L;
        if (lastBackup == 0 || now - lastBackup >= intervalMs) {
            runBackupNow(null);
        }
    }

    /**
     * Zips all files under {@code dataFolder} (excluding {@code backups/} and
     * {@code patchnote_cache.yml}). Returns the file count.
     */
    private int createZip(File dataFolder, File zipFile) throws IOException {
        // An IOException here leaves a partial archive, which runBackupNow deletes.
        Path root = dataFolder.toPath();
        Path backupsDir = root.resolve("backups");
        Path patchNoteCache = root.resolve("patchnote_cache.yml");
        int count = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
             Stream<Path> walk = Files.walk(root)) {
            // The cast adapts the stream's iterator for a for-each loop; the try-with-resources
            // block still closes the stream.
            for (Path path : (Iterable<Path>) walk::iterator) {
                // Path.startsWith compares whole name elements, so only the backups folder itself
                // is skipped, not a sibling such as backups2; directories get no entries, so empty
                // folders are not archived.
                if (Files.isDirectory(path) || path.startsWith(backupsDir) || path.equals(patchNoteCache)) {
                    continue;
                }
                // Entry names are relative to the data folder with forward slashes, as zip paths
                // use, even when the platform separator is a backslash.
                zip.putNextEntry(new ZipEntry(root.relativize(path).toString().replace('\\', '/')));
                Files.copy(path, zip);
                zip.closeEntry();
                count++;
            }
        }
        return count;
    }

    /** Deletes the oldest backups beyond {@code backup_retention}. */
    private void pruneOldBackups() {
        // At least one archive is always kept; with 12 archives and retention 10, indexes 0 and 1
        // (the two oldest) are deleted.
        int retention = Math.max(1, plugin.getConfig().getInt("backup_retention", 10));
        File[] zips = listZips();
        // listFiles returns null when the backups folder does not exist.
        if (zips == null || zips.length <= retention) {
            return;
        }
        // names embed yyyy-MM-dd_HH-mm-ss, so lexicographic order is chronological
        Arrays.sort(zips, Comparator.comparing(File::getName));
        for (int i = 0; i < zips.length - retention; i++) {
            zips[i].delete();
        }
    }

    private File[] listZips() {
        File dir = new File(plugin.getDataFolder(), "backups");
        // Only names with both the prefix and the suffix count, so other files in the folder are
        // neither listed nor pruned.
        return dir.listFiles((d, n) -> n.startsWith("backup_") && n.endsWith(".zip"));
    }

    public long lastBackupMillis() {
        return lastBackup;
    }

    public long disableAtMillis() {
        return disableAt;
    }

    /** Projected time of the next auto-backup (lastBackup + interval), or now if never run. */
    public long nextBackupMillis() {
        long intervalMs = Math.max(1, plugin.getConfig().getInt("backup_interval_hours", 24)) * 3600000L;
        // Uses the same clamped interval as tick; with no backup yet it returns the current time,
        // matching tick's immediate backup.
        return lastBackup == 0 ? System.currentTimeMillis() : lastBackup + intervalMs;
    }

    public int backupCount() {
        File[] zips = listZips();
        return zips == null ? 0 : zips.length;
    }

    // ---- persisted runtime state (not user config) ----

    private File stateFile() {
        return new File(plugin.getDataFolder(), "backup_state.yml");
    }

    private void loadState() {
        // Defaults are set first, so a missing file or missing key leaves zero or null.
        lastBackup = 0L;
        disableAt = 0L;
        restorePending = null;
        File file = stateFile();
        if (file.exists()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            lastBackup = yaml.getLong("last_backup", 0L);
            disableAt = yaml.getLong("disable_at", 0L);
            restorePending = yaml.getString("restore_pending");
        }
        // Taken from config rather than the state file, since the switch is stored only there.
        lastEnabled = plugin.getConfig().getBoolean("backup_enabled", false);
    }

    private void saveState() {
        try {
            plugin.getDataFolder().mkdirs();
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("last_backup", lastBackup);
            yaml.set("disable_at", disableAt);
            // A null value removes the key, so no restore marker is written.
            yaml.set("restore_pending", restorePending);
            yaml.save(stateFile());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save backup_state.yml: " + e.getMessage());
        }
    }

    /** Marks a backup as the one to restore. */
    public void scheduleRestore(String archiveName) {
        // The name is stored as given; applyPendingRestore later refuses names with separators or
        // that are not an existing file.
        restorePending = archiveName;
        saveState();
    }

    /** Cancels a pending restore. @return true if one was pending */
    public boolean cancelRestore() {
        if (restorePending == null) {
            return false;
        }
        restorePending = null;
        saveState();
        return true;
    }

    public String pendingRestore() {
        return restorePending;
    }

    /** True if a restore archive with this name exists in the backups directory. */
    public boolean backupExists(String archiveName) {
        // Rejecting separators keeps the name inside the backups folder.
        if (archiveName.contains("/") || archiveName.contains("\\")) {
            return false;
        }
        return new File(new File(plugin.getDataFolder(), "backups"), archiveName).isFile();
    }

    /** Sorted (newest first) names of all backup archives. */
    public List<String> backupNames() {
        File[] zips = listZips();
        List<String> names = new ArrayList<>();
        if (zips != null) {
            // Reversed name order puts the newest timestamp first.
            Arrays.sort(zips, Comparator.comparing(File::getName).reversed());
            for (File zip : zips) {
                names.add(zip.getName());
            }
        }
        return names;
    }

    /**
     * Applies a pending restore: wipes the live data, re-extracts the chosen
     * archive and clears the marker.
     *
     * @return the restored archive name, or null if nothing was applied
     */
    public static String applyPendingRestore(Sylazo plugin) {
        // Being static, it reads the state file directly instead of using instance fields.
        File state = new File(plugin.getDataFolder(), "backup_state.yml");
        if (!state.exists()) {
            return null;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(state);
        String pending = yaml.getString("restore_pending");
        if (pending == null || pending.isEmpty()) {
            return null;
        }
        // The marker is cleared and saved before extraction, so a restore that fails is not tried
        // again.
        yaml.set("restore_pending", null);
        try {
            yaml.save(state);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save backup_state.yml: " + e.getMessage());
        }

        File zip = new File(new File(plugin.getDataFolder(), "backups"), pending);
        if (pending.contains("/") || pending.contains("\\") || !zip.isFile()) {
            plugin.getLogger().warning("Could not restore backup " + pending + ": archive not found.");
            return null;
        }
        // The archive is opened before anything is deleted, so one that cannot be opened leaves
        // the live data untouched.
        try (ZipFile zipFile = new ZipFile(zip)) {
            wipeExceptBackups(plugin.getDataFolder());
            extractZip(zipFile, plugin.getDataFolder());
        } catch (Exception e) {
            plugin.getLogger().warning("Could not restore backup " + pending + ": " + e.getMessage());
            return null;
        }
        // The archived backup_state.yml still carries restore_pending; clear it so the
        // restore does not loop forever.
        File restoredState = new File(plugin.getDataFolder(), "backup_state.yml");
        // After the wipe, this file exists only if the archive contained one.
        if (restoredState.exists()) {
            YamlConfiguration restored = YamlConfiguration.loadConfiguration(restoredState);
            if (restored.contains("restore_pending")) {
                restored.set("restore_pending", null);
                try {
                    restored.save(restoredState);
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not save backup_state.yml: " + e.getMessage());
                }
            }
        }
        return pending;
    }

    /** Deletes every top-level entry of the data folder except the backups directory. */
    private static void wipeExceptBackups(File dataFolder) {
        File[] files = dataFolder.listFiles();
        // listFiles returns null when the folder is missing or not a directory.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only a directory named backups is kept; a plain file with that name is deleted.
            if (file.isDirectory() && file.getName().equals("backups")) {
                continue;
            }
            deleteRecursively(file);
        }
    }

    private static void deleteRecursively(File file) {
        // Children go first because a directory must be empty before File.delete can remove it;
        // plain files return null here, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private static void extractZip(ZipFile zipFile, File targetDir) throws IOException {
        // The root is made absolute and normalized so the startsWith check below compares like
        // with like.
        Path root = targetDir.toPath().toAbsolutePath().normalize();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // An entry such as ../x normalizes to a path beside the data folder, fails the check
            // and is skipped.
            Path target = root.resolve(entry.getName()).normalize();
            if (!target.startsWith(root)) {
                continue; // zip-slip guard
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                // Parents are created per file because createZip writes no directory entries.
                Files.createDirectories(target.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void notify(CommandSender target, String key, String... args) {
        target.sendMessage(Lang.get(target, key, args));
        // Messages to a remote console are also written to the server log, with colour codes
        // stripped.
        if (target instanceof RemoteConsoleCommandSender) {
            plugin.getLogger().info(ChatColor.stripColor(Lang.get(Bukkit.getConsoleSender(), key, args)));
        }
    }
}
