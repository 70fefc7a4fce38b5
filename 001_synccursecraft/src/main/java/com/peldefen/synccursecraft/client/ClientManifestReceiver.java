package com.peldefen.synccursecraft.client;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.network.ManifestPayload;

import java.util.concurrent.atomic.AtomicReference;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Receives the manifest sent by the server and keeps the last one. */
public final class ClientManifestReceiver {

    /**
     * Atomic, so a manifest set by the payload handler can be read from any thread.
     */
    private static final AtomicReference<ResolvedManifest> LAST = new AtomicReference<>();

    private ClientManifestReceiver() {
    }

    /**
     * Replaces the last manifest only when parsing succeeds.
     */
    public static void onManifest(ManifestPayload payload, IPayloadContext context) {
        try {
            ResolvedManifest manifest = ResolvedManifest.fromCompactJson(payload.compactJson());
            LAST.set(manifest);
            SyncCurseCraft.LOGGER.info("Manifest received from the server: '{}' v{} with {} mods.",
                    manifest.packName(), manifest.packVersion(), manifest.mods().size());
        } catch (RuntimeException e) {
            // A malformed payload is only logged as a warning.
            SyncCurseCraft.LOGGER.warn("The manifest sent by the server could not be read: {}", e.getMessage());
        }
    }

    /** The most recent manifest seen this session, or {@code null} when none arrived. */
    public static ResolvedManifest last() {
        return LAST.get();
    }
}
