/*
 * Checks, inside this JVM, that the manifest service reacts to NeoForge server events: starting an
 * integrated server does nothing, starting a dedicated one loads the manifest until it is ready,
 * and a stopping event takes it down. The test points FML's paths at a temp game folder,
 * constructs the mod, then posts events on NeoForge.EVENT_BUS and reads
 * ServerManifestService.get().current().
 */
package com.peldefen.synccursecraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldefen.synccursecraft.server.ServerManifestService;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The manifest service follows the server's life, and only a dedicated server's. */
class ServerLifecycleTest {

    @Test
    void theServiceStartsOnlyOnADedicatedServerAndStopsWithIt(@TempDir Path game) throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        new SyncCurseCraft(BusBuilder.builder().build(), new ModContainer());

        NeoForge.EVENT_BUS.post(new ServerStartedEvent(new MinecraftServer(false, "integrated")));
        // Not even the config folder may appear for an integrated server.
        assertFalse(Files.exists(game.resolve("config")));

        // The manifest is written only now, so the dedicated start finds it.
        TestJars.manifest(game, "Test Pack", TestJars.direct(TestJars.mod(game.resolve("jars"), "alpha-1.0.jar", "alpha"),
                "alpha", "AlphaPrj", "AlphaV10", "required"));
        MinecraftServer dedicated = new MinecraftServer(true, "dedicated");
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(dedicated));
        // Readiness arrives after the event returns, so it is polled every 50 ms for up to 30 s.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!ServerManifestService.get().current().isReady() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(ServerManifestService.get().current().isReady());

        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        // Checked right after the post, with no wait, so stopping must clear readiness at once.
        assertFalse(ServerManifestService.get().current().isReady());
    }
}
