/*
 * Drives the sylazo world tools with scripted commands, one hotbar slot per tool, and checks the
 * text each run returns for changed blocks, nearby entities, the time and player messages. Each
 * test gets a fresh instance on its own temporary folder, with Alex joined, added to sylazo and
 * given a wait of 2, and that instance is closed after the test.
 */
package sylazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: the world tools, used with the stand-in client verbs. Alex stands at 0.5 65 0.5 on a floor at y 64. */
class WorldToolsTest {
    @TempDir File root;
    StandIn s;

    @BeforeEach void start() throws Exception { s = new StandIn(root); s.run("join Alex", "sylazo add Alex", "wait 2"); }
    @AfterEach void stop() { s.close(); }

    @Test
    void theClockRunsTimeForwardAndAnyClickStopsIt() {
        String out = s.run("click Alex right", "wait 20", "click Alex left", "time");
        assertTrue(out.contains("[to Alex] Time change stopped."), out);
        // Keeps only the text from the last "time " onward, the reading taken after the stop
        // click; for example "... time 5123" gives "time 5123".
        String stopped = out.substring(out.lastIndexOf("time ")).strip();
        // Accepts exactly four digits with a first digit from 4 to 9, so a reading from 4000 to
        // 9999.
        assertTrue(stopped.matches("time [4-9]\\d{3}"), stopped);
        // A reading taken after 10 more waits must be identical, which shows the clock no longer
        // moves.
        assertEquals(stopped, s.run("wait 10", "time").strip());
    }

    @Test
    void gravityDropsUnsupportedBlocksButNotBedrock() {
        String out = s.run("setblock 3 67 3 stone", "setblock 4 67 3 bedrock", "slot Alex 1", "look Alex -45 -20", "click Alex right",
                "wait 20", "block 3 65 3", "block 4 67 3");
        // The stone set at y 67 must land at y 65 on the floor at y 64, while the bedrock stays at
        // y 67.
        assertTrue(out.contains("block 3 65 3: minecraft:stone") && out.contains("block 4 67 3: minecraft:bedrock"), out);
    }

    @Test
    void lightningStrikesAboveTheTargetAndLeftClickTogglesTheStorm() {
        // The strike must be listed at 0.0 65.0 2.0, one block above the floor block that the
        // downward look reaches.
        assertTrue(s.run("slot Alex 2", "look Alex 0 45", "click Alex right", "near 0 65 2 2").contains("lightningstrike at world 0.0 65.0 2.0"));
        assertTrue(s.run("click Alex left", "time").contains("[action bar Alex] Rain started"));
    }

    @Test
    void theDrainerClearsFluidsAroundThePlayer() {
        String out = s.run("setblock 2 65 3 water", "setblock 3 65 2 lava", "setblock 9 65 9 water", "slot Alex 3", "click Alex right",
                "block 2 65 3", "block 3 65 2", "block 9 65 9");
        // Both fluids next to Alex, who stands at 0.5 65 0.5, must be gone, while the water at 9
        // 65 9 is far enough away to stay.
        assertTrue(out.contains("2 65 3: minecraft:air") && out.contains("3 65 2: minecraft:air") && out.contains("9 65 9: minecraft:water"), out);
    }

    @Test
    void aTsunamiMovesAheadBlockByBlock() {
        String out = s.run("slot Alex 4", "look Alex 0 0", "click Alex right", "wait 10", "block 0 65 11", "block 0 65 1");
        // With yaw 0 the wave moves toward positive z, so water must reach z 11 while z 1 beside
        // Alex is air again.
        assertTrue(out.contains("0 65 11: minecraft:water") && out.contains("0 65 1: minecraft:air"), out);
    }

    @Test
    void theHolderCarriesTheEntityAheadAndLetsGoWhenTheStickIsPutAway() {
        s.run("summon cow 0.5 65 4", "slot Alex 6", "look Alex 0 10", "click Alex right", "wait 2");
        // Turning to yaw 90 must bring the held cow to about -2.5 65 0.5, three blocks out from
        // Alex.
        assertTrue(s.run("look Alex 90 0", "wait 2", "near -2.5 65 0.5 1").contains("cow"));
        // After the switch to slot 0 the cow must not follow the look back to yaw 0.
        assertFalse(s.run("slot Alex 0", "look Alex 0 0", "wait 2", "near 0.5 65 3.5 1").contains("cow"));
    }

    @Test
    void snowCoversTheGroundAndASpawnerSpawnsItsMob() {
        assertTrue(s.run("slot Alex 7", "click Alex right", "wait 3", "block 1 65 2").contains("minecraft:snow"));
        // Right-clicking the spawner with slot 0 must spawn its cow within 6 of it.
        assertTrue(s.run("setblock 5 65 5 spawner", "spawner 5 65 5 cow", "slot Alex 0", "click Alex right block 5 65 5", "near 5 65 5 6").contains("cow"));
    }

    @Test
    void theSwitchersSwapTheHotbarsAndTheModeBar() {
        String out = s.run("slot Alex 8", "click Alex left", "wait 2", "inv Alex", "state Alex");
        assertTrue(out.contains("slot 0: diamond \"Nearest Mob\"") && out.contains("bar \"Mob mode\""), out);
        out = s.run("as Alex sylazo switch", "wait 2", "inv Alex", "state Alex");
        assertTrue(out.contains("slot 0: clock \"Time Controller\"") && out.contains("bar \"World mode\""), out);
        // Clicking raw slot 36 in creative must change what sits in hotbar slot 0.
        assertFalse(s.run("invclick Alex 36 creative", "inv Alex").contains("slot 0: clock"), "the hotbar is disturbed");
        // The reset must put the clock back in slot 0.
        assertTrue(s.run("as Alex sylazo hotbar reset", "inv Alex").contains("slot 0: clock \"Time Controller\""));
    }
}
