/*
 * Sets up the mod on both sides: it registers network payloads and configuration tasks on the mod
 * bus, and server start, server stop and command listeners on the game bus. The manifest service
 * gets the config directory when a dedicated server starts. It is stopped whenever any server
 * stops.
 */
package com.peldefen.synccursecraft;

import com.peldefen.synccursecraft.core.Constants;
import com.peldefen.synccursecraft.network.SccPayloads;
import com.peldefen.synccursecraft.server.SccCommand;
import com.peldefen.synccursecraft.server.ServerManifestService;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

@Mod("synccursecraft")
public final class SyncCurseCraft {
    public static final Logger LOGGER = LogUtils.getLogger();

    public SyncCurseCraft(final IEventBus modEventBus, final ModContainer modContainer) {
        // Payload types are registered on the mod bus during loading, before any connection can
        // use them.
        modEventBus.addListener(SccPayloads::register);
        modEventBus.addListener(SccPayloads::registerConfigurationTasks);

        NeoForge.EVENT_BUS.addListener(SyncCurseCraft::onServerStarted);
        NeoForge.EVENT_BUS.addListener(SyncCurseCraft::onServerStopping);
        NeoForge.EVENT_BUS.addListener(SyncCurseCraft::onRegisterCommands);

        LOGGER.info("{} starting up (protocol v{})", Constants.MOD_NAME, Constants.PROTOCOL_VERSION);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // The manifest service only runs on dedicated servers.
        if (!event.getServer().isDedicatedServer()) {
            // Integrated servers return here, so the manifest service is never started for them.
            return;
        }
        ServerManifestService.get().start(FMLPaths.CONFIGDIR.get());
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // This runs for every server, including integrated ones where start was skipped, so stop
        // can be reached without a matching start.
        ServerManifestService.get().stop();
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        SccCommand.register(event.getDispatcher());
    }

    /** Working directory of the mod inside the game directory. */
    public static Path workDir() {
        // The path is only computed, not created, for example the game directory plus
        // ".synccursecraft".
        return FMLPaths.GAMEDIR.get().resolve(".synccursecraft");
    }

    /** The instance mods directory. */
    public static Path modsDir() {
        return FMLPaths.MODSDIR.get();
    }
}
