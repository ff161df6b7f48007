/* Part of the stand-in server: a stand-in for the releases server the plug-in's Updater calls
 * (the GitHub releases API). It answers, under any path prefix (so the plug-in's base address
 * -Dsylazo.repo_api=http://127.0.0.1:PORT/repos/x/Sylazo works):
 *   GET .../releases/latest              the newest release (404 when there is none)
 *   GET .../releases?per_page=N&page=P   the releases, newest first (per_page 30 by default, at most 100)
 *   GET /download/<tag>/<file>           an asset's bytes
 * Everything is computed on each request from a folder of release files:
 *   FOLDER/<tag>/notes.md   the release body (optional)
 *   FOLDER/<tag>/<file>     every other file is an asset (name, size, browser_download_url)
 * Releases are ordered by tag version, highest first; published_at is the tag folder's
 * modification time. Start: java -cp <stand-in classpath> org.bukkit.craftbukkit.ReleasesServer PORT FOLDER */
package org.bukkit.craftbukkit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves release listings as JSON and asset downloads from a folder, using the JDK's HttpServer
 * bound to the loopback address. Each request lists and sorts the tag folders again. start builds
 * the server and starts it. handle accepts only GET, sends /download/ paths to download, and
 * routes other paths by their ending.
 */
public final class ReleasesServer {
    private final HttpServer http;
    private final File folder;

    private ReleasesServer(int port, File folder) throws IOException {
        this.folder = folder.getAbsoluteFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts serving the folder on 127.0.0.1:port (0 picks a free port). */
    public static ReleasesServer start(int port, File folder) throws IOException {
        ReleasesServer server = new ReleasesServer(port, folder);
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    /** A base address for -Dsylazo.repo_api. */
    public String repoApi() { return "http://127.0.0.1:" + port() + "/repos/x/Sylazo"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -cp <stand-in classpath> org.bukkit.craftbukkit.ReleasesServer <port> <folder>");
            System.exit(2);
        }
        ReleasesServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Releases server on " + server.repoApi() + " serving " + server.folder);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!ex.getRequestMethod().equals("GET")) { send(ex, 405, message("Method Not Allowed")); return; }
            if (path.startsWith("/download/")) { download(ex, path.substring("/download/".length())); return; }
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + port();
            List<File> tags = tags();
            if (path.endsWith("/releases/latest")) {
                if (tags.isEmpty()) send(ex, 404, message("Not Found"));
                else send(ex, 200, release(tags.get(0), host));
            } else if (path.endsWith("/releases")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                int perPage = Math.max(1, Math.min(100, number(q.get("per_page"), 30)));
                int page = Math.max(1, number(q.get("page"), 1));
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * perPage; i < Math.min(tags.size(), page * perPage); i++) list.add(release(tags.get(i), host));
                send(ex, 200, list);
            } else {
                send(ex, 404, message("Not Found"));
            }
        } finally {
            ex.close();
        }
    }

    /** The tag folders, highest version first. */
    private List<File> tags() {
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) return List.of();
        Comparator<File> byVersion = (a, b) -> compareVersions(a.getName(), b.getName());
        return Arrays.stream(dirs).sorted(byVersion.reversed().thenComparing(File::getName)).toList();
    }

    private JsonObject release(File dir, String host) throws IOException {
        String tag = dir.getName();
        File notes = new File(dir, "notes.md");
        JsonObject r = new JsonObject();
        r.addProperty("tag_name", tag);
        r.addProperty("name", tag);
        r.addProperty("body", notes.isFile() ? Files.readString(notes.toPath()) : "");
        // Draft and prerelease are always false here, while GitHub reports each release's own
        // flags.
        r.addProperty("draft", false);
        r.addProperty("prerelease", false);
        r.addProperty("published_at", Instant.ofEpochMilli(dir.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString());
        JsonArray assets = new JsonArray();
        File[] files = dir.listFiles(f -> f.isFile() && !f.getName().equals("notes.md"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                JsonObject a = new JsonObject();
                a.addProperty("name", f.getName());
                a.addProperty("size", f.length());
                // The content type is guessed from the file extension here, while GitHub reports
                // the type recorded for the asset.
                a.addProperty("content_type", f.getName().endsWith(".jar") ? "application/java-archive" : "application/octet-stream");
                try {
                    a.addProperty("browser_download_url", new URI("http", host, "/download/" + tag + "/" + f.getName(), null, null).toASCIIString());
                } catch (java.net.URISyntaxException e) {
                    throw new IOException(e);
                }
                assets.add(a);
            }
        }
        r.add("assets", assets);
        return r;
    }

    private void download(HttpExchange ex, String rest) throws IOException {
        File file = new File(folder, rest).getCanonicalFile();
        boolean inside = file.getParentFile() != null && file.getParentFile().getParentFile() != null
                && file.getParentFile().getParentFile().equals(folder.getCanonicalFile());
        if (!inside || !file.isFile() || file.getName().equals("notes.md")) { send(ex, 404, message("Not Found")); return; }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) { Files.copy(file.toPath(), out); }
    }

    private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int number(String s, int fallback) {
        try { return s == null ? fallback : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    /** Numeric comparison of dotted versions with an optional leading v/V ("V15.10" > "V15.9"). */
    static int compareVersions(String a, String b) {
        String[] l = a.replaceFirst("^[vV]", "").split("\\."), r = b.replaceFirst("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            int c = new java.math.BigInteger("0" + digits(i < l.length ? l[i] : "")).compareTo(new java.math.BigInteger("0" + digits(i < r.length ? r[i] : "")));
            if (c != 0) return c;
        }
        return 0;
    }

    private static String digits(String s) {
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        return s.substring(0, end);
    }
}
