package sylazo.maintenance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import sylazo.Sylazo;
import sylazo.worldcontroller.util.Lang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

public class Updater {

    /**
     * The repository API base can be overridden with the sylazo.repo_api system property.
     */
    private static final String REPO_API = System.getProperty("sylazo.repo_api", "https://api.github.com/repos/example-dev/Sylazo");
    private static final int RELEASES_PAGE_SIZE = 100;

    private final Sylazo plugin;
    private final HttpClient http;
    private BukkitTask periodicTask;
    private BukkitTask toggleTask;
    /** Tag of the newest published release, remembered by the last successful check. */
    private volatile String latestKnownTag;
    /** Ensures the first check after boot also refreshes the local patch-note cache. */
    private volatile boolean patchNoteRefreshed;

    /**
     * Wall-clock deadlines (epoch millis) for the self-disabling auto features,
     * or {@code 0} when they run indefinitely. Persisted to {@code update_state.yml}
     * so an expiry scheduled before a restart still fires on the next boot.
     */
    private long autoUpdateDisableAt;
    private long autoUpdateFilesDisableAt;
    private boolean lastAutoUpdate;
    private boolean lastAutoUpdateFiles;

    public Updater(Sylazo plugin) {
        this.plugin = plugin;
        // Redirect.NORMAL follows redirects from release download URLs but never from HTTPS to
        // HTTP.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /** Starts the 6-hour poll and the 1-minute expiry watchdog. */
    public void start() {
        loadToggleState();
        // initial delay of 5 seconds
        this.periodicTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> check(null, false), 100L, 432000L);
        // 1200 ticks is one minute. This runs on the main thread because it reads and writes the
        // plugin config.
        this.toggleTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickToggles, 1200L, 1200L);
    }

    public void stop() {
        if (periodicTask != null) { periodicTask.cancel(); periodicTask = null; }
        if (toggleTask != null) { toggleTask.cancel(); toggleTask = null; }
    }

    /** Re-reads {@code update_state.yml}. */
    public void reloadState() {
        loadToggleState();
    }

    /**
     * Starts a fresh countdown for whichever toggle just flipped on and clears the
     * outstanding deadline when it flips off.
     */
    public void applySettings() {
        long now = System.currentTimeMillis();

        boolean autoUpdate = plugin.getConfig().getBoolean("auto_update", true);
        // A new deadline is set only when a toggle changes. Calling this again with the same
        // values keeps the running countdown.
        if (autoUpdate != lastAutoUpdate) {
            autoUpdateDisableAt = autoUpdate
                    ? deadlineFrom(now, "auto_update_duration_hours") : 0L;
            lastAutoUpdate = autoUpdate;
        }

        boolean autoFiles = plugin.getConfig().getBoolean("auto_update_files", true);
        if (autoFiles != lastAutoUpdateFiles) {
            autoUpdateFilesDisableAt = autoFiles
                    ? deadlineFrom(now, "auto_update_files_duration_hours") : 0L;
            lastAutoUpdateFiles = autoFiles;
        }

        saveToggleState();
    }

    /** Returns now + the configured hours when positive, otherwise the {@code 0} "no expiry" sentinel. */
    private long deadlineFrom(long now, String hoursKey) {
        int hours = plugin.getConfig().getInt(hoursKey, 0);
        // The long literal makes the multiplication run in long, so large hour values do not
        // overflow int. For example, 24 hours gives 86,400,000 ms. Zero or negative hours mean no
        // expiry.
        return hours > 0 ? now + hours * 3600_000L : 0L;
    }

    /** Watchdog that switches a feature off in the config once its deadline passes. */
    private void tickToggles() {
        long now = System.currentTimeMillis();

        // The deadline only fires while the feature is still on. If it was already switched off by
        // hand, nothing is written here.
        if (plugin.getConfig().getBoolean("auto_update", true)
                && autoUpdateDisableAt > 0 && now >= autoUpdateDisableAt) {
            plugin.getConfig().set("auto_update", false);
            plugin.saveConfig();
            autoUpdateDisableAt = 0L;
            lastAutoUpdate = false; // already acted on; keep applySettings quiet
            saveToggleState();
            notify(null, "cmd.update.auto_disabled");
        }

        if (plugin.getConfig().getBoolean("auto_update_files", true)
                && autoUpdateFilesDisableAt > 0 && now >= autoUpdateFilesDisableAt) {
            plugin.getConfig().set("auto_update_files", false);
            plugin.saveConfig();
            autoUpdateFilesDisableAt = 0L;
            lastAutoUpdateFiles = false;
            saveToggleState();
            notify(null, "cmd.files.auto_disabled");
        }
    }

    private File toggleStateFile() {
        return new File(plugin.getDataFolder(), "update_state.yml");
    }

    private void loadToggleState() {
        // Both deadlines reset to 0 first, so a missing file or key means no expiry.
        autoUpdateDisableAt = 0L;
        autoUpdateFilesDisableAt = 0L;
        File file = toggleStateFile();
        if (file.exists()) {
            YamlConfiguration state = YamlConfiguration.loadConfiguration(file);
            autoUpdateDisableAt = state.getLong("auto_update_disable_at", 0L);
            autoUpdateFilesDisableAt = state.getLong("auto_update_files_disable_at", 0L);
        }
        // Seed the previous-state baseline from the current config so a deadline
        // carried across a restart is not cleared by the first applySettings() call.
        lastAutoUpdate = plugin.getConfig().getBoolean("auto_update", true);
        lastAutoUpdateFiles = plugin.getConfig().getBoolean("auto_update_files", true);
    }

    private void saveToggleState() {
        try {
            plugin.getDataFolder().mkdirs();
            YamlConfiguration state = new YamlConfiguration();
            state.set("auto_update_disable_at", autoUpdateDisableAt);
            state.set("auto_update_files_disable_at", autoUpdateFilesDisableAt);
            state.save(toggleStateFile());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save update_state.yml: " + e.getMessage());
        }
    }

    /** Epoch millis the auto-update deadline fires at, or {@code 0} when indefinite. */
    public long autoUpdateDisableAtMillis() {
        return autoUpdateDisableAt;
    }

    /** Epoch millis the auto-file-update deadline fires at, or {@code 0} when indefinite. */
    public long autoUpdateFilesDisableAtMillis() {
        return autoUpdateFilesDisableAt;
    }

    /** Manual check. Runs off the main thread; results are reported to the sender
     *  on the main thread. */
    public void checkAsync(CommandSender feedback, boolean forceDownload) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> check(feedback, forceDownload));
    }

    public String latestKnownTag() {
        return latestKnownTag;
    }

    /** True once the plugin jar has been staged in the update folder and a restart
     *  is required to apply it. */
    public boolean updatePending() {
        // The staged file uses the running jar's file name, which is the name the server's update
        // folder matches on restart.
        return new File(Bukkit.getUpdateFolderFile(), plugin.pluginJarFile().getName()).exists();
    }

    private void check(CommandSender feedback, boolean forceDownload) {
        if (!patchNoteRefreshed) {
            patchNoteRefreshed = true;
            // Refresh the patch-note cache once per boot; its failures are reported
            // separately and do not stop the update check below.
            refreshPatchNoteCache();
        }

        // The first check after boot and manual checks report failures and
        // "up to date"; later unattended polls stay quiet about those.
        boolean quiet = feedback == null && bootCheckDone;
        // This is set after computing quiet, so the very first check, even an unattended one,
        // still reports failures and up-to-date.
        bootCheckDone = true;

        JsonObject release;
        try {
            release = fetchJson(REPO_API + "/releases/latest").getAsJsonObject();
        } catch (Exception e) {
            if (!quiet) notify(feedback, "cmd.update.failed", reason(e));
            return;
        }

        String latestTag = release.get("tag_name").getAsString();
        // This is recorded before the version comparison, so it also holds the tag when the local
        // version is equal or newer.
        latestKnownTag = latestTag;
        String current = plugin.getPluginMeta().getVersion();

        // A result of zero or less means the local version is the same or newer, so nothing is
        // downloaded.
        if (compareVersions(latestTag, current) <= 0) {
            if (!quiet) notify(feedback, "cmd.update.up_to_date", current);
            return;
        }

        String stripped = stripTag(latestTag);
        // Unlike failures and up-to-date, an available update is announced even on quiet polls.
        notify(feedback, "cmd.update.available", stripped, current);

        boolean autoUpdate = plugin.getConfig().getBoolean("auto_update", true);
        // forceDownload lets a manual request download even while auto_update is off.
        if (!autoUpdate && !forceDownload) {
            notify(feedback, "cmd.update.disabled_hint");
            return;
        }

        JsonObject asset = findJarAsset(release);
        if (asset == null) {
            notify(feedback, "cmd.update.no_asset");
            return;
        }

        File target = new File(Bukkit.getUpdateFolderFile(), plugin.pluginJarFile().getName());
        // Skip a download that is already staged with the expected size.
        if (target.exists() && target.length() == asset.get("size").getAsLong()) {
            notify(feedback, "cmd.update.already_downloaded", stripped);
            return;
        }

        try {
            download(asset.get("browser_download_url").getAsString(), target);
        } catch (Exception e) {
            notify(feedback, "cmd.update.download_failed", reason(e));
            return;
        }

        notify(feedback, "cmd.update.downloaded", stripped);
    }

    private File patchNoteCacheFile() {
        return new File(plugin.getDataFolder(), "patchnote_cache.yml");
    }

    /**
     * Stores the newest GitHub release matching the local major version in
     * {@code patchnote_cache.yml}. Failures are reported to the console and skipped.
     */
    private void refreshPatchNoteCache() {
        // This reads the first dot segment of the local version, so "V1.4.2" gives "1".
        String major = stripTag(plugin.getPluginMeta().getVersion()).split("\\.")[0];
        JsonObject release;
        try {
            release = findMajorRelease(major);
        } catch (Exception e) {
            notify(null, "cmd.patchnote.fetch_failed", reason(e));
            return; // keep the existing cache
        }
        if (release == null) {
            notify(null, "cmd.patchnote.no_release", "V" + major);
            return;
        }

        String tag = release.get("tag_name").getAsString();
        String body = release.get("body") == null || release.get("body").isJsonNull()
                ? "" : release.get("body").getAsString();

        File cacheFile = patchNoteCacheFile();
        YamlConfiguration cache = cacheFile.exists()
                ? YamlConfiguration.loadConfiguration(cacheFile) : new YamlConfiguration();
        String oldTag = cache.getString("tag");
        // When both the tag and the body are unchanged, the file is not rewritten.
        if (tag.equals(oldTag) && body.equals(cache.getString("body", ""))) {
            notify(null, "cmd.patchnote.cache_up_to_date", tag);
            return;
        }

        cache.set("tag", tag);
        cache.set("body", body);
        try {
            plugin.getDataFolder().mkdirs();
            cache.save(cacheFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save patchnote_cache.yml: " + e.getMessage());
            return;
        }
        // A missing old tag means this is the first save of the cache.
        notify(null, oldTag != null ? "cmd.patchnote.cache_updated" : "cmd.patchnote.cache_saved", tag);
    }

    /** The newest release whose tag shares {@code major} (e.g. every {@code V1.*}). */
    private JsonObject findMajorRelease(String major) throws Exception {
        for (int page = 1; ; page++) {
            JsonElement element = fetchJson(
                    REPO_API + "/releases?per_page=" + RELEASES_PAGE_SIZE + "&page=" + page);
            // A response that is not an array ends the search with no match instead of throwing.
            if (!element.isJsonArray()) return null;
            JsonArray releases = element.getAsJsonArray();
            if (releases.isEmpty()) return null;
            for (JsonElement e : releases) {
                JsonObject release = e.getAsJsonObject();
                String tag = stripTag(release.get("tag_name").getAsString());
                // Matching the exact major or major plus a dot keeps major "1" from matching tags
                // like "10.0".
                if (tag.equals(major) || tag.startsWith(major + ".")) return release;
            }
            // A full page means older releases may follow; keep paging until the end.
            if (releases.size() < RELEASES_PAGE_SIZE) return null;
        }
    }

    /** Sends the cached patch note to {@code sender}. Local only — never touches the network. */
    public void showPatchNote(CommandSender sender) {
        File cacheFile = patchNoteCacheFile();
        if (!cacheFile.exists()) {
            sender.sendMessage(Lang.get(sender, "cmd.patchnote.unavailable"));
            return;
        }
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(cacheFile);
        String tag = cache.getString("tag");
        if (tag == null) {
            sender.sendMessage(Lang.get(sender, "cmd.patchnote.unavailable"));
            return;
        }
        sender.sendMessage(Lang.get(sender, "cmd.patchnote.header", tag));
        String body = cache.getString("body", "");
        // Both CRLF and LF line endings from release bodies split into separate lines.
        for (String line : body.split("\r?\n")) {
            sender.sendMessage(ChatColor.GRAY + line);
        }
    }

    /** Set after the first check; later unattended checks stay quiet. */
    private volatile boolean bootCheckDone;

    /** Picks the first {@code .jar} out of the release assets. */
    private static JsonObject findJarAsset(JsonObject release) {
        JsonArray assets = release.getAsJsonArray("assets");
        if (assets == null) return null;
        for (JsonElement e : assets) {
            JsonObject asset = e.getAsJsonObject();
            // The first asset whose name ends in ".jar" wins, and the match is case-sensitive.
            if (asset.get("name").getAsString().endsWith(".jar")) return asset;
        }
        return null;
    }

    private void download(String url, File target) throws Exception {
        target.getParentFile().mkdirs();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Accept", "application/octet-stream")
                .header("User-Agent", "Sylazo-Plugin")
                .timeout(Duration.ofMinutes(2))
                .GET().build();
        // The body is streamed straight to disk rather than held in memory.
        HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // The unread body is closed so the connection is released before throwing.
            response.body().close();
            throw new IllegalStateException("HTTP " + response.statusCode());
        }
        // The download goes to a ".part" file first and is then moved onto the target. A cut-off
        // transfer therefore never leaves a partial jar under the name that updatePending() and
        // the size check look for.
        File partFile = new File(target.getParentFile(), target.getName() + ".part");
        try (InputStream in = response.body()) {
            Files.copy(in, partFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(partFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    JsonElement fetchJson(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "Sylazo-Plugin")
                .timeout(Duration.ofSeconds(20))
                .GET().build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 is thrown as an exception. The caller turns it into a failure
        // message.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + response.statusCode());
        }
        return JsonParser.parseString(response.body());
    }

    /** Removes a leading {@code V} from a release tag, leaving the plugin.yml version. */
    public static String stripTag(String tag) {
        // Only a single leading V or v is removed, so "V1.2" becomes "1.2".
        return (tag.startsWith("V") || tag.startsWith("v")) ? tag.substring(1) : tag;
    }

    /**
     * Compares two version strings segment-by-segment using BigInteger so arbitrarily
     * long digit runs (and values past {@code Long.MAX_VALUE}) compare correctly.
     */
    public static int compareVersions(String a, String b) {
        String[] left = stripTag(a).split("\\.");
        String[] right = stripTag(b).split("\\.");
        // A side with fewer segments is padded with zeros, so "1.2" and "1.2.0" compare equal,
        // while "1.10" is newer than "1.9".
        int length = Math.max(left.length, right.length);
        for (int i = 0; i < length; i++) {
            BigInteger va = i < left.length ? parseSegment(left[i]) : BigInteger.ZERO;
            BigInteger vb = i < right.length ? parseSegment(right[i]) : BigInteger.ZERO;
            int comparison = va.compareTo(vb);
            if (comparison != 0) return comparison;
        }
        return 0;
    }

    private static BigInteger parseSegment(String segment) {
        String trimmed = segment.trim();
        int end = 0;
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) end++;
        // Only the leading digit run of a segment counts, so "3-beta" parses as 3, and a segment
        // with no leading digit, such as "rc1" or an empty one, parses as 0.
        return end == 0 ? BigInteger.ZERO : new BigInteger(trimmed.substring(0, end));
    }

    private static String reason(Exception e) {
        // When an exception has no message, its class name is shown instead.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /**
     * Sends a translated message on the main thread. Null sender means the console;
     * for a remote RCON sender the message is also written to the server log with
     * colours stripped.
     */
    private void notify(CommandSender feedback, String key, String... args) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The console sender is looked up inside the main-thread task.
            CommandSender target = feedback != null ? feedback : Bukkit.getConsoleSender();
            target.sendMessage(Lang.get(target, key, args));
            if (target instanceof RemoteConsoleCommandSender) {
                plugin.getLogger().info(ChatColor.stripColor(Lang.get(Bukkit.getConsoleSender(), key, args)));
            }
        });
    }
}
