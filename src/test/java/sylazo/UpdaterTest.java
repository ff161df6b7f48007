/*
 * Checks the update check, download and patch-note cache against the shared releases server, where
 * each tag folder under RELEASES is one release. The running plug-in reports itself as 15.125.3,
 * so older releases leave it up to date and newer ones are offered. The check finishes while async
 * work runs, so the tests wait for its closing message with until.
 */
package sylazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.bukkit.craftbukkit.ReleasesServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12 and 13: updates and patch notes, with the stand-in releases server on a loopback port. */
class UpdaterTest {
    @TempDir File root;
    StandIn s;

    @BeforeEach void noReleases() throws Exception {
        // RELEASES and its server are static and shared by every test. So each test first deletes
        // the files in every tag folder and then the emptied folders.
        for (File tag : StandIn.RELEASES.listFiles()) for (File f : tag.listFiles()) Files.delete(f.toPath());
        for (File tag : StandIn.RELEASES.listFiles()) Files.delete(tag.toPath());
    }
    @AfterEach void stop() { if (s != null) s.close(); }

    /** Publishes a release: its tag folder with notes.md and one asset file holding "bytes of NAME". */
    void release(String tag, String notes, String asset) throws Exception {
        File dir = new File(StandIn.RELEASES, tag);
        dir.mkdirs();
        Files.writeString(new File(dir, "notes.md").toPath(), notes);
        if (asset != null) Files.writeString(new File(dir, asset).toPath(), "bytes of " + asset);
    }

    void start() throws Exception { s = new StandIn(root); }

    String staged() throws Exception {
        File[] files = new File(root, "plugins/update").listFiles();
        // Returns the number of staged files and the first file's text, or null when the update
        // folder is absent or empty.
        return files == null || files.length == 0 ? null : files.length + " " + Files.readString(files[0].toPath());
    }

    @Test
    void bootCheckSaysUpToDateThenACheckDownloadsANewerReleaseIntoTheUpdateFolder() throws Exception {
        release("V15.120.0", "old", "Sylazo-15.120.0.jar");
        start();
        // A hundred ticks are allowed to pass before waiting for the boot check's reply.
        s.run("wait 100");
        assertTrue(s.until("up to date").contains("Sylazo is up to date (15.125.3)."));
        release("V15.126.0", "new", "Sylazo-15.126.0.jar");
        s.run("sylazo update check");
        assertTrue(s.until("downloaded.").contains("Sylazo 15.126.0 is available (you have 15.125.3)."));
        // The jar asset's text shows that it was copied into the update folder.
        assertEquals("1 bytes of Sylazo-15.126.0.jar", staged());
        String out = s.run("sylazo update status");
        assertTrue(out.contains("Latest version: 15.126.0") && out.contains("Waiting for restart: true"), out);
    }

    @Test
    void noJarAssetAutoUpdateOffAndNoServerAnsweringAreReported() throws Exception {
        release("V15.126.0", "new", "source.zip");
        start();
        s.run("wait 100");
        assertTrue(s.until("no plug-in file").contains("This release has no plug-in file to download."));
        // Writing into the same tag folder keeps source.zip, but the release now also has a
        // plug-in file.
        release("V15.126.0", "new", "Sylazo.jar");
        s.run("sylazo config auto_update false", "sylazo update check");
        assertTrue(s.until("to download it.").contains("Automatic updates are off."));
        // With automatic updates off, the check downloads nothing.
        assertNull(staged());
        s.run("sylazo update download");
        assertTrue(s.until("downloaded.").contains("Sylazo 15.126.0 downloaded."));
        assertEquals("1 bytes of Sylazo.jar", staged());
        int port = StandIn.releases.port();
        StandIn.releases.stop();
        s.run("sylazo update check");
        assertTrue(s.until("failed").contains("Update check failed: "));
        // The repo_api property was set once with this port, so the server is restarted on the
        // same port for the tests that follow.
        StandIn.releases = ReleasesServer.start(port, StandIn.RELEASES);
    }

    @Test
    void bootCheckCachesTheNewestReleaseOfTheRunningMajorForPatchnote() throws Exception {
        release("V16.0.0", "sixteen", null);
        release("V15.126.0", "line one\nline two", null);
        release("V15.120.0", "old", null);
        start();
        assertTrue(s.run("sylazo patchnote").contains("No patch note is saved yet."));
        s.run("wait 100");
        assertTrue(s.until("saved.").contains("Patch note V15.126.0 saved."));
        String out = s.run("sylazo patchnote");
        assertTrue(out.contains("Patch note V15.126.0:") && out.contains("line one") && out.contains("line two"), out);
        // V16.0.0 belongs to another major version and is skipped, and V15.120.0 is older, so
        // V15.126.0 is the one cached.
        assertFalse(out.contains("sixteen"));
        assertTrue(Files.readString(s.data("patchnote_cache.yml").toPath()).contains("tag: V15.126.0"));
    }

    @Test
    void autoOffDeadlinesAreShownAndSwitchTheKeysOffOncePassed() throws Exception {
        s = new StandIn(root);
        long from = System.currentTimeMillis();
        // Switching auto_update off and on starts the one-hour window, and the status prints when
        // it ends.
        String out = s.run("sylazo config auto_update_duration_hours 1", "sylazo config auto_update false", "sylazo config auto_update true", "sylazo update status");
        assertTrue(StandIn.showsDeadline(out, "Auto-update switches off at: ", from, 1), out);
        s.close();
        // While the server is stopped, both deadlines are set to 1000 ms after the epoch, long
        // since passed.
        Files.writeString(s.data("update_state.yml").toPath(), "auto_update_disable_at: 1000\nauto_update_files_disable_at: 1000\n");
        s = new StandIn(root);
        // The 1201 ticks give the periodic check time to notice the passed deadlines.
        out = s.run("wait 1201");
        assertTrue(out.contains("Automatic updates were switched off") && out.contains("Automatic file repair was switched off"), out);
        String config = Files.readString(s.data("config.yml").toPath());
        assertTrue(config.contains("auto_update: false") && config.contains("auto_update_files: false"), config);
    }
}
