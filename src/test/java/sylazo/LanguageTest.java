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
            assertTrue(s.run("sylazo config console_language de", "sylazo whitelist sylazo list").contains("Sylazo-Whitelist:"));
        }
    }
}
