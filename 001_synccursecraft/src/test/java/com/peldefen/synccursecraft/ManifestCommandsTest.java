/*
 * Drives the server's scc generate and scc reload commands against local Modrinth and CurseForge
 * web APIs, checking what they print and the download URLs a client then fetches. startWebApis
 * writes six jars once; the API server knows five of them, which leaves unknown-1.0.jar
 * unidentifiable, and only hidden-1.0.jar has apiDownloads off. Each test calls start first, which
 * writes server.toml before the server boots and sets config, server and port for the test and for
 * stopServer.
 */
package com.peldefen.synccursecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldefen.synccursecraft.manifest.ResolvedMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.web.WebApiServer;

/** /scc generate and /scc reload against the stand-in Modrinth and CurseForge APIs. */
class ManifestCommandsTest {

    @TempDir
    static Path jars;
    private static WebApiServer web;

    @TempDir
    Path root;
    /**
     * Set by start; stopServer closes it after each test, so every test must call start.
     */
    private GameProcess server;
    private Path config;
    private int port;

    @BeforeAll
    static void startWebApis() throws Exception {
        TestJars.mod(jars, "alpha-1.0.jar", "alpha", "betalib");
        TestJars.mod(jars, "betalib-2.0.jar", "betalib");
        TestJars.mod(jars, "gamma-3.0.jar", "gamma");
        TestJars.mod(jars, "cfonly-1.0.jar", "cfonly");
        TestJars.mod(jars, "hidden-1.0.jar", "hidden");
        TestJars.mod(jars, "unknown-1.0.jar", "unknown");
        // alpha depends on BetaPrj, so a manifest holding alpha without betalib draws the
        // missing-dependency warning.
        web = TestJars.webApis(jars, """
                [{"file": "alpha-1.0.jar", "site": "modrinth", "project": "AlphaPrj", "version": "AlphaV10", "name": "Alpha", "deps": ["BetaPrj"]},
                 {"file": "betalib-2.0.jar", "site": "modrinth", "project": "BetaPrj", "version": "BetaV20", "name": "Beta Lib"},
                 {"file": "gamma-3.0.jar", "site": "modrinth", "project": "GammaPrj", "version": "GammaV30", "name": "Gamma"},
                 {"file": "cfonly-1.0.jar", "site": "curseforge", "project": 1001, "fileId": 5001234, "name": "CF Only"},
                 {"file": "hidden-1.0.jar", "site": "curseforge", "project": 1002, "fileId": 5002001, "name": "Hidden", "apiDownloads": false}]
                """);
    }

    @AfterAll
    static void stopWebApis() {
        web.stop();
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    @Test
    void generateIdentifiesThePackJarsOnModrinthElseOnCurseForge() throws Exception {
        start("[curseforge]\napiKey = \"test-key\"\n");
        Path game = root.resolve("server");
        // The packs folders are never created here; these copies rely on the server having made
        // them on its first start.
        for (String name : List.of("alpha-1.0.jar", "betalib-2.0.jar", "cfonly-1.0.jar", "unknown-1.0.jar")) {
            Files.copy(jars.resolve(name), config.resolve("packs/LowPC").resolve(name));
        }
        Files.copy(game.resolve("mods/synccursecraft-0.1.2.jar"), config.resolve("packs/LowPC/synccursecraft-0.1.2.jar"));
        Files.copy(jars.resolve("gamma-3.0.jar"), config.resolve("packs/HighPC/gamma-3.0.jar"));
        Files.copy(jars.resolve("alpha-1.0.jar"), config.resolve("packs/HighPC/alpha-1.0.jar"));

        String out = server.answer("scc generate", "(those .jar files are still in their folder, nothing was deleted)");
        // Kept: alpha (in both packs, counted once), betalib, cfonly and gamma, making 4; skipped:
        // the mod's own jar and unknown-1.0.jar.
        assertTrue(out.contains("Manifest generated with 4 mods."), out);
        assertTrue(out.contains("skipped: synccursecraft-0.1.2.jar: SyncCurseCraft cannot distribute itself"), out);
        assertTrue(out.contains("skipped: unknown-1.0.jar: not found on Modrinth nor on CurseForge"), out);
        // Waiting for the new manifest to resolve keeps fetchManifest from seeing an earlier
        // state.
        server.await("ready: 4 of 4 mods resolved.");

        Map<String, ResolvedMod> mods = GameProcess.fetchManifest(port).mods().stream().collect(Collectors.toMap(ResolvedMod::fileName, mod -> mod));
        assertEquals("https://cdn.modrinth.com/data/AlphaPrj/versions/AlphaV10/alpha-1.0.jar", mods.get("alpha-1.0.jar").downloadUrl());
        // alpha sits in LowPC, so it is required; gamma is only in HighPC, so it is
        // optional_client.
        assertEquals("required", mods.get("alpha-1.0.jar").category().id());
        // The file id 5001234 appears in the URL split as 5001 and 234.
        assertEquals("https://mediafilez.forgecdn.net/files/5001/234/cfonly-1.0.jar", mods.get("cfonly-1.0.jar").downloadUrl());
        assertEquals("optional_client", mods.get("gamma-3.0.jar").category().id());
    }

    @Test
    void generateReportsEmptyPackFoldersAndAMissingKeyForCurseForge() throws Exception {
        // preferCurseForge with no apiKey: alpha is skipped even though Modrinth knows it.
        start("[sync]\npreferCurseForge = true\n");
        String out = server.answer("scc generate", "Upload the mods there and run it again.");
        assertTrue(out.contains("There are no .jar files in config/synccursecraft/packs/LowPC or HighPC."), out);

        Files.copy(jars.resolve("alpha-1.0.jar"), config.resolve("packs/LowPC/alpha-1.0.jar"));
        out = server.answer("scc generate", "nothing was deleted");
        assertTrue(out.contains("skipped: alpha-1.0.jar: preferCurseForge is on but there is no apiKey"), out);
    }

    @Test
    void reloadResolvesEverySourceAndReportsAMissingDependency() throws Exception {
        start("[curseforge]\napiKey = \"test-key\"\n");
        // One entry per source: cfonly through the CurseForge API, hidden whose API entry
        // withholds downloads, alpha by Modrinth version id and gamma as a direct URL. betalib is
        // left out on purpose.
        Files.writeString(config.resolve("manifest.json"), """
                {"manifestVersion": 1, "packName": "Hand Pack", "packVersion": "2", "mods": [
                  {"source": "curseforge", "projectId": 1001, "fileId": 5001234, "fileName": "cfonly-1.0.jar"},
                  {"source": "curseforge", "projectId": 1002, "fileId": 5002001, "fileName": "hidden-1.0.jar",
                   "fallbackUrl": "https://edge.forgecdn.net/files/5002/1/hidden-1.0.jar"},
                  {"source": "modrinth", "versionId": "AlphaV10", "fileName": "alpha-1.0.jar"},
                  {"source": "direct", "fileName": "gamma-3.0.jar",
                   "fallbackUrl": "https://cdn.modrinth.com/data/GammaPrj/versions/GammaV30/gamma-3.0.jar"}]}
                """);
        // The awaited text ends the dependency warning, so both the load line and the warning are
        // printed by then.
        String out = server.answer("scc reload", "required by alpha-1.0.jar");
        assertTrue(out.contains("Manifest 'Hand Pack' v2 loaded: 4 mods"), out);
        assertTrue(out.contains("warning: missing dependency Beta Lib (BetaPrj), required by alpha-1.0.jar."), out);

        Map<String, String> urls = GameProcess.fetchManifest(port).mods().stream().collect(Collectors.toMap(ResolvedMod::fileName, ResolvedMod::downloadUrl));
        assertEquals("https://mediafilez.forgecdn.net/files/5001/234/cfonly-1.0.jar", urls.get("cfonly-1.0.jar"));
        // hidden-1.0.jar gets its fallbackUrl, because its API entry has downloads turned off.
        assertEquals("https://edge.forgecdn.net/files/5002/1/hidden-1.0.jar", urls.get("hidden-1.0.jar"));
    }

    @Test
    void reloadReportsMalformedJsonABadFileNameAndAHostOutsideTheAllowList() throws Exception {
        // An empty server.toml leaves every setting at its default, including the host allow list.
        start("");
        List<String> answers = new ArrayList<>();
        // A truncated JSON, a fileName that climbs out of mods/, and a fallbackUrl on a host
        // outside the allow list.
        for (String manifest : List.of("{\"manifestVersion\": 1, \"mods\": [",
                "{\"manifestVersion\": 1, \"mods\": [{\"source\": \"direct\", \"fileName\": \"../evil.jar\"}]}",
                "{\"manifestVersion\": 1, \"mods\": [{\"source\": \"direct\", \"fileName\": \"x.jar\", "
                        + "\"fallbackUrl\": \"https://example.com/x.jar\"}]}")) {
            Files.writeString(config.resolve("manifest.json"), manifest);
            // answer returns only the output printed after its own reload, so each element holds
            // exactly one failure.
            answers.add(server.answer("scc reload", "The manifest could not be loaded"));
        }
        assertTrue(answers.get(0).contains("manifest.json: malformed JSON."), answers.get(0));
        assertTrue(answers.get(1).contains("'fileName' is not a valid .jar name: '../evil.jar'"), answers.get(1));
        assertTrue(answers.get(2).contains("'fallbackUrl' points to a host that is not allowed: https://example.com/x.jar"),
                answers.get(2));
    }

    /** Starts a server whose server.toml is {@code settings} and waits for its first load. */
    private void start(String settings) throws Exception {
        Path game = GameProcess.gameDir(root.resolve("server"), true);
        // Created before the server starts so server.toml is in place when the server first reads
        // its settings.
        config = Files.createDirectories(game.resolve("config/synccursecraft"));
        Files.writeString(config.resolve("server.toml"), settings);
        port = GameProcess.freePort();
        server = GameProcess.server(game, port);
        // GameProcess.server returned on "Done!"; this message shows the first manifest load found
        // none.
        server.await("An example was created");
    }
}
