package sylazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2-10 and 14-16, typed at the stand-in console. */
class CommandsTest {
    @TempDir File root;
    StandIn s;

    @BeforeEach void start() throws Exception { s = new StandIn(root); s.run("join Alex", "join Bob"); }
    @AfterEach void stop() { if (s != null) s.close(); }

    @Test
    void whitelistsAreKeptApartWrittenAndReadBackAfterARestart() throws Exception {
        // Alex on the Sylazo whitelist cannot also go on the super list, while Bob can still be
        // added to it.
        String out = s.run("sylazo whitelist sylazo add Alex", "sylazo whitelist super-sylazo add Alex", "sylazo whitelist super-sylazo add Bob");
        assertTrue(out.contains("Alex was added to the Sylazo whitelist."));
        assertTrue(out.contains("Alex is on the other whitelist."));
        // Alex is switched to the other list while offline, and he is told of the move on his next
        // join.
        s.run("quit Alex", "sylazo whitelist switch Alex");
        s.close();
        // After shutdown the Sylazo list file is empty because Alex moved. strip ignores a
        // trailing line break.
        assertEquals("", Files.readString(s.data("white-list_sylazo.txt").toPath()).strip());
        s = new StandIn(root);
        // Alex now comes after Bob, because he was added to this list later.
        assertTrue(s.run("sylazo whitelist super-sylazo list").contains("Super-Sylazo whitelist: Bob, Alex"));
        assertTrue(s.run("join Alex", "wait 60").contains("[to Alex] You were moved to the Super-Sylazo whitelist."));
    }

    @Test
    void addGivesTheToolsAndHidesAndRemoveGivesEverythingBack() {
        s.run("sylazo whitelist sylazo add Alex", "give Alex stone 5");
        // Entering Sylazo mode replaces the inventory with the tools in slots 0 and 8 and hides
        // Alex from Bob.
        String out = s.run("as Alex sylazo add Alex", "wait 2", "inv Alex", "state Alex");
        assertTrue(out.contains("slot 0: clock \"Time Controller\"") && out.contains("slot 8: gold_ingot \"Mob Mode\""), out);
        assertTrue(out.contains("creative, health 20.0/20.0, night_vision, not disguised, tab name \"[Sylazo] Alex\", may use /sylazo, "
                + "team nocollide, bar \"World mode\", hidden from Bob"), out);
        // Bob is shown a leave message even though Alex stays online.
        assertTrue(out.contains("[to Bob] Alex left the game"));
        out = s.run("as Alex sylazo remove Alex", "wait 2", "inv Alex", "state Alex");
        // Leaving the mode gives back the stashed stone in slot 0 and survival mode, and Alex is
        // no longer hidden.
        assertTrue(out.contains("slot 0: stone x5") && out.contains("survival") && !out.contains("hidden from"), out);
        assertTrue(out.contains("[to Bob] Alex joined the game"));
    }

    @Test
    void personalSettingsNeedTheirMasterAndSurviveARestart() throws Exception {
        s.run("sylazo whitelist sylazo add Alex", "as Alex sylazo add Alex");
        // A personal option is refused until its category, players, is set to personalize.
        assertTrue(s.run("as Alex sylazo config players mute_sounds false").contains("Set players to personalize first"));
        assertTrue(s.run("as Alex sylazo config players personalize", "as Alex sylazo config players mute_sounds false")
                .contains("mute_sounds: ✗"));
        s.close();
        s = new StandIn(root);
        // The saved option is read back after the restart, on page 2.
        assertTrue(s.run("join Alex", "as Alex sylazo config page 2").contains("mute_sounds: ✗"));
    }

    @Test
    void consoleSettingsAreCheckedAndApplied() throws Exception {
        assertTrue(s.run("sylazo config backup_retention 5").contains("backup_retention set to 5."));
        assertTrue(s.run("sylazo config backup_retention zero").contains("Please enter a whole number of at least 1."));
        // The refused value leaves the written file at 5.
        assertTrue(Files.readString(s.data("config.yml").toPath()).contains("backup_retention: 5"));
    }

    @Test
    void controlledOptionsAreLockedForThePlayer() {
        s.run("sylazo whitelist sylazo add Alex", "as Alex sylazo add Alex", "sylazo control enable");
        // With control enabled, forcing one of Alex's options tells Alex about it and locks the
        // option against his own changes.
        assertTrue(s.run("sylazo control player Alex general master false").contains("[to Alex] Some of your settings were changed by the server."));
        assertTrue(s.run("as Alex sylazo config general true").contains("This option is locked by the server."));
        // Clearing the control for Alex unlocks the option again.
        s.run("sylazo control player Alex clear");
        assertTrue(s.run("as Alex sylazo config general true").contains("general set to true."));
    }

    @Test
    void dataSheetsShowAndSetButNotResetAnActiveSylazo() {
        s.run("sylazo add Alex");
        // Alex was added without being on a whitelist, so he is listed as unlisted.
        assertTrue(s.run("sylazo data all").contains("Alex: sylazo=true, rank=unlisted"));
        assertTrue(s.run("sylazo data Alex set previous_gamemode adventure").contains("Alex.previous_gamemode set to adventure."));
        assertTrue(s.run("sylazo data Alex reset").contains("Take them out of it first."));
        // Leaving Sylazo mode restores the stored previous game mode. Here that is the adventure
        // mode set on the sheet, not the survival mode Alex had.
        assertTrue(s.run("sylazo remove Alex", "state Alex").contains("adventure"));
    }

    @Test
    void infoPagesAndTheFirstTimeBriefingOnlyOnce() {
        assertTrue(s.run("sylazo info command add").contains("sylazo add <player>: turn Sylazo mode on"));
        s.run("sylazo whitelist sylazo add Alex");
        assertTrue(s.run("as Alex sylazo add Alex").contains("[to Alex] Welcome to Sylazo mode!"));
        // The briefing is shown only on the first entry, not again after quitting and joining.
        assertFalse(s.run("quit Alex", "join Alex", "wait 45").contains("Welcome to Sylazo mode!"));
    }

    @Test
    void reloadAndResetAreForTheConsoleOnly() {
        s.run("sylazo add Alex");
        assertTrue(s.run("as Alex sylazo reload").contains("Only the console can reload Sylazo."));
        assertTrue(s.run("sylazo reload").contains("Sylazo files reloaded."));
        assertTrue(s.run("as Alex sylazo reset").contains("Only the console can reset Sylazo."));
        // The console reset brings Alex back to survival.
        assertTrue(s.run("sylazo reset", "state Alex").contains("survival"));
    }

    @Test
    void tabCompletionFollowsTheGrade() {
        s.run("sylazo whitelist sylazo add Alex");
        // Bob is on no whitelist and gets no completions. Alex gets only the player subcommands,
        // while the console gets all of them.
        assertEquals("completions: []", s.run("tabas Bob sylazo ").strip());
        String listed = s.run("tabas Alex sylazo ");
        assertTrue(listed.contains("add") && !listed.contains("control") && !listed.contains("reload"), listed);
        assertTrue(s.run("tab sylazo ").contains("reload"));
    }

    @Test
    void remoteConsoleLinesRunWithConsoleRights() {
        assertTrue(s.run("rcon sylazo whitelist sylazo add Alex").contains("[to Rcon] Alex was added to the Sylazo whitelist."));
    }

    @Test
    void anUnlistedSylazoExpiresOnDisconnectAndAListedOneStaysHidden() {
        // Alex is unlisted, so quitting ends Sylazo mode and restores his adventure mode and
        // stone.
        s.run("give Alex stone 5", "gamemode Alex adventure", "sylazo add Alex", "quit Alex");
        String back = s.run("join Alex", "wait 2", "state Alex", "inv Alex");
        assertTrue(back.contains("adventure") && back.contains("slot 0: stone x5") && !back.contains("may use /sylazo"), back);
        s.run("sylazo whitelist sylazo add Alex", "sylazo add Alex");
        // A listed Sylazo stays in the mode across a quit and join, and Bob sees no leave or join
        // message.
        String out = s.run("quit Alex", "join Alex", "wait 2", "state Alex");
        assertFalse(out.contains("[to Bob] Alex"), out);
        assertTrue(out.contains("creative") && out.contains("hidden from Bob"), out);
    }
}
