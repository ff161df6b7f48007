/*
 * Drives Alex through mob disguises and checks what each form can do: abilities, melee damage,
 * passive rules, immunities, boss bar, riding and villager trades. Each test takes over a mob with
 * become. Between cases it drops the disguise with the slot 8 item, moves far off and summons the
 * next mob, so that the new mob is the one nearest to Alex.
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

/** Job 20: a disguised Sylazo's abilities. #1 is Alex, #2 Bob, the first mob #3; Alex takes it over with the nearest-mob item. */
class AbilitiesTest {
    @TempDir File root;
    StandIn s;

    @BeforeEach void start() throws Exception { s = StandIn.withAlexInMobMode(root); }
    @AfterEach void stop() { s.close(); }

    /**
     * Summons the mob two blocks from Alex, right-clicks the slot 0 item to take over the nearest
     * mob, then lets two ticks pass.
     */
    String become(String mob) { return s.run("summon " + mob + " 2 65 0.5", "slot Alex 0", "click Alex right", "wait 2"); }

    @Test
    void abilityItemsAndTheirCooldown() {
        become("ghast");
        String out = s.run("slot Alex 2", "click Alex right", "click Alex right", "near 2 65 0.5 20");
        // With limit -1 the trailing pieces are kept, so the piece count minus one counts the
        // fireball lines. Two right-clicks in a row must fire only once, because the cooldown
        // holds back the second.
        assertEquals(1, out.split(" fireball at ", -1).length - 1, out);
        s.run("slot Alex 8", "click Alex left", "wait 2", "tp Alex 300 65 0.5", "summon guardian 302 65 0.5", "slot Alex 0", "click Alex right", "wait 2");
        assertTrue(s.run("slot Alex 2", "click Alex right").contains("[to Alex] No target in sight."));
        s.run("slot Alex 8", "click Alex left", "wait 2", "tp Alex 600 65 0.5", "summon creeper 602 65 0.5", "slot Alex 0", "click Alex right", "wait 2");
        // Sixty ticks after the creeper's ability, Alex is no longer disguised. The next line
        // checks that the block under the creeper's spot has become air.
        assertTrue(s.run("slot Alex 2", "click Alex right", "wait 60", "state Alex", "block 602 64 0").contains("not disguised"));
        assertTrue(s.run("block 602 64 0").contains("minecraft:air"));
    }

    @Test
    void meleeDealsTheMobsDamageAndABeeStingsOnce() {
        become("zombie");
        // Bob starts at 20.0, so 17.0 means one zombie hit took 3. On hard the same hit takes 4
        // more, which leaves 13.0.
        assertTrue(s.run("tp Bob 3 65 0.5", "attack Alex 2", "state Bob").contains("health 17.0/20.0"));
        assertTrue(s.run("difficulty hard", "attack Alex 2", "difficulty normal", "state Bob").contains("health 13.0/20.0"));
        s.run("slot Alex 8", "click Alex left", "wait 2", "tp Alex 300 65 0.5", "tp Bob 303 65 0.5", "summon bee 302 65 0.5", "slot Alex 0", "click Alex right", "wait 2");
        // Bob starts here from the 13.0 left by the zombie hits. The two bee hits, two ticks
        // apart, must leave him at 10.0 and poisoned.
        String out = s.run("attack Alex 2", "wait 2", "attack Alex 2", "wait 2", "state Bob");
        assertTrue(out.contains("health 10.0/20.0, poison"), out);
    }

    @Test
    void passiveRulesBurnInDaylightDryOutAndKeepMobsCalm() {
        become("zombie");
        assertTrue(s.run("wait 40", "state Alex").contains("on fire"));
        s.run("summon skeleton 10 65 0.5");
        // Skeleton #4 refuses to target Alex while he is disguised as a zombie, until Alex hits
        // it.
        assertTrue(s.run("target 4 Alex").contains("target refused"));
        assertTrue(s.run("attack Alex 4", "target 4 Alex").contains("target taken"));
        s.run("slot Alex 8", "click Alex left", "wait 2", "tp Alex 300 65 0.5", "summon dolphin 302 65 0.5", "slot Alex 0", "click Alex right");
        String dry = s.run("wait 45", "state Alex");
        // (?s) lets .* span line breaks. Both 118 and 119 seconds are accepted for the countdown
        // after 45 ticks on land.
        assertTrue(dry.matches("(?s).*Out of water: 11[89]s left.*"), dry);
    }

    @Test
    void experienceOrbsStayFrozenAndHiddenUnlessAbsorptionIsAllowed() {
        become("zombie");
        // The orb is summoned at height 66. After forty ticks it is still hidden from Alex and
        // held at 65.9, not absorbed.
        assertTrue(s.run("summon experience_orb 3 66 1", "wait 40", "near 3 65 1 2").contains("experience_orb, hidden from Alex at world 3.0 65.9"));
        s.run("as Alex sylazo config general personalize", "as Alex sylazo config general allow_xp_absorption true");
        assertTrue(s.run("wait 40", "near 3 65 1 2").contains("#4 experience_orb at world 3.0 65.0"));
    }

    @Test
    void immunitiesGoByTheMobType() {
        become("blaze");
        // Fire and fall damage leave a blaze at full health, so the last printed line still reads
        // 20.0.
        assertTrue(s.run("hurt Alex fire 4", "hurt Alex fall 4").endsWith("Alex's health: 20.0" + System.lineSeparator()));
        s.run("slot Alex 8", "click Alex left", "wait 2", "tp Alex 300 65 0.5", "summon skeleton 302 65 0.5", "slot Alex 0", "click Alex right", "wait 2");
        String out = s.run("effect Alex poison", "hurt Alex fire 2");
        // A skeleton disguise refuses poison but still loses 2 health to fire, going from 20.0 to
        // 18.0.
        assertTrue(out.contains("effect refused") && out.contains("Alex's health: 18.0"), out);
    }

    @Test
    void aBossDisguiseShowsItsBarToPlayersNearby() {
        become("wither");
        assertTrue(s.run("wait 5", "state Bob").contains("bar \"Wither\""));
        assertFalse(s.run("tp Bob 100 65 0", "wait 25", "state Bob").contains("bar \"Wither\""));
    }

    @Test
    void anotherPlayerRidesAMountThatSwitchesToItsRider() throws InterruptedException {
        become("horse");
        assertTrue(s.run("give Bob saddle", "click Bob right entity 1", "state Alex").contains("rearing"));
        assertTrue(s.run("slot Bob 1", "click Bob right entity 1", "state Bob").contains("riding #1"));
        assertFalse(s.run("slot Alex 2", "click Alex left", "state Bob").contains("riding"), "the buck throws the rider");
        // Putting the skeleton on the skeleton horse gives the taken-over mount a rider, so
        // switch_mob has someone to move the disguise to.
        s.run("slot Alex 8", "click Alex left", "wait 2", "tp Alex 300 65 0", "summon skeleton_horse 302 65 0", "summon skeleton 302 65 0",
                "mount 6 5", "slot Alex 0", "click Alex right", "wait 2");
        assertTrue(s.run("as Alex sylazo switch_mob", "wait 2", "state Alex").contains("disguised as skeleton"));
        Thread.sleep(400); // a switch within 400 ms of the last is swallowed
        // Slot 34 of the mount switcher screen moves the disguise back to the horse.
        String out = s.run("invclick Alex 34", "wait 2", "state Alex");
        assertTrue(out.contains("disguised as skeleton_horse"), out);
        assertTrue(s.run("slot Alex 8", "click Alex left", "state Alex").contains("not disguised"), "the mount switcher leaves no screen open");
    }

    @Test
    void aVillagerOpensItsTradesAndTheCompassFindsAPlayer() {
        s.run("summon villager 2 65 0.5", "trade 3 diamond gold_ingot", "slot Alex 0", "click Alex right", "wait 2");
        assertTrue(s.run("click Bob right entity 1").contains("[Bob trades] 1 offers"));
        // As a villager, Alex's slot 0 item is a compass, and here it points at Bob.
        assertTrue(s.run("slot Alex 0", "click Alex right").contains("[to Alex] Your compass now points to Bob."));
    }
}
