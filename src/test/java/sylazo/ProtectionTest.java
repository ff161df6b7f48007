/*
 * Checks that the tool items given in Sylazo mode cannot leave Alex's inventory, and that the
 * world cannot change an active Sylazo. Before each test Alex and Bob join, and Alex enters Sylazo
 * mode without a whitelist.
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

/** Job 18: plug-in items and a Sylazo's state are protected. */
class ProtectionTest {
    @TempDir File root;
    StandIn s;

    @BeforeEach void start() throws Exception { s = new StandIn(root); s.run("join Alex", "join Bob", "sylazo add Alex", "wait 2"); }
    @AfterEach void stop() { s.close(); }

    @Test
    void pluginItemsStayInTheInventory() {
        assertTrue(s.run("drop Alex", "inv Alex").contains("slot 0: clock"));
        String out = s.run("open Alex", "invclick Alex 54 shift", "invclick Alex 0 number 0", "invclick Alex 54 left", "drag Alex 0 1");
        // Counts "cancelled" in the output using the split trick. Three of the four actions must
        // be stopped.
        assertEquals(3, out.split("cancelled", -1).length - 1, out);
        out = s.run("invclick Alex 54 left", "close Alex", "give Alex bundle", "open Alex", "invclick Alex 27 left", "invclick Alex 55 right");
        assertTrue(out.endsWith("click cancelled" + System.lineSeparator()), out);
    }

    @Test
    void creativeClearedItemsComeBackOnClose() {
        assertFalse(s.run("invclick Alex 36 creative", "inv Alex").contains("slot 0: clock"));
        // Closing the inventory gives back the tools that a creative clear took.
        assertTrue(s.run("close Alex", "inv Alex").contains("slot 0: clock"));
    }

    @Test
    void theSylazoStateHoldsAgainstTheWorld() {
        assertTrue(s.run("break Alex 0 64 0").contains("break cancelled"));
        assertTrue(s.run("shoot Alex").contains("pickup disallowed"));
        assertTrue(s.run("gamemode Alex survival").contains("Alex's game mode: creative"));
        assertTrue(s.run("advance Alex minecraft:story/root").contains("criteria awarded: []"));
        assertTrue(s.run("recipe Alex minecraft:stick").contains("recipe hidden"));
        // Bob's hit leaves Alex at full health.
        assertTrue(s.run("attack Bob 1", "state Alex").contains("health 20.0"));
    }

    @Test
    void otherPlayersCannotFindAHiddenSylazo() {
        assertTrue(s.run("as Bob msg Alex hi").contains("[to Bob] No player was found"));
        // The server list ping counts only Bob, so Alex is left out.
        assertTrue(s.run("ping").contains("1 players listed: Bob"));
    }
}
