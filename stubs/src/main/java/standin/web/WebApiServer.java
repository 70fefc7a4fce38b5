// Stand-in for the mod sites' web APIs (Modrinth, CurseForge) and their download CDNs, which
// cannot be reached here. It serves a folder of real jars described by a small catalog.json.
package standin.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * HTTPS server answering, by {@code Host} header, the routes of {@code api.modrinth.com},
 * {@code api.curseforge.com}, {@code cdn.modrinth.com}, {@code mediafilez.forgecdn.net} and
 * {@code edge.forgecdn.net} that the project's code uses.
 *
 * <p>Usage: {@code java standin.web.WebApiServer <folder of jars> [keystore, default stubs/web-api.p12]}.
 */
public final class WebApiServer {

    /** Password of the key store holding the stand-in's TLS key. */
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    /** Writes {@code null} members too: CurseForge's {@code downloadUrl} may be null. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One jar of the catalog, with the values computed from its bytes. */
    private record Entry(String file, Path path, boolean modrinth, String project, String version,
                         long fileId, String name, JsonArray deps, boolean apiDownloads,
                         long size, String sha1, long fingerprint) {
    }

    private final List<Entry> entries;
    private final HttpsServer server;
    private final ExecutorService executor;

    private WebApiServer(List<Entry> entries, HttpsServer server, ExecutorService executor) {
        this.entries = entries;
        this.server = server;
        this.executor = executor;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: WebApiServer <folder of jars> [keystore, default stubs/web-api.p12]");
            System.exit(2);
        }
        Path keystore = Path.of(args.length > 1 ? args[1] : "stubs/web-api.p12");
        WebApiServer web = start(Path.of(args[0]), keystore, 443);
        System.out.println("Web API stand-in listening on https://127.0.0.1:" + web.port()
                + " serving " + web.entries.size() + " catalog entries");
    }

    /** Reads the catalog of {@code folder} and starts serving on 127.0.0.1:{@code port}. */
    public static WebApiServer start(Path folder, Path keystore, int port) throws Exception {
        List<Entry> entries = readCatalog(folder);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        WebApiServer web = new WebApiServer(entries, server, executor);
        server.createContext("/", web::handle);
        server.start();
        return web;
    }

    /** The port actually listened on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving and releases the port. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static List<Entry> readCatalog(Path folder) throws Exception {
        JsonArray array = JsonParser.parseString(Files.readString(folder.resolve("catalog.json"))).getAsJsonArray();
        List<Entry> entries = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject o = element.getAsJsonObject();
            String file = o.get("file").getAsString();
            Path path = folder.resolve(file);
            byte[] bytes = Files.readAllBytes(path);
            boolean modrinth = o.get("site").getAsString().equals("modrinth");
            entries.add(new Entry(file, path, modrinth,
                    o.get("project").getAsString(),
                    modrinth ? o.get("version").getAsString() : null,
                    modrinth ? 0 : o.get("fileId").getAsLong(),
                    o.get("name").getAsString(),
                    o.has("deps") ? o.getAsJsonArray("deps") : new JsonArray(),
                    !o.has("apiDownloads") || o.get("apiDownloads").getAsBoolean(),
                    bytes.length,
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)),
                    fingerprint(bytes)));
        }
        return entries;
    }

    /** CurseForge fingerprint: MurmurHash2 (seed 1) of the bytes without whitespace, unsigned. */
    static long fingerprint(byte[] data) {
        byte[] b = new byte[data.length];
        int len = 0;
        for (byte x : data) {
            if (x != 0x09 && x != 0x0A && x != 0x0D && x != 0x20) {
                b[len++] = x;
            }
        }
        final int m = 0x5bd1e995;
        final int r = 24;
        int h = 1 ^ len;
        int i = 0;
        for (; len - i >= 4; i += 4) {
            int k = (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
            k *= m;
            k ^= k >>> r;
            k *= m;
            h *= m;
            h ^= k;
        }
        int rest = len - i;
        if (rest >= 3) {
            h ^= (b[i + 2] & 0xff) << 16;
        }
        if (rest >= 2) {
            h ^= (b[i + 1] & 0xff) << 8;
        }
        if (rest >= 1) {
            h ^= b[i] & 0xff;
            h *= m;
        }
        h ^= h >>> 13;
        h *= m;
        h ^= h >>> 15;
        return h & 0xffffffffL;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String method = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getPath().split("/");
            switch (host) {
                case "api.modrinth.com" -> modrinth(ex, method, p);
                case "api.curseforge.com" -> curseforge(ex, method, p);
                case "cdn.modrinth.com" -> bytes(ex, p.length == 6 && method.equals("GET")
                        && p[1].equals("data") && p[3].equals("versions")
                        ? find(e -> e.modrinth && e.project.equals(p[2]) && e.version.equals(p[4]) && e.file.equals(p[5]))
                        : null);
                case "mediafilez.forgecdn.net", "edge.forgecdn.net" -> bytes(ex, p.length == 5 && method.equals("GET")
                        && p[1].equals("files")
                        ? find(e -> !e.modrinth && (e.fileId / 1000 + "").equals(p[2])
                                && (e.fileId % 1000 + "").equals(p[3]) && e.file.equals(p[4]))
                        : null);
                default -> send(ex, 404, null);
            }
        } catch (Exception e) {
            send(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    private void modrinth(HttpExchange ex, String method, String[] p) throws IOException {
        Entry e = null;
        JsonObject body = null;
        // Only single lookups by path are answered; Modrinth's plural routes, such as a POST of
        // many file hashes, get 404 here.
        if (method.equals("GET") && p.length == 4 && p[1].equals("v2")) {
            switch (p[2]) {
                case "version" -> e = find(x -> x.modrinth && x.version.equals(p[3]));
                case "version_file" -> {
                    String query = ex.getRequestURI().getQuery();
                    // Only SHA-1 lookups are served: a request with algorithm=sha512, which
                    // Modrinth also accepts, gets 404 here.
                    if (query == null || !query.contains("algorithm=") || query.contains("algorithm=sha1")) {
                        e = find(x -> x.modrinth && x.sha1.equalsIgnoreCase(p[3]));
                    }
                }
                case "project" -> {
                    Entry project = find(x -> x.modrinth && x.project.equals(p[3]));
                    if (project != null) {
                        // The project body carries only id and title, while Modrinth's project
                        // object has many more fields.
                        body = new JsonObject();
                        body.addProperty("id", project.project);
                        body.addProperty("title", project.name);
                    }
                }
                default -> {
                }
            }
        }
        send(ex, e != null || body != null ? 200 : 404, e != null ? modrinthVersion(e) : body);
    }

    private static JsonObject modrinthVersion(Entry e) {
        JsonObject file = new JsonObject();
        file.addProperty("url", "https://cdn.modrinth.com/data/" + e.project + "/versions/" + e.version + "/" + e.file);
        file.addProperty("filename", e.file);
        file.addProperty("primary", true);
        file.addProperty("size", e.size);
        JsonObject hashes = new JsonObject();
        hashes.addProperty("sha1", e.sha1);
        file.add("hashes", hashes);
        JsonArray files = new JsonArray();
        files.add(file);
        JsonArray deps = new JsonArray();
        for (JsonElement d : e.deps) {
            JsonObject dep = new JsonObject();
            dep.addProperty("project_id", d.getAsString());
            // Each listed dependency is reported as required; Modrinth also uses optional,
            // incompatible and embedded types.
            dep.addProperty("dependency_type", "required");
            deps.add(dep);
        }
        JsonObject v = new JsonObject();
        v.addProperty("id", e.version);
        v.addProperty("project_id", e.project);
        v.addProperty("name", e.name);
        v.add("files", files);
        v.add("dependencies", deps);
        return v;
    }

    private void curseforge(HttpExchange ex, String method, String[] p) throws IOException {
        String key = ex.getRequestHeaders().getFirst("x-api-key");
        // Any non-empty key is accepted, unlike CurseForge, which answers 403 to a key it does not
        // recognize.
        if (key == null || key.isEmpty()) {
            send(ex, 403, null);
            return;
        }
        JsonElement data = null;
        if (method.equals("GET") && p.length == 6 && p[1].equals("v1") && p[2].equals("mods") && p[4].equals("files")) {
            Entry e = find(x -> !x.modrinth && x.project.equals(p[3]) && (x.fileId + "").equals(p[5]));
            data = e == null ? null : curseforgeFile(e);
        } else if (method.equals("GET") && p.length == 4 && p[1].equals("v1") && p[2].equals("mods")) {
            Entry e = find(x -> !x.modrinth && x.project.equals(p[3]));
            if (e != null) {
                JsonObject mod = new JsonObject();
                mod.addProperty("id", Long.parseLong(e.project));
                mod.addProperty("name", e.name);
                data = mod;
            }
        } else if (method.equals("POST") && p.length == 3 && p[1].equals("v1") && p[2].equals("fingerprints")) {
            JsonObject request = JsonParser.parseString(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Set<Long> wanted = new HashSet<>();
            for (JsonElement f : request.getAsJsonArray("fingerprints")) {
                wanted.add(f.getAsLong());
            }
            JsonArray matches = new JsonArray();
            for (Entry e : entries) {
                if (!e.modrinth && wanted.contains(e.fingerprint)) {
                    JsonObject match = new JsonObject();
                    match.addProperty("id", e.fileId);
                    match.add("file", curseforgeFile(e));
                    matches.add(match);
                }
            }
            // Only exactMatches is filled; CurseForge's fingerprint result also carries partial
            // matches and the lists of matched and unmatched fingerprints.
            JsonObject result = new JsonObject();
            result.add("exactMatches", matches);
            data = result;
        }
        JsonObject body = null;
        if (data != null) {
            body = new JsonObject();
            body.add("data", data);
        }
        send(ex, body != null ? 200 : 404, body);
    }

    private static JsonObject curseforgeFile(Entry e) {
        JsonObject hash = new JsonObject();
        hash.addProperty("value", e.sha1);
        hash.addProperty("algo", 1);
        JsonArray hashes = new JsonArray();
        hashes.add(hash);
        JsonArray deps = new JsonArray();
        for (JsonElement d : e.deps) {
            JsonObject dep = new JsonObject();
            dep.addProperty("modId", d.getAsLong());
            // Every dependency is sent as relationType 3, CurseForge's required dependency; the
            // real API also reports optional, embedded and other relations.
            dep.addProperty("relationType", 3);
            deps.add(dep);
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", e.fileId);
        f.addProperty("modId", Long.parseLong(e.project));
        f.addProperty("displayName", e.name);
        f.addProperty("fileName", e.file);
        f.addProperty("fileLength", e.size);
        f.add("hashes", hashes);
        f.addProperty("downloadUrl", e.apiDownloads
                ? "https://mediafilez.forgecdn.net/files/" + e.fileId / 1000 + "/" + e.fileId % 1000 + "/" + e.file
                : null);
        f.add("dependencies", deps);
        return f;
    }

    private Entry find(Predicate<Entry> test) {
        return entries.stream().filter(test).findFirst().orElse(null);
    }

    /** Sends the jar of {@code e}, or 404 when there is none. */
    private static void bytes(HttpExchange ex, Entry e) throws IOException {
        if (e == null) {
            send(ex, 404, null);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/java-archive");
        ex.sendResponseHeaders(200, Files.size(e.path));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(e.path, out);
        }
    }

    /** Sends {@code body} as JSON (an empty JSON object when null) with the given status. */
    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body != null ? body : new JsonObject()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
