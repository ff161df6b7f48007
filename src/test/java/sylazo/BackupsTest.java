package sylazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: backups, typed at the stand-in console. */
class BackupsTest {
    @TempDir File root;

    @Test
    void backupNowThenRestoreAtTheNextStart() throws Exception {
        StandIn s = new StandIn(root);
        s.run("join Alex", "sylazo whitelist sylazo add Alex", "sylazo backup now");
        // until returns once the closing "files)." text appears. The regex then keeps only the
        // archive name from the "Backup ... saved" line.
        String name = s.until("files).").replaceAll("(?s).*Backup (backup_\\S+\\.zip) saved.*", "$1");
        try (ZipFile zip = new ZipFile(s.data("backups/" + name))) {
            assertTrue(zip.getEntry("white-list_sylazo.txt") != null && zip.getEntry("config.yml") != null);
            // The archive must not hold earlier backups.
            assertTrue(zip.stream().noneMatch(e -> e.getName().startsWith("backups/")));
        }
        // Alex is removed after the backup, so it shows whether the restore brings him back.
        s.run("sylazo whitelist sylazo remove Alex");
        assertTrue(s.run("sylazo backup restore " + name, "sylazo backup status").contains("Restore at next start: " + name));
        s.close();
        // A new StandIn on the same root acts as a restart, and this is when the pending restore
        // is applied.
        s = new StandIn(root);
        assertTrue(s.run("sylazo whitelist sylazo list").contains("Sylazo whitelist: Alex"));
        assertTrue(s.run("sylazo backup").contains("Restore at next start: none"));
        s.close();
    }

    @Test
    void aFailedBackupLeavesNoArchiveBehind() throws Exception {
        StandIn s = new StandIn(root);
        // A link whose target does not exist makes reading the folder fail partway through the
        // backup.
        Files.createSymbolicLink(s.data("lost.yml").toPath(), java.nio.file.Path.of("missing.yml"));
        s.run("sylazo backup now");
        assertTrue(s.until("Backup failed").contains("Backup failed"));
        assertTrue(s.run("sylazo backup status").contains("Stored backups: 0"));
        s.close();
    }

    @Test
    void badInputIsRefusedAndADurationShowsItsDeadline() throws Exception {
        StandIn s = new StandIn(root);
        long from = System.currentTimeMillis();
        String out = s.run("sylazo backup enable 0", "sylazo backup restore nothing.zip", "sylazo backup restore ../config.yml",
                "sylazo backup restore cancel", "sylazo backup enable 2", "sylazo backup status");
        assertTrue(out.contains("The duration must be a whole number of hours, at least 1."), out);
        // A name that leads out of the backups folder is answered as unknown, like any other
        // unknown name.
        assertTrue(out.contains("No backup named 'nothing.zip'.") && out.contains("No backup named '../config.yml'."), out);
        assertTrue(out.contains("No restore is pending.") && out.contains("Automatic backups enabled for 2 hours."), out);
        // The deadline is checked against both the start time and the current time, so the check
        // still passes if a minute boundary is crossed during the run.
        assertTrue(StandIn.showsDeadline(out, "Switches off at: ", from, 2), out);
        assertTrue(s.run("sylazo backup disable", "sylazo backup").contains("Enabled: false"));
        s.close();
    }

    @Test
    void theMinuteTimerBacksUpAndOnlyTheNewestArchivesAreKept() throws Exception {
        StandIn s = new StandIn(root);
        s.data("backups").mkdirs();
        for (String old : new String[] {"2001", "2002", "2003"}) Files.write(s.data("backups").toPath().resolve("backup_" + old + "-01-01_00-00-00.zip"), new byte[0]);
        // Enabling takes one tick and 1199 more follow, 1200 in all, which is one minute at 20
        // ticks a second.
        s.run("sylazo config backup_retention 2", "sylazo backup enable", "wait 1199");
        assertTrue(s.until("files).").contains("Backup started..."));
        String[] kept = s.data("backups").list();
        Arrays.sort(kept);
        assertEquals(2, kept.length);
        // The three old archives plus the new one are cut down to the two newest. These are the
        // 2003 archive and the new one, which sorts after it.
        assertEquals("backup_2003-01-01_00-00-00.zip", kept[0]);
        s.close();
    }
}
