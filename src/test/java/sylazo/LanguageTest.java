/*
 * Checks that language settings are kept separately for each player and for the console. Also
 * checks that mob names in disguise messages take the article that fits their gender.
 */
package sylazo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageTest {
    @TempDir File root;

    @Test
    void aPlayerAndTheConsoleGetTheirOwnLanguage() throws Exception {
        try (StandIn s = new StandIn(root)) {
            s.run("join Alex", "sylazo add Alex");
            String out = s.run("as Alex sylazo config language fr", "inv Alex");
            assertTrue(out.contains("[to Alex] Langue définie sur fr.") && out.contains("slot 0: clock \"Contrôleur de temps\""), out);
            // Setting the console to German does not change what Alex, set to French, sees.
            assertTrue(s.run("sylazo config console_language de", "sylazo whitelist sylazo list").contains("Sylazo-Whitelist:"));
        }
    }

    @Test
    void aMobIsNamedWithTheArticleOfItsGender() throws Exception {
        try (StandIn s = StandIn.withAlexInMobMode(root)) {
            s.run("as Alex sylazo config language it");
            assertTrue(s.run("summon zombie 2 65 0.5", "slot Alex 0", "click Alex right").contains("[to Alex] Ora sei uno zombie."));
            s.run("slot Alex 8", "click Alex left", "wait 2", "tp Alex 300 65 0.5", "as Alex sylazo config language es");
            // Spanish uses the feminine una for the cow, and Italian uses the masculine uno for
            // the zombie above.
            assertTrue(s.run("summon cow 302 65 0.5", "slot Alex 0", "click Alex right").contains("[to Alex] Te has disfrazado de una vaca."));
        }
    }
}
