/*
 * Sets up the client side. It loads the client config, arms the exit-time applier when no
 * bootstrap jar is found, and hooks screens, ticks and login. Screen init adds a button that opens
 * the home screen and starts an update check. Each client tick advances any manifest ping in
 * flight. Logging in sends the stored profile and manifest hash to the server.
 */
package com.peldefen.synccursecraft;

import com.peldefen.synccursecraft.client.BootstrapCheck;
import com.peldefen.synccursecraft.client.ClientConfig;
import com.peldefen.synccursecraft.client.ManifestFetcher;
import com.peldefen.synccursecraft.client.ShutdownApplier;
import com.peldefen.synccursecraft.client.UpdateChecker;
import com.peldefen.synccursecraft.client.gui.SccHomeScreen;
import com.peldefen.synccursecraft.client.gui.SyncButton;
import com.peldefen.synccursecraft.network.ClientStatePayload;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

@Mod(value = "synccursecraft", dist = Dist.CLIENT)
public final class SyncCurseCraftClient {

    private static final int BUTTON_WIDTH = 98;
    private static final int BUTTON_HEIGHT = 20;
    private static final int MARGIN = 4;

    /** Top-left slot of the screen. */
    private static final int BUTTON_X = MARGIN;
    private static final int BUTTON_Y = MARGIN;

    public SyncCurseCraftClient(final IEventBus modEventBus, final ModContainer modContainer) {
        // This must run before the listeners below, because onLoggingIn reads ClientConfig.get().
        // Loading also writes the sanitized settings back to disk.
        ClientConfig.load(FMLPaths.CONFIGDIR.get());

        // Without the bootstrap jar, staged changes are applied by this mod when the game exits.
        if (!BootstrapCheck.isInstalled(FMLPaths.MODSDIR.get())) {
            // If the mods directory cannot be listed, isInstalled returns true, so no hook is
            // armed. Arming more than once registers only one hook.
            ShutdownApplier.arm(FMLPaths.MODSDIR.get());
        }

        NeoForge.EVENT_BUS.addListener(SyncCurseCraftClient::onScreenInit);
        NeoForge.EVENT_BUS.addListener(SyncCurseCraftClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(SyncCurseCraftClient::onLoggingIn);
    }

    private static void onScreenInit(ScreenEvent.Init.Post event) {
        final Screen screen = event.getScreen();
        // The button is only added to the title screen and the multiplayer screen.
        if (!(screen instanceof TitleScreen || screen instanceof JoinMultiplayerScreen)) {
            return;
        }

        // With margin 4, the button covers x 4 to 102 and y 4 to 24. A click opens the home screen
        // with the current screen passed in.
        event.addListener(new SyncButton(BUTTON_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.translatable("synccursecraft.button.open"),
                button -> screen.getMinecraft().setScreen(new SccHomeScreen(screen))));

        // This runs on every init of either screen, after the button is added.
        UpdateChecker.maybeCheck();
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // The tick returns at once when no ping is pending. Otherwise it polls the pinger and
        // fails or completes the ping after the 10 second deadline.
        ManifestFetcher.tick();
    }

    /** Once in the game, tells the server which profile and manifest this client has. */
    private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // The profile is resolved through SyncProfile.fromId, even when it is blank. The hash is
        // "" until a manifest has been recorded.
        PacketDistributor.sendToServer(ClientStatePayload.of(ClientConfig.get().profile(),
                ClientConfig.get().lastManifestHash));
    }
}
