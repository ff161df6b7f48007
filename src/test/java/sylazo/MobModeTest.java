/*
 * Checks mob mode: taking over the nearest mob or one hit while sneaking, the paged mob palette, a
 * lethal hit, changing worlds and quitting. Every test starts with Alex as a listed Sylazo in mob
 * mode and Bob online. Results are read from Alex's state and inventory and from the mobs printed
 * near a point.
 */
package sylazo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: mob mode. Entity #1 is Alex, #2 Bob; summoned mobs count on from #3. */
class MobModeTest {
    @TempDir File root;
    StandIn s;

    @BeforeEach void start() throws Exception { s = StandIn.withAlexInMobMode(root); }
    @AfterEach void stop() { s.close(); }

    @Test
    void theNearestMobIsTakenOverWithItsHealthAndGivenBackOnUndisguise() {
        assertTrue(s.run("click Alex right").contains("[to Alex] No mob found nearby."));
        // Bob hits the zombie (#3) for 8 before Alex takes it over, so Alex must show the same
        // 12.0 out of 20.0.
        String out = s.run("summon zombie 2 65 0.5", "attack Bob 3 8", "click Alex right", "wait 2", "state Alex", "inv Alex", "near 2 65 0.5 1");
        assertTrue(out.contains("disguised as zombie") && out.contains("health 12.0/20.0") && out.contains("slot 8: barrier \"Undisguise\""), out);
        // The taken-over zombie is no longer listed near its spot.
        assertFalse(out.contains("#3 zombie"), out);
        out = s.run("slot Alex 8", "click Alex left", "wait 2", "near 2 65 0.5 1", "inv Alex");
        // Undisguising puts the zombie back with the health it had and returns the Nearest Mob
        // item.
        assertTrue(out.contains("zombie health 12.0") && out.contains("slot 0: diamond \"Nearest Mob\""), out);
    }

    @Test
    void aSneakingHitTakesOverTheMobAndFlyersMayFly() {
        assertTrue(s.run("summon ghast 3 65 3", "sneak Alex on", "slot Alex 3", "attack Alex 3", "wait 2", "state Alex").contains("disguised as ghast"));
        String out = s.run("state Alex", "inv Alex");
        assertTrue(out.contains("may fly") && out.contains("fire_charge \"Fireball\""), out);
        assertTrue(out.contains("health 10.0/10.0") && out.contains("scale 2.22"), "a ghast is 4 high: " + out);
    }

    @Test
    void thePaletteHasPagesAndCategoriesAndSpawnsWhatIsPicked() {
        // Slot 53 on the first palette page turns to page two.
        String out = s.run("slot Alex 2", "click Alex right", "view Alex", "invclick Alex 53 left", "view Alex");
        assertTrue(out.contains("open: Mob palette (1/2)") && out.contains("open: Mob palette (2/2)") && out.contains("slot 45: arrow \"Previous page\""), out);
        out = s.run("as Alex sylazo palette nether", "view Alex");
        assertTrue(out.contains("slot 0: blaze_spawn_egg \"Blaze\"") && out.contains("slot 49: barrier \"Back\""), out);
        out = s.run("invclick Alex 0 left", "wait 2");
        assertTrue(out.contains("No Blaze found nearby."), out);
        // A left click on a palette entry looks for such a mob nearby. A right click leaves Alex
        // disguised as one, even with none around.
        assertTrue(s.run("as Alex sylazo palette nether", "invclick Alex 0 right", "wait 2", "state Alex").contains("disguised as blaze"));
    }

    @Test
    void aLethalHitIsStagedAsTheMobsDeath() {
        s.run("summon zombie 2 65 0.5", "click Alex right", "wait 2");
        // A 30-point hit on Alex (#1) ends the disguise and leaves no zombie behind.
        String out = s.run("attack Bob 1 30", "wait 2", "state Alex", "near 2 65 0.5 2");
        assertTrue(out.contains("not disguised") && !out.contains("zombie health"), out);
    }

    @Test
    void changingWorldsLeavesTheMobBehindAndKeepsTheMode() {
        s.run("summon zombie 2 65 0.5", "click Alex right", "wait 2");
        String out = s.run("tp Alex 0 65 0 world_nether", "wait 2", "state Alex", "near 2 65 0.5 2 world", "inv Alex");
        // In the nether Alex is undisguised, the zombie stays in the first world, and the
        // inventory holds the blaze egg in slot 7.
        assertTrue(out.contains("not disguised") && out.contains("zombie health") && out.contains("slot 7: blaze_spawn_egg"), out);
        s.run("as Alex sylazo switch", "tp Alex 0 65 0 world");
        assertTrue(s.run("wait 2", "inv Alex").contains("slot 0: clock \"Time Controller\""), "a world-mode Sylazo keeps the world tools");
    }

    @Test
    void quittingLeavesTheMobAndJoiningAgainTakesItBack() {
        s.run("summon cow 2 65 0.5", "click Alex right", "wait 2");
        // When Alex quits, the cow is left at its spot, and rejoining takes it over again.
        assertTrue(s.run("quit Alex", "near 2 65 0.5 1").contains("cow health"));
        assertTrue(s.run("join Alex", "wait 2", "state Alex", "near 2 65 0.5 1").contains("disguised as cow"));
    }
}
