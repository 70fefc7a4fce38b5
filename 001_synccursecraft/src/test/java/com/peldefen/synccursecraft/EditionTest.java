/*
 * Starts a server with src/edition/curseforge first on the class path, so its files are found
 * before the default ones, and checks the CurseForge edition's limits. A forgecdn.net URL
 * resolves, the status lists the missing API key, and a Modrinth CDN URL is refused once the
 * manifest is reloaded.
 */
package com.peldefen.synccursecraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CurseForge edition: forgecdn.net only, CurseForge always preferred. */
class EditionTest {

    @Test
    void theCurseForgeEditionRefusesModrinthHostsAndNeedsTheKey(@TempDir Path root) throws Exception {
        Path game = GameProcess.gameDir(root.resolve("server"), true);
        TestJars.manifest(game, "Test Pack",
                "{\"source\": \"direct\", \"fileName\": \"cf.jar\", \"fallbackUrl\": \"https://edge.forgecdn.net/files/1/2/cf.jar\"}");
        // try-with-resources closes the server even when an assertion fails.
        try (GameProcess server = GameProcess.start(List.of(Path.of("src", "edition", "curseforge").toAbsolutePath()), "server", game.toString(),
                String.valueOf(GameProcess.freePort()))) {
            server.await("ready: 1 of 1 mods resolved");
            assertTrue(server.output().contains("This is the CurseForge edition of the mod"), server.output());
            assertTrue(server.answer("scc status", "  5. Restart the server").contains("CurseForge API key: missing (this server needs it)"));

            // A new manifest on the same server takes effect only through scc reload.
            TestJars.manifest(game, "Test Pack", "{\"source\": \"direct\", \"fileName\": \"mr.jar\", "
                    + "\"fallbackUrl\": \"https://cdn.modrinth.com/data/P/versions/V/mr.jar\"}");
            assertTrue(server.answer("scc reload", "The manifest could not be loaded").contains(
                    "points to a host that is not allowed: https://cdn.modrinth.com/data/P/versions/V/mr.jar. "
                            + "Only these are allowed: .forgecdn.net."));
        }
    }
}
