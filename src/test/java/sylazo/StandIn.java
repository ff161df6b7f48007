package sylazo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.Main;

/** The stand-in server with the plug-in loaded as the launcher loads it; console lines in, printed lines out. */
final class StandIn implements AutoCloseable {
    final File root;
    final CraftServer server;
    private final Main console;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    StandIn(File root) throws Exception {
        this.root = root;
        System.setProperty("sylazo.repo_api", "http://127.0.0.1:9/none");
        server = new CraftServer(root, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.loadPlugin(new File("target/classes"));
        console = new Main(server);
    }

    /** Runs the lines one a tick ("wait N" lets N ticks pass) and returns what was printed meanwhile. */
    String run(String... lines) {
        out.reset();
        for (String line : lines) {
            if (line.startsWith("wait ")) ticks(Integer.parseInt(line.substring(5)));
            else { console.handle(line); server.tick(); }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    void ticks(int n) { for (int i = 0; i < n; i++) server.tick(); }

    File data(String name) { return new File(root, "plugins/Sylazo/" + name); }

    @Override public void close() { server.shutdown(); }
}
