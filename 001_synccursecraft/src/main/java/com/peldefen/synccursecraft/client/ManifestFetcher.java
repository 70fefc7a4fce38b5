package com.peldefen.synccursecraft.client;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.network.PingChannel;

import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.network.chat.Component;

/**
 * The client-side half of the manifest ping channel.
 *
 * <p>Pings a server through the status protocol, connecting off the client thread, and reads the
 * manifest announced in the MOTD through {@link PingChannel}.
 */
public final class ManifestFetcher {

    /**
     * Ten seconds from fetch() until the ping either answers or is given up.
     */
    private static final long TIMEOUT_MILLIS = 10_000L;

    /** Single daemon thread that opens the ping connections. */
    private static final ExecutorService CONNECTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SyncCurseCraft ping");
        thread.setDaemon(true);
        return thread;
    });

    private static ServerStatusPinger pinger;
    private static ServerData probe;
    /**
     * pending, probe and pinger are guarded by the class lock. connect() runs outside it and
     * touches them only through publish() and failIfCurrent().
     */
    private static CompletableFuture<ResolvedManifest> pending;
    private static long deadline;
    private static String target;

    private ManifestFetcher() {
    }

    /** Whether a ping is already in flight. */
    public static boolean isBusy() {
        return pending != null && !pending.isDone();
    }

    /**
     * Starts a ping and returns a future for its result.
     *
     * <p>The future resolves with the announced manifest, or {@code null} when the server answered
     * but announces none. It fails when the server could not be reached at all.
     *
     * <p>Only one ping runs at a time. A second call while one is in flight returns that same
     * in-flight future.
     */
    public static synchronized CompletableFuture<ResolvedManifest> fetch(String address) {
        if (isBusy()) {
            return pending;
        }
        // Clears any pinger and probe left over from a finished or timed-out ping before the new
        // one is set up.
        cancel();
        CompletableFuture<ResolvedManifest> future = new CompletableFuture<>();
        pending = future;
        // For example, a fetch at t = 1,000 ms gives a deadline of 11,000 ms. tick() gives up once
        // the clock passes it.
        deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        target = address;

        ServerData data = new ServerData("SyncCurseCraft", address, ServerData.Type.OTHER);
        probe = data;
        // The pinger is created off-thread; until it is published, `pinger` stays null.
        pinger = null;

        // connect() receives this future so it can later tell whether its ping is still the
        // current one.
        CONNECTOR.execute(() -> connect(data, future, address));
        return future;
    }

    private static void connect(ServerData data, CompletableFuture<ResolvedManifest> future, String address) {
        ServerStatusPinger created = new ServerStatusPinger();
        try {
            // The answer arrives later, through pinger.tick() in tick(), which fills probe.motd
            // and probe.status.
            created.pingServer(data, () -> {}, () -> {});
        } catch (UnknownHostException e) {
            failIfCurrent(future, Component.translatable("synccursecraft.status.unknown_host", address));
            return;
        } catch (Exception e) {
            SyncCurseCraft.LOGGER.debug("The ping to {} could not even be sent.", address, e);
            failIfCurrent(future, Component.translatable("synccursecraft.status.unreachable", address));
            return;
        }
        publish(created, future);
    }

    /** Hands the new pinger over to {@link #tick()}, unless the ping was cancelled meanwhile. */
    private static synchronized void publish(ServerStatusPinger created, CompletableFuture<ResolvedManifest> future) {
        if (pending != future) {
            // Cancelled while this thread was still connecting. Nothing will ever tick this
            // pinger, so close its connections here.
            created.removeAll();
            return;
        }
        pinger = created;
    }

    /** Called from the client tick; also enforces the timeout. */
    public static synchronized void tick() {
        if (pending == null) {
            return;
        }
        // Connected means publish() has handed over the pinger. Before that, only the timeout is
        // checked.
        boolean connected = pinger != null && probe != null;

        if (connected) {
            pinger.tick();
            // The MOTD is checked on every tick, so a manifest is taken even before status is set.
            ResolvedManifest manifest = PingChannel.readManifest(probe.motd);
            if (manifest != null) {
                complete(manifest);
                return;
            }
            // `status` is null until a response lands.
            if (probe.status != null) {
                SyncCurseCraft.LOGGER.debug("Server {} answered but does not announce a manifest.", probe.ip);
                complete(null);
                return;
            }
        }

        // Still waiting and within the deadline.
        if (System.currentTimeMillis() <= deadline) {
            return;
        }
        // A timeout on an established ping counts as a server without a manifest, not an
        // unreachable one.
        if (connected) {
            SyncCurseCraft.LOGGER.debug("The ping to {} did not answer in time.", target);
            complete(null);
        } else {
            SyncCurseCraft.LOGGER.debug("The connection to {} did not open in time.", target);
            failIfCurrent(pending, Component.translatable("synccursecraft.status.unreachable", target));
        }
    }

    /**
     * Fails {@code future} only if it is still the current ping, so a late failure of a cancelled
     * or replaced ping completes nothing.
     */
    private static synchronized void failIfCurrent(CompletableFuture<ResolvedManifest> future, Component message) {
        if (pending != future) {
            return;
        }
        // cancel() clears pending before the future fails. A caller that starts a new fetch() from
        // the failure therefore sees no ping in flight.
        cancel();
        future.completeExceptionally(new IllegalStateException(message.getString()));
    }

    /**
     * Not synchronized itself. Its only caller is tick(), which already holds the lock. The future
     * is taken before cancel() clears pending.
     */
    private static void complete(ResolvedManifest manifest) {
        CompletableFuture<ResolvedManifest> future = pending;
        cancel();
        if (future != null) {
            future.complete(manifest);
        }
    }

    /**
     * Closes the pinger's connections and forgets the ping. A pending future is dropped without
     * being completed.
     */
    public static synchronized void cancel() {
        if (pinger != null) {
            pinger.removeAll();
            pinger = null;
        }
        probe = null;
        pending = null;
    }
}
