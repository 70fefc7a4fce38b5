package com.peldefen.synccursecraft.server;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.manifest.ServerManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Owns the lifecycle of the resolved manifest: generating it, loading it from
 * disk, resolving it, and holding the result for the rest of the server to read.
 *
 * <p>Everything slow runs on a single background thread. {@code current()} is
 * safe to call from any thread because it only reads an atomically replaced
 * {@code State}.
 *
 * <p>{@code State} carries both the manifest and the {@code advertiseInPing}
 * flag captured at load time, so both are always read from the same snapshot.
 */
public final class ServerManifestService {

    /**
     * Created eagerly. start() must run before generate or reload do anything.
     */
    private static final ServerManifestService INSTANCE = new ServerManifestService();

    /** Manifest path, relative to the config directory. */
    private static final String PATH = "synccursecraft/manifest.json";

    /**
     * Starts empty, so current() before start, or after stop, is not ready and never advertises.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.empty());
    private ExecutorService executor;
    private Path configDir;

    private ServerManifestService() {
    }

    public static ServerManifestService get() {
        return INSTANCE;
    }

    /**
     * @param manifest      the resolved manifest, or null if it is unavailable
     * @param problems      resolution problems worth showing the server operator
     * @param error         why the manifest could not be loaded, null if it could
     * @param advertiseInPing whether the manifest is announced in the ping
     */
    public record State(ResolvedManifest manifest, List<String> problems, String error,
                        boolean advertiseInPing) {

        static State empty() {
            return new State(null, List.of(), null, false);
        }

        public boolean isReady() {
            return manifest != null;
        }

        /**
         * Whether the manifest should be announced in the ping: only when there
         * is a manifest and {@code advertiseInPing} is on.
         */
        public boolean shouldAdvertise() {
            return isReady() && advertiseInPing;
        }
    }

    public void start(Path configDir) {
        this.configDir = configDir;
        // One thread serializes generate and reload, so two loads never race to install state. It
        // is a daemon thread so it cannot keep the JVM alive at shutdown.
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "SyncCurseCraft manifest");
            thread.setDaemon(true);
            return thread;
        });

        // First-run defaults: the pack folders and the server.toml, with help on
        // the API key logged. Then generate; when nothing was generated, load the
        // manifest already on disk instead.
        ManifestGenerator.ensureFolders(configDir);
        // loadOrCreate also writes a default server.toml if it is missing, before generate reads
        // it.
        ApiKeyHelp.logTo(configDir.resolve("synccursecraft")
                .resolve("server.toml"), ServerSettings.loadOrCreate(configDir));
        // A successful generation already installs the new state, so the on-disk manifest is
        // reloaded only when nothing was generated. That reload is queued behind this task on the
        // same thread.
        generate().thenAccept(result -> {
            if (result.generated() > 0) {
                SyncCurseCraft.LOGGER.info("Manifest regenerated at startup with {} mods.", result.generated());
            }
            result.problems()
                    .forEach(problem -> SyncCurseCraft.LOGGER.warn("While generating the manifest: {}", problem));
            if (result.generated() == 0) {
                reload();
            }
        });
    }

    /**
     * Scans config/synccursecraft/packs and writes the manifest from whatever
     * jars it finds. Runs off the server thread, and only a successful
     * generation reloads the state. The jars are never moved out of their folder.
     */
    public CompletableFuture<ManifestGenerator.Result> generate() {
        // Copied into a local so the null check and the submit use the same reference even if
        // stop() clears the field.
        ExecutorService ex = executor;
        if (ex == null) {
            // Without a running executor nothing is scanned and the state stays as it is.
            return CompletableFuture.completedFuture(new ManifestGenerator.Result(0, List.of()));
        }
        return CompletableFuture.supplyAsync(() -> {
            ManifestGenerator.Result result = ManifestGenerator.generate(
                    configDir, ServerSettings.loadOrCreate(configDir));
            // When nothing was generated, the previous state is kept, whether it was good or
            // empty.
            if (result.generated() > 0) {
                // The manifest was just written to disk: load THAT and install it.
                install(ex, loadAndResolve());
            }
            return result;
        }, ex);
    }

    /**
     * Loads and resolves the manifest off the server thread and installs the
     * result.
     */
    public CompletableFuture<State> reload() {
        ExecutorService ex = executor;
        if (ex == null) {
            // Server never started (or already stopped): leave current untouched.
            return CompletableFuture.completedFuture(state.get());
        }
        return CompletableFuture.supplyAsync(this::loadAndResolve, ex).thenApply(newState -> {
            install(ex, newState);
            return newState;
        });
    }

    /** Installs a finished load unless stop() has shut its executor down meanwhile. */
    private synchronized void install(ExecutorService ex, State newState) {
        if (!ex.isShutdown()) {
            state.set(newState);
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts a running load. Clearing the state afterwards makes
            // shouldAdvertise false right away.
            executor.shutdownNow();
            executor = null;
        }
        state.set(State.empty());
    }

    public State current() {
        return state.get();
    }

    public Path manifestPath() {
        // Before start there is no config directory, so the path stays relative to the working
        // directory.
        return configDir == null
                ? Path.of(PATH)
                : configDir.resolve(PATH);
    }

    /** Waits up to the given time for the work already queued on the background executor. */
    public void awaitIdle(long timeout, TimeUnit unit) throws InterruptedException {
        ExecutorService ex = executor;
        if (ex != null) {
            try {
                ex.submit(() -> { }).get(timeout, unit);
            } catch (ExecutionException | TimeoutException | RejectedExecutionException e) {
                // Timed out, or stopped meanwhile: there is nothing more to wait for here.
            }
        }
    }

    private static final String EXAMPLE_MANIFEST = """
            {
              "manifestVersion": 1,
              "packName": "Mi Servidor",
              "packVersion": "1.0.0",
              "minecraft": "1.21.1",
              "loader": "neoforge",

              "//": "category: 'required' lo instalan todos los perfiles; 'optional_client' solo el perfil High PC.",
              "//2": "side: 'both' o 'client'. source: 'curseforge', 'modrinth' o 'direct'.",

              "mods": [
                {
                  "source": "curseforge",
                  "projectId": 238222,
                  "fileId": 5101305,
                  "fileName": "jei-1.21.1-neoforge-19.21.0.247.jar",
                  "displayName": "Just Enough Items",
                  "category": "required",
                  "side": "both"
                },
                {
                  "source": "modrinth",
                  "versionId": "PLACEHOLDER",
                  "fileName": "ejemplo-cliente-1.0.0.jar",
                  "displayName": "Ejemplo de mod opcional de cliente",
                  "category": "optional_client",
                  "side": "client"
                }
              ]
            }
            """;

    private State loadAndResolve() {
        Path path = manifestPath();
        try {
            // On first use the example is written and a not-ready state is returned without
            // parsing it. The example is only read on a later reload.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, EXAMPLE_MANIFEST);
                SyncCurseCraft.LOGGER.warn(
                        "No manifest found. An example was created at {}. Edit it and run /scc reload.", path);
                return new State(null, List.of(), "The example manifest has not been edited yet.", false);
            }

            ServerManifest raw = ServerManifest.parse(Files.readString(path));
            ServerSettings settings = ServerSettings.loadOrCreate(configDir);

            ManifestResolver.Resolution resolution = ManifestResolver.resolve(raw, settings);
            ResolvedManifest resolved = resolution.manifest();

            // For example "8 of 10" means two entries could not be resolved. Their reasons are in
            // the problems logged below.
            SyncCurseCraft.LOGGER.info("Manifest '{}' v{} ready: {} of {} mods resolved.",
                    raw.packName(), raw.packVersion(),
                    resolved.mods().size(), raw.mods().size());
            for (String problem : resolution.problems()) {
                SyncCurseCraft.LOGGER.warn("Manifest: {}", problem);
            }
            if (!settings.advertiseInPing()) {
                SyncCurseCraft.LOGGER.info("advertiseInPing is off: the manifest will not be announced in the ping.");
            }
            // Capture advertiseInPing in the same snapshot as the manifest.
            return new State(resolved, resolution.problems(), null, settings.advertiseInPing());
        } catch (IOException | RuntimeException e) {
            SyncCurseCraft.LOGGER.error("Could not load manifest {}", path, e);
            return new State(null, List.of(), e.getMessage(), false);
        }
    }
}
