package sylazo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.Main;
import org.bukkit.craftbukkit.ReleasesServer;

/** The stand-in server with the plug-in loaded as the launcher loads it; console lines in, printed lines out. */
final class StandIn implements AutoCloseable {
    final File root;
    final CraftServer server;
    private final Main console;
    /**
     * Everything the server prints goes here. Each run clears it first.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** The releases folder and server that the Updater asks (-Dsylazo.repo_api), one for the whole test run. */
    static final File RELEASES;
    static ReleasesServer releases;
    static {
        // This runs once per test JVM. Port 0 lets the system choose a free port.
        try {
            RELEASES = Files.createTempDirectory("releases").toFile();
            releases = ReleasesServer.start(0, RELEASES);
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so they are wrapped.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("sylazo.repo_api", releases.repoApi());
    }

    StandIn(File root) throws Exception {
        this.root = root;
        // Autoflush is on, and UTF-8 keeps accented translations intact in the captured output.
        server = new CraftServer(root, new PrintStream(out, true, StandardCharsets.UTF_8));
        // The plug-in is loaded from the compiled classes, so tests need a prior compile.
        server.loadPlugin(new File("target/classes"));
        console = new Main(server);
    }

    /** Alex (#1, a listed Sylazo in mob mode) and Bob (#2) online. */
    static StandIn withAlexInMobMode(File root) throws Exception {
        StandIn s = new StandIn(root);
        s.run("join Alex", "join Bob", "sylazo whitelist sylazo add Alex", "as Alex sylazo add Alex", "as Alex sylazo switch", "wait 2");
        return s;
    }

    /** Runs the lines one a tick ("wait N" lets N ticks pass) and returns what was printed meanwhile. */
    String run(String... lines) {
        // Each run returns only what its own lines printed.
        out.reset();
        for (String line : lines) {
            if (line.startsWith("wait ")) ticks(Integer.parseInt(line.substring(5)));
            else { console.handle(line); server.tick(); }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Ticks in real time (async work runs meanwhile) until what was printed since the last run holds text, at most 10 s. */
    String until(String text) throws InterruptedException {
        // Sleeping 2 ms between ticks lets asynchronous work run. After 10 s the output is
        // returned anyway, and the caller's assertion shows it.
        for (long end = System.nanoTime() + 10_000_000_000L; !out.toString(StandardCharsets.UTF_8).contains(text) && System.nanoTime() < end; Thread.sleep(2)) server.tick();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Whether the output shows the label with the "yyyy-MM-dd HH:mm" that lies the hours after from (or after now). */
    static boolean showsDeadline(String out, String label, long from, int hours) {
        java.text.SimpleDateFormat minute = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Both start and now are tried because the minute may change during the run. From 10:59:59
        // plus 2 hours gives 12:59, while now may already give 13:00. The long factor keeps hours
        // times milliseconds from overflowing an int.
        return out.contains(label + minute.format(new java.util.Date(from + hours * 3_600_000L)))
                || out.contains(label + minute.format(new java.util.Date(System.currentTimeMillis() + hours * 3_600_000L)));
    }

    void ticks(int n) { for (int i = 0; i < n; i++) server.tick(); }

    /**
     * The plug-in's data folder lies under plugins/Sylazo in the server root.
     */
    File data(String name) { return new File(root, "plugins/Sylazo/" + name); }

    @Override public void close() { server.shutdown(); }
}
