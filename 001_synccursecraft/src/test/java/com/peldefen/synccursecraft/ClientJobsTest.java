/*
 * Runs the client side of the mod end to end. Each test launches real game processes through
 * GameProcess: a server whose manifest is built from entries prepared once in startWebApis, and a
 * client whose game directory the test seeds, drives over standard input and then inspects on
 * disk. The jars folder and the web API server are static and shared by every test, while each
 * test gets its own root folder. Every process goes through track, so stopGames can close it even
 * when an assertion fails midway.
 */
package com.peldefen.synccursecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.web.WebApiServer;

/** The client's jobs, played on the stand-in host against a stand-in server and web APIs. */
class ClientJobsTest {

    /**
     * Shared by all tests, because the web API server started once in startWebApis serves the jars
     * written here.
     */
    @TempDir
    static Path jars;
    private static WebApiServer web;
    private static String alpha;
    private static String betalib;
    private static String gamma;

    /**
     * Per-test folder holding every game directory the test creates, so no test sees another's
     * files.
     */
    @TempDir
    Path root;
    /**
     * Processes in start order; aBadDownloadOrAMissingDependencyFailsTheSyncAndStagesNothing
     * relies on index 0 being the server, since server() runs before client() there.
     */
    private final List<GameProcess> games = new ArrayList<>();

    @BeforeAll
    static void startWebApis() throws Exception {
        // Each string is the manifest entry for one jar. alpha's jar names betalib after its own
        // mod id, which the missing-dependency case depends on, and gamma alone is
        // optional_client, which the profile counts depend on.
        alpha = TestJars.direct(TestJars.mod(jars, "alpha-1.0.jar", "alpha", "betalib"), "alpha", "AlphaPrj", "AlphaV10", "required");
        betalib = TestJars.direct(TestJars.mod(jars, "betalib-2.0.jar", "betalib"), "betalib", "BetaPrj", "BetaV20", "required");
        gamma = TestJars.direct(TestJars.mod(jars, "gamma-3.0.jar", "gamma"), "gamma", "GammaPrj", "GammaV30", "optional_client");
        // The project and version ids here must match the ones passed to TestJars.direct above, or
        // the entries point at files the APIs do not know.
        web = TestJars.webApis(jars, """
                [{"file": "alpha-1.0.jar", "site": "modrinth", "project": "AlphaPrj", "version": "AlphaV10", "name": "Alpha"},
                 {"file": "betalib-2.0.jar", "site": "modrinth", "project": "BetaPrj", "version": "BetaV20", "name": "Beta Lib"},
                 {"file": "gamma-3.0.jar", "site": "modrinth", "project": "GammaPrj", "version": "GammaV30", "name": "Gamma"}]
                """);
    }

    @AfterAll
    static void stopWebApis() {
        web.stop();
    }

    @AfterEach
    void stopGames() {
        // Runs after every test, including failed ones, so no game JVM outlives its test.
        games.forEach(GameProcess::close);
    }

    @Test
    void startUpCreatesTheConfigAddsTheButtonAndAppliesAStagedPlanOnExit() throws Exception {
        // No bootstrap jar here, so old.jar being gone after quitting means the mod itself applied
        // the staged plan as the game exited.
        Path game = GameProcess.gameDir(root, false);
        TestJars.mod(game.resolve("mods"), "old.jar", "old");
        Files.createDirectories(game.resolve("mods/.scc-staging"));
        // A one-line plan in the same tab-separated form that
        // syncStagesTheDownloadsThePlanAndTheState expects the client to write.
        Files.writeString(game.resolve("mods/.scc-staging/plan.txt"), "REMOVE\told.jar\n");
        GameProcess client = client(game);
        String screen = client.await("[SyncCurseCraft]");
        assertTrue(screen.contains("--- TitleScreen ---"), screen);
        // The first start writes the client config with an empty server address.
        assertTrue(Files.readString(game.resolve("config/synccursecraft-client.json")).contains("\"serverAddress\": \"\""));
        client.send("quit").waitForExit();
        assertFalse(Files.exists(game.resolve("mods/old.jar")));
    }

    @Test
    void theButtonShowsTheUpdateDotWhenTheSavedServersManifestChanged() throws Exception {
        int port = server(alpha, betalib);
        Path game = GameProcess.gameDir(root.resolve("client"), false);
        Files.createDirectories(game.resolve("config"));
        // lastManifestHash "old" is not a 40-hex hash, so it cannot equal the server's manifest
        // hash and the client must treat the list as changed.
        Files.writeString(game.resolve("config/synccursecraft-client.json"),
                "{\"serverAddress\": \"localhost:" + port + "\", \"lastManifestHash\": \"old\"}");
        GameProcess client = client(game);
        client.send("await The server's mod list has changed");
        String title = client.await("{tooltip: The server's mod list has changed since your last sync.}");
        assertTrue(title.contains("#FF4CD137"), title);
        // The button and its tooltip also appear on the multiplayer screen.
        assertTrue(client.answer("click Multiplayer", "--- JoinMultiplayerScreen ---").contains("[SyncCurseCraft] {tooltip:"));
    }

    @Test
    void theHomeScreenChecksTheServerAndPreviewsTheChanges() throws Exception {
        int port = server(alpha, betalib, gamma);
        // A server with no manifest, for the "does not announce" message.
        int bare = freshServer();
        Path game = withOldAlpha(false);
        TestJars.mod(game.resolve("mods"), "old-beta.jar", "betalib");
        GameProcess client = client(game);
        client.send("click SyncCurseCraft").send("click Check").await("Type a server address first.");
        check(client, "nosuchhost.invalid", "Unknown host: nosuchhost.invalid");
        // freePort closes its socket before returning, so nothing listens on this port and the
        // connection fails.
        int closed = GameProcess.freePort();
        check(client, "localhost:" + closed, "Could not reach localhost:" + closed + ".");
        check(client, "localhost:" + bare, "That server does not announce a SyncCurseCraft mod list.");

        // Low profile: alpha and betalib download while optional_client gamma does not, giving 2;
        // old-alpha.jar and old-beta.jar carry those mods' ids, giving 2 to remove. High PC adds
        // gamma, giving 3.
        String home = check(client, "localhost:" + port, "2 to download and 2 to remove.");
        assertTrue(home.contains("old-alpha.jar will be removed: it is another copy of the"), home);
        assertTrue(home.contains("Lines 1-3 of 4, scroll for more"), home);
        assertTrue(client.answer("scroll down", "Lines 2-4 of 4").contains("mod 'betalib'."));
        assertTrue(client.answer("click Profile\nawait 3 to download", "3 to download and 2 to remove.")
                .contains("[Profile: High PC]"));
        // A check stores the address in the client config.
        assertTrue(Files.readString(game.resolve("config/synccursecraft-client.json")).contains("localhost:" + port));
    }

    @Test
    void syncStagesTheDownloadsThePlanAndTheState() throws Exception {
        int port = server(alpha, betalib);
        Path game = withOldAlpha(false);
        GameProcess client = client(game);
        String done = sync(client, port, "Restart the game to apply the changes.");
        assertTrue(done.contains("[Quit the game to apply]"), done);
        assertTrue(done.contains("+ alpha-1.0") && done.contains("+ betalib-2.0") && done.contains("- old-alpha"), done);

        Path staging = game.resolve("mods/.scc-staging");
        assertTrue(Files.exists(staging.resolve("alpha-1.0.jar")) && Files.exists(staging.resolve("betalib-2.0.jar")));
        // A header line, then INSTALL lines with two names (equal here) and a REMOVE line with
        // one, all tab-separated.
        assertEquals(List.of("# SyncCurseCraft staging plan v1", "INSTALL\talpha-1.0.jar\talpha-1.0.jar",
                "INSTALL\tbetalib-2.0.jar\tbetalib-2.0.jar", "REMOVE\told-alpha.jar"), Files.readAllLines(staging.resolve("plan.txt")));
        String state = Files.readString(game.resolve(".synccursecraft/state.json"));
        assertTrue(state.contains("\"fileName\": \"alpha-1.0.jar\"") && state.contains("\"profile\": \"low\""), state);
        // Extracts the 40-hex manifestHash from state.json; (?s) lets .* cross line breaks. The
        // client config must hold the same hash.
        String hash = state.replaceAll("(?s).*\"manifestHash\": \"([0-9a-f]{40})\".*", "$1");
        assertTrue(Files.readString(game.resolve("config/synccursecraft-client.json")).contains(hash));
    }

    @Test
    void aBadDownloadOrAMissingDependencyFailsTheSyncAndStagesNothing() throws Exception {
        // Rewrites the sha1 field of alpha's entry so the downloaded jar fails its check.
        int port = server(alpha.replaceAll("\"sha1\": \"[0-9a-f]+\"", "\"sha1\": \"" + "0".repeat(40) + "\""), betalib);
        Path game = GameProcess.gameDir(root.resolve("client"), false);
        GameProcess client = client(game);
        String failed = sync(client, port, "Nothing was changed. The reasons:");
        assertTrue(failed.contains("alpha-1.0.jar: SHA-1 mismatch"), failed);
        // Not even the staging folder exists: a failed sync leaves mods/ untouched.
        assertFalse(Files.exists(game.resolve("mods/.scc-staging")));

        // The server's manifest now lists alpha alone, so its dependency betalib is missing;
        // games.get(0), the server, reloads it.
        TestJars.manifest(root.resolve("server"), "Test Pack", alpha);
        games.get(0).answer("scc reload", "loaded: 1 mods");
        // Leaves the result screen so sync() can open the home screen again.
        client.answer("click Done", "--- TitleScreen ---");
        failed = sync(client, port, "Missing dependency 'betalib', required by alpha-1.0.jar.");
        assertTrue(failed.contains("Sync failed"), failed);
        assertFalse(Files.exists(game.resolve("mods/.scc-staging")));
    }

    @Test
    void theBootstrapJarAppliesAPendingPlanAtTheNextLaunch() throws Exception {
        int port = server(alpha, betalib);
        Path game = withOldAlpha(true);
        GameProcess client = client(game);
        sync(client, port, "Restart the game to apply the changes.");
        // A forced kill skips the exit-time apply, so the plan is still pending at the next
        // launch.
        client.kill();
        assertFalse(Files.exists(game.resolve("mods/alpha-1.0.jar")));

        GameProcess again = client(game);
        // Three operations: two INSTALL lines and one REMOVE.
        again.await("[SyncCurseCraft] applied 3 of 3 pending operations on /mods/.");
        again.await("--- TitleScreen ---");
        assertTrue(Files.exists(game.resolve("mods/alpha-1.0.jar")) && Files.exists(game.resolve("mods/betalib-2.0.jar")));
        assertFalse(Files.exists(game.resolve("mods/old-alpha.jar")) || Files.exists(game.resolve("mods/.scc-staging")));
    }

    /** Opens the home screen, checks the server, syncs, and returns the screen once it shows {@code last}. */
    private static String sync(GameProcess client, int port, String last) {
        client.send("click SyncCurseCraft");
        // "to download and" appears only in a successful preview, so Sync is never pressed on a
        // failed check.
        check(client, "localhost:" + port, "to download and");
        return client.answer("click Sync\nawait " + last, last);
    }

    /** Types an address on the home screen, presses Check and waits for {@code expected}. */
    private static String check(GameProcess client, String address, String expected) {
        // All three lines go out in one write, and answer looks only at output printed after it,
        // so text from an earlier check cannot satisfy expected.
        return client.answer("type " + address + "\nclick Check\nawait " + expected, expected);
    }

    /** A server whose manifest lists {@code entries}; returns its port. */
    private int server(String... entries) throws Exception {
        Path game = GameProcess.gameDir(root.resolve("server"), true);
        TestJars.manifest(game, "Test Pack", entries);
        int port = GameProcess.freePort();
        // GameProcess.server already waited for "Done!"; "ready:" marks the manifest as resolved,
        // so a client sees the full list.
        track(GameProcess.server(game, port)).await("ready:");
        return port;
    }

    /** A server that has no manifest yet; returns its port. */
    private int freshServer() throws Exception {
        int port = GameProcess.freePort();
        // This message shows the server found no manifest on its first load.
        track(GameProcess.server(GameProcess.gameDir(root.resolve("bare"), true), port)).await("An example was created");
        return port;
    }

    /** A client game directory whose mods/ also holds a copy of the alpha mod under another name. */
    private Path withOldAlpha(boolean bootstrap) throws Exception {
        Path game = GameProcess.gameDir(root.resolve("client"), bootstrap);
        TestJars.mod(game.resolve("mods"), "old-alpha.jar", "alpha");
        return game;
    }

    private GameProcess client(Path game) throws Exception {
        return track(GameProcess.start("client", game.toString()));
    }

    private GameProcess track(GameProcess game) {
        games.add(game);
        return game;
    }
}
