package com.peldefen.synccursecraft.mixin;

import com.peldefen.synccursecraft.network.PingChannel;
import com.peldefen.synccursecraft.server.ServerManifestService;

import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects the manifest into the ping response built by {@code buildServerStatus}.
 */
@Mixin(MinecraftServer.class)
public class MinecraftServerMixin {

    /**
     * Runs at RETURN so the vanilla status is already built, and cancellable is required for
     * setReturnValue to replace it.
     */
    @Inject(method = "buildServerStatus", at = @At("RETURN"), cancellable = true)
    private void synccursecraft$attachManifest(CallbackInfoReturnable<ServerStatus> cir) {
        ServerManifestService.State state = ServerManifestService.get().current();
        // With nothing to advertise, the vanilla status goes out unchanged.
        if (!state.shouldAdvertise()) {
            return; // nothing to advertise: no blob.
        }

        ServerStatus original = cir.getReturnValue();
        // Without a status there is nothing to rebuild, so the result is left as is.
        if (original == null) {
            return;
        }

        // ServerStatus has no wither, so the status is rebuilt with the description swapped.
        cir.setReturnValue(new ServerStatus(
                PingChannel.attach(original.description(), state.manifest()),
                original.players(),
                original.version(),
                original.favicon(),
                original.enforcesSecureChat(),
                original.isModded()));
    }
}
