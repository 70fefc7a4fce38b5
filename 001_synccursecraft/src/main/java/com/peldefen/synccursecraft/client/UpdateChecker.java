package com.peldefen.synccursecraft.client;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Light background check: compares the list on the server against the hash
 * stored from the last sync, so the UI can flag that there is something new.
 *
 * Checks at most once every five minutes, never blocks, and stays silent on
 * failure - an offline server must not be an error.
 */
public final class UpdateChecker {

    /**
     * 300,000 ms = 5 minutes.
     */
    private static final long CHECK_INTERVAL_MILLIS = 300_000;

    private static final AtomicBoolean AVAILABLE = new AtomicBoolean();
    /**
     * Starts at 0, so the first call checks immediately.
     */
    private static final AtomicLong LAST_CHECK = new AtomicLong();

    private UpdateChecker() {
    }

    public static boolean updateAvailable() {
        return AVAILABLE.get();
    }

    public static void clear() {
        AVAILABLE.set(false);
    }

    /** Checks if more than five minutes have passed since the last check. */
    public static void maybeCheck() {
        ClientConfig config = ClientConfig.get();
        if (!config.checkAutomatically || config.serverAddress.isBlank()) {
            return;
        }
        // Do not pile up requests: skip the check while the fetcher is busy.
        if (ManifestFetcher.isBusy()) {
            return;
        }
        long now = System.currentTimeMillis();
        long previous = LAST_CHECK.get();
        // Only the caller whose compareAndSet wins makes the request. The time is claimed before
        // fetching, so a failed fetch also waits the full interval.
        if (now - previous < CHECK_INTERVAL_MILLIS || !LAST_CHECK.compareAndSet(previous, now)) {
            return;
        }
        ManifestFetcher.fetch(config.serverAddress).whenComplete(UpdateChecker::onFetched);
    }

    private static void onFetched(ResolvedManifest manifest, Throwable error) {
        if (error != null || manifest == null) {
            // Offline or a down server is not an error to show.
            return;
        }
        boolean changed = !manifest.hash().equals(ClientConfig.get().lastManifestHash);
        // Also cleared when the hash matches again.
        AVAILABLE.set(changed);
        if (changed) {
            SyncCurseCraft.LOGGER.info("Server '{}' has a different mod list from the last one synced.",
                    manifest.packName());
        }
    }
}
