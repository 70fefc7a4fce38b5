/*
 * Starts real dedicated server and client game processes through GameProcess and checks the mod's
 * server jobs from outside: console answers to /scc, files written at start-up, the manifest
 * announced in the ping, and what a joining client receives and reports. Each test builds its game
 * folders under the JUnit temp root. server() and client() pass every process to track(), so
 * stopGames closes all of them after each test, even after a failed assertion. Tests wait for a
 * known output line before asserting on files, ping or logs.
 */
package com.peldefen.synccursecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dedicated server's jobs, run on the stand-in host as an operator and players would. */
class ServerJobsTest {

    @TempDir
    Path root;
    /**
     * Every process a test starts through track(); stopGames drains it after the test.
     */
    private final List<GameProcess> games = new ArrayList<>();

    @AfterEach
    void stopGames() {
        // Closes each process the test started, so none of them runs on into the next test.
        games.forEach(GameProcess::close);
    }

    @Test
    void startUpCreatesTheFoldersTheSettingsAndTheExampleManifest() throws Exception {
        // In this class, server game folders get true here and client folders get false.
        Path game = GameProcess.gameDir(root, true);
        GameProcess server = server(game, GameProcess.freePort());
        // Waiting for this line first means the folders and files below exist before they are
        // asserted on.
        server.await("An example was created");
        Path config = game.resolve("config/synccursecraft");
        assertTrue(Files.isDirectory(config.resolve("packs/LowPC")));
        assertTrue(Files.isDirectory(config.resolve("packs/HighPC")));
        assertTrue(Files.readString(config.resolve("packs/LEEME.txt")).contains("/scc generate"));
        // The settings file is written with an empty API key, which is why the output warns that
        // no key is set.
        assertTrue(Files.readString(config.resolve("server.toml")).contains("apiKey = \"\""));
        assertTrue(Files.readString(config.resolve("manifest.json")).contains("\"manifestVersion\": 1"));
        assertTrue(server.output().contains("No CurseForge API key is set"));
        server.send("stop");
        // waitForExit returns the process output, so the stop message can be checked once the
        // process has ended.
        assertTrue(server.waitForExit().contains("Server stopped."));
    }

    @Test
    void statusReportsThePackTheCountsTheHashThePingAndTheKey() throws Exception {
        GameProcess server = server(packServer(), GameProcess.freePort());
        // packServer lists two mods, so both resolving gives "2 of 2".
        server.await("Manifest 'Test Pack' v7 ready: 2 of 2 mods resolved.");
        String status = server.answer("scc status", "CurseForge API key: missing");
        assertTrue(status.contains("pack: Test Pack v7"), status);
        // Worked counts for packServer: alpha is required and gamma is optional_client, so 1 mod
        // is required, and the High PC profile counts required plus optional client mods, 1 + 1 =
        // 2.
        assertTrue(status.contains("mods: 2 (1 required, 2 in the High PC profile)"), status);
        // (?s) lets .* cross line breaks; the fingerprint must be exactly 40 lowercase hex digits
        // followed by a line break.
        assertTrue(status.matches("(?s).*fingerprint: [0-9a-f]{40}\\R.*"), status);
        assertTrue(status.contains("announced in ping: yes"), status);
    }

    @Test
    void aPlayerBelowLevelThreeCannotRunScc() throws Exception {
        int port = GameProcess.freePort();
        // Alex joins with a fresh client folder, so he has no permission level and the command
        // should be refused.
        server(packServer(), port);
        GameProcess client = client("Alex");
        client.send("join localhost:" + port).await("in the game");
        // A node whose requirement the source fails is treated as unknown, so the refusal reads as
        // an unknown command, not as a permission error.
        client.send("/scc status").await("[chat] Unknown or incomplete command: scc status");
    }

    @Test
    void thePingCarriesTheManifestOnlyWhenReadyAndAdvertised() throws Exception {
        Path game = packServer();
        int port = GameProcess.freePort();
        GameProcess server = server(game, port);
        server.await("ready: 2 of 2 mods resolved");
        assertEquals("Test Pack", GameProcess.fetchManifest(port).packName());

        Path settings = game.resolve("config/synccursecraft/server.toml");
        Files.writeString(settings, Files.readString(settings).replace("advertiseInPing = true", "advertiseInPing = false"));
        // Reload still loads both mods; only the announcement stops, so readiness and advertising
        // are separate conditions for the ping.
        server.answer("scc reload", "loaded: 2 mods");
        assertNull(GameProcess.fetchManifest(port));

        Files.writeString(settings, Files.readString(settings).replace("advertiseInPing = false", "advertiseInPing = true"));
        // A lone "{" is broken JSON, so the reload fails; even with advertising switched back on,
        // nothing is announced.
        Files.writeString(game.resolve("config/synccursecraft/manifest.json"), "{");
        server.answer("scc reload", "The manifest could not be loaded");
        assertNull(GameProcess.fetchManifest(port));
    }

    @Test
    void aJoinGetsTheManifestInTheConfigurationPhaseAndGoesOnIntoTheGame() throws Exception {
        int port = GameProcess.freePort();
        GameProcess server = server(packServer(), port);
        GameProcess client = client("Alex");
        client.send("join localhost:" + port);
        // The manifest line must come before the in-game line, which the order of the two awaits
        // enforces.
        client.await("Manifest received from the server: 'Test Pack' v7 with 2 mods.");
        client.await("--- in the game on localhost:" + port);
        server.await("Alex joined the game");
    }

    @Test
    void theServerLogsTheProfileAndManifestAClientReportsInTheGame() throws Exception {
        int port = GameProcess.freePort();
        GameProcess server = server(packServer(), port);
        GameProcess fresh = client("Bob");
        fresh.send("join localhost:" + port);
        // A client with no settings file reports profile 'low' and manifest 'not synced'.
        server.await("Bob joined with profile 'low' and manifest 'not synced'.");

        Path synced = GameProcess.gameDir(root.resolve("synced"), false);
        Files.createDirectories(synced.resolve("config"));
        // The server must echo this profile and hash unchanged in its join log.
        Files.writeString(synced.resolve("config/synccursecraft-client.json"),
                "{\"profile\": \"high\", \"lastManifestHash\": \"0123abcd\"}");
        // Started directly rather than through client(), which would create a fresh folder named
        // after the player; this folder has the settings file written in advance.
        GameProcess player = track(GameProcess.start("client", synced.toString(), "Alex"));
        player.send("join localhost:" + port);
        server.await("Alex joined with profile 'high' and manifest '0123abcd'.");
    }

    /** A server whose manifest lists one required and one optional client mod. */
    private Path packServer() throws Exception {
        // The server folder and the jar folder are separate subfolders of root, so the jars are
        // not inside the game's mods.
        Path game = GameProcess.gameDir(root.resolve("server"), true);
        Path jars = root.resolve("jars");
        // Each entry is a 'direct' source carrying the jar's SHA-1 and a Modrinth CDN fallback URL
        // built from the project and version names.
        TestJars.manifest(game, "Test Pack",
                TestJars.direct(TestJars.mod(jars, "alpha-1.0.jar", "alpha"), "alpha", "AlphaPrj", "AlphaV10", "required"),
                TestJars.direct(TestJars.mod(jars, "gamma-3.0.jar", "gamma"), "gamma", "GammaPrj", "GammaV30",
                        "optional_client"));
        return game;
    }

    private GameProcess server(Path game, int port) throws Exception {
        return track(GameProcess.server(game, port));
    }

    private GameProcess client(String name) throws Exception {
        return track(GameProcess.start("client", GameProcess.gameDir(root.resolve(name), false).toString(), name));
    }

    private GameProcess track(GameProcess game) {
        games.add(game);
        return game;
    }
}
