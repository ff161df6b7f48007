/*
 * Checks what enabling and disabling the plug-in write to disk. Also checks that the legacy
 * sylazo.txt store is moved into players.yml on a start that can write that file.
 */
package sylazo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir File root;

    @Test
    void enableWritesTheDataFilesAndDisableSavesTheRest() throws Exception {
        StandIn s = new StandIn(root);
        for (String f : new String[] {"config.yml", "lang/en.yml", "config_control.yml"}) assertTrue(s.data(f).isFile(), f);
        // 10 is the retention written by default.
        assertTrue(Files.readString(s.data("config.yml").toPath()).contains("backup_retention: 10"));
        s.run("join Alex", "sylazo add Alex");
        s.close();
        assertTrue(Files.readString(s.data("players.yml").toPath()).contains("name: Alex"));
    }

    @Test
    void theLegacyStoreIsMigratedIntoPlayersYml() throws Exception {
        File legacy = new File(root, "plugins/Sylazo/sylazo.txt");
        legacy.getParentFile().mkdirs();
        // The single legacy line holds Alex's offline UUID and, last, the previous game mode that
        // is checked below.
        Files.writeString(legacy.toPath(), org.bukkit.craftbukkit.CraftServer.offlineUuid("Alex") + ":mob:ADVENTURE\n");
        // While players.yml cannot be written, the legacy store stays for the next start.
        java.nio.file.Path unwritable = Files.createSymbolicLink(new File(legacy.getParentFile(), "players.yml").toPath(), java.nio.file.Path.of("missing/players.yml"));
        new StandIn(root).close();
        assertTrue(legacy.exists());
        // Removing the link lets the next start write players.yml and delete the legacy file.
        Files.delete(unwritable);
        try (StandIn s = new StandIn(root)) {
            assertTrue(s.run("sylazo data all").contains("sylazo=true, rank=unlisted"));
            assertTrue(!legacy.exists() && Files.readString(s.data("players.yml").toPath()).contains("previous_gamemode: ADVENTURE"));
        }
    }
}
