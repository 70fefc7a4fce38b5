/*
 * Runs mod syncs on one daemon worker thread and publishes their outcome through static state that
 * other threads read: PROGRESS, lastDiff, current and the running flag. Both preview and start
 * plan the difference with SyncPlanner against the saved SyncState and the /mods/ folder. A full
 * run then downloads into the staging area. It repeats the duplicate check using mod ids read from
 * the staged jars and checks that hard dependencies are met. It writes install and remove
 * operations, and only after that records the new managed set.
 */
package com.peldefen.synccursecraft.client;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.download.DownloadManager;
import com.peldefen.synccursecraft.download.SyncProgress;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.manifest.ResolvedMod;
import com.peldefen.synccursecraft.manifest.SyncProfile;
import com.peldefen.synccursecraft.staging.ForeignJar;
import com.peldefen.synccursecraft.staging.ManagedJar;
import com.peldefen.synccursecraft.staging.PlanOp;
import com.peldefen.synccursecraft.staging.StagingArea;
import com.peldefen.synccursecraft.staging.SyncPlanner;
import com.peldefen.synccursecraft.staging.SyncPlanner.SyncDiff;
import com.peldefen.synccursecraft.staging.SyncState;
import com.peldefen.synccursecraft.util.ModIdReader;
import com.peldefen.synccursecraft.util.ModIdReader.ModJarInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Turns a {@link ResolvedManifest} into a ready-to-swap state, without touching
 * the in-use {@code /mods/} folder: downloads into a staging area, writes a sync
 * plan for the bootstrap mod to execute, and saves the sync state so the next
 * restart boots with this set of mods.
 */
public final class SyncOrchestrator {

    /**
     * A single instance is shared by every run and exposed through progress(), so callers always
     * see the most recent run's progress.
     */
    private static final SyncProgress PROGRESS = new SyncProgress();
    /**
     * A single-thread executor runs previews and syncs one at a time in submission order, so a
     * preview queued behind a sync plans against the state that sync saved. The daemon flag keeps
     * this thread from holding the JVM open on exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SyncCurseCraft worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * These fields are written on the worker thread and read from other threads, hence volatile.
     */
    private static volatile boolean running;
    /**
     * Both preview and a full run overwrite this value, so it holds whichever diff was computed
     * last.
     */
    private static volatile SyncDiff lastDiff;
    /**
     * Only start replaces this future; a rejected start leaves it pointing at the sync that is
     * already in flight.
     */
    private static volatile CompletableFuture<Boolean> current;

    private SyncOrchestrator() {
    }

    public static SyncProgress progress() {
        return PROGRESS;
    }

    public static boolean isRunning() {
        return running;
    }

    public static SyncDiff lastDiff() {
        return lastDiff;
    }

    /** The future of the running sync, or of the last one started. */
    public static CompletableFuture<Boolean> current() {
        return current;
    }

    /** Calculates the difference without running the sync. */
    public static CompletableFuture<SyncDiff> preview(ResolvedManifest manifest, SyncProfile profile) {
        return CompletableFuture.supplyAsync(() -> {
            Path gameDir = FMLPaths.GAMEDIR.get();
            SyncDiff diff = SyncPlanner.plan(manifest, profile, SyncState.load(gameDir),
                    modsDir());
            lastDiff = diff;
            return diff;
        }, WORKER);
    }

    /**
     * Runs the full sync. The future completes with {@code true} when there is
     * something queued to apply, or {@code false} when there is nothing to change
     * or the run failed.
     */
    public static CompletableFuture<Boolean> start(ResolvedManifest manifest, SyncProfile profile,
            String serverAddress) {
        // When a sync is already running, a completed false future is returned and current is not
        // replaced.
        if (running) {
            return CompletableFuture.completedFuture(false);
        }
        // The flag is set before the task is submitted so that an immediate second call sees it.
        running = true;
        current = CompletableFuture.supplyAsync(() -> {
            try {
                return run(manifest, profile, serverAddress);
            } catch (IOException | RuntimeException exception) {
                SyncCurseCraft.LOGGER.error("Sync failed", exception);
                // Exceptions without a message fall back to toString so the failure text is never
                // null.
                PROGRESS.fail(exception.getMessage() == null
                        ? exception.toString() : exception.getMessage());
                return false;
            } finally {
                running = false;
            }
        }, WORKER);
        return current;
    }

    private static boolean run(ResolvedManifest manifest, SyncProfile profile, String serverAddress)
            throws IOException {
        Path gameDir = FMLPaths.GAMEDIR.get();
        Path modsDir = modsDir();
        // This state is loaded once and used for planning and for the duplicate pass; saveState
        // loads its own copy from disk.
        SyncState state = SyncState.load(gameDir);
        SyncDiff diff = SyncPlanner.plan(manifest, profile, state, modsDir);
        lastDiff = diff;

        PROGRESS.begin(diff.toDownload().size(), diff.bytesToDownload());

        // Foreign mods are reported here and queued for removal in the plan below.
        diff.foreignToRemove().forEach(foreign -> PROGRESS.warn(describe(foreign)));

        // Without the bootstrap mod the plan is not applied on restart.
        if (!BootstrapCheck.isInstalled(modsDir)) {
            PROGRESS.warn("synccursecraft-bootstrap.jar is missing from your /mods/ folder. "
                    + "Without it, updated or removed mods will not be applied on restart.");
        }

        // Even with nothing to change, state is saved with no installs, which records the manifest
        // hash, profile and server address and refreshes managed up-to-date entries.
        if (diff.isEmpty()) {
            saveState(gameDir, manifest, profile, serverAddress, diff, List.of());
            PROGRESS.phase(SyncProgress.Phase.DONE);
            return false;
        }

        // The staging area is prepared only when there is work to stage.
        StagingArea staging = new StagingArea(modsDir);
        staging.prepare();

        List<String> errors;
        // join waits for every download before try-with-resources closes the manager.
        try (DownloadManager downloads = new DownloadManager()) {
            errors = downloads.downloadAll(diff.toDownload(), staging.dir(), PROGRESS).join();
        }
        // On any download error the staging area is cleared and no plan or state is written, so
        // the next run plans the same diff again.
        if (!errors.isEmpty()) {
            staging.clear();
            PROGRESS.fail(String.join("\n", errors));
            return false;
        }

        PROGRESS.phase(SyncProgress.Phase.STAGING);

        // Second duplicate pass with the real mod ids of what was downloaded, and
        // check that nothing the new mods need is left missing with their removals.
        List<ForeignJar> duplicates = findDuplicatesAfterDownload(diff, staging.dir(), modsDir, state);
        duplicates.forEach(foreign -> PROGRESS.warn(describe(foreign)));
        // The duplicates found above count as removals, so a dependency that only a duplicate
        // provided is reported as missing.
        List<String> missing = findMissingDependencies(diff, staging.dir(), modsDir, duplicates);
        if (!missing.isEmpty()) {
            staging.clear();
            PROGRESS.fail(String.join("\n", missing));
            return false;
        }

        // Operations are ordered as installs, then managed removals, then foreign removals; each
        // install uses the mod file name as both source and target.
        List<PlanOp> ops = new ArrayList<>();
        for (ResolvedMod mod : diff.toDownload()) {
            ops.add(PlanOp.install(mod.fileName(), mod.fileName()));
        }
        for (ManagedJar jar : diff.toRemove()) {
            ops.add(PlanOp.remove(jar.fileName));
        }
        // Names are deduplicated case-insensitively, so a jar that appears both in foreignToRemove
        // and in duplicates, e.g. "Foo.jar" and "foo.jar", yields one REMOVE op.
        Set<String> alreadyPlanned = new HashSet<>();
        Stream.concat(diff.foreignToRemove().stream(), duplicates.stream())
                .filter(foreign -> alreadyPlanned.add(foreign.fileName().toLowerCase(Locale.ROOT)))
                .forEach(foreign -> ops.add(PlanOp.remove(foreign.fileName())));
        staging.writePlan(ops);

        PROGRESS.summarize(
                ops.stream().filter(op -> op.kind() == PlanOp.Kind.INSTALL).map(PlanOp::targetName).toList(),
                ops.stream().filter(op -> op.kind() == PlanOp.Kind.REMOVE).map(PlanOp::targetName).toList());

        // State is saved only after writePlan succeeds, so an exception while writing the plan
        // leaves the previous state on disk.
        saveState(gameDir, manifest, profile, serverAddress, diff, diff.toDownload());
        PROGRESS.phase(SyncProgress.Phase.DONE);
        // This count includes managed and foreign removals, while the install count is the
        // download list size.
        long removals = ops.stream().filter(op -> op.kind() == PlanOp.Kind.REMOVE).count();
        SyncCurseCraft.LOGGER.info("Sync ready: {} to install and {} to remove on the next start.",
                diff.toDownload().size(), removals);
        return true;
    }

    /**
     * Updates the managed set after the plan is written. Removals are assumed to
     * run, and the new set is what will be on disk after the next restart.
     */
    private static void saveState(Path gameDir, ResolvedManifest manifest, SyncProfile profile,
            String serverAddress, SyncDiff diff, List<ResolvedMod> installed) throws IOException {
        SyncState state = SyncState.load(gameDir);

        // A LinkedHashMap keeps the existing order: put on an existing key keeps its position, and
        // new keys are appended.
        Map<String, ManagedJar> managed = new LinkedHashMap<>(state.byKey());
        for (ManagedJar removed : diff.toRemove()) {
            managed.remove(removed.key());
        }
        // Up-to-date mods are refreshed only when already managed, so an unmanaged jar that
        // happens to match stays unmanaged.
        for (ResolvedMod mod : diff.upToDate()) {
            if (managed.containsKey(mod.key())) {
                managed.put(mod.key(), new ManagedJar(mod.fileName(), mod.sha1(), mod.fileLength()));
            }
        }
        // In the empty-diff path this list is empty, so no new entries are added.
        for (ResolvedMod mod : installed) {
            managed.put(mod.key(), new ManagedJar(mod.fileName(), mod.sha1(), mod.fileLength()));
        }

        state.managed = new ArrayList<>(managed.values());
        state.profile = profile.id();
        state.manifestHash = manifest.hash();
        // A null address is stored as an empty string.
        state.serverAddress = serverAddress == null ? "" : serverAddress;
        state.save(gameDir);

        // The config mirrors the hash and address that UpdateChecker compares against and uses for
        // its fetch.
        ClientConfig config = ClientConfig.get();
        config.lastManifestHash = state.manifestHash;
        config.serverAddress = state.serverAddress;
        ClientConfig.save();

        // The hash just synced is now the last one recorded, so the pending-update flag is reset.
        UpdateChecker.clear();
    }

    /**
     * Finds unmanaged jars in {@code /mods/} that provide a mod id of something
     * this sync downloads, using the real mod ids of the downloaded jars.
     */
    private static List<ForeignJar> findDuplicatesAfterDownload(SyncDiff diff, Path stagingDir,
            Path modsDir, SyncState state) {
        // incoming holds mod ids read from the staged jars, and incomingNames holds the keys of
        // the mods being downloaded.
        Set<String> incoming = new HashSet<>();
        Set<String> incomingNames = new HashSet<>();
        for (ResolvedMod mod : diff.toDownload()) {
            incoming.addAll(ModIdReader.read(stagingDir.resolve(mod.fileName())));
            incomingNames.add(mod.key());
        }
        // If no mod id could be read from any staged jar, there is nothing to match against.
        if (incoming.isEmpty()) {
            return List.of();
        }

        Map<String, ManagedJar> managed = state.byKey();
        List<ForeignJar> problems = new ArrayList<>();
        try (Stream<Path> files = Files.list(modsDir)) {
            files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    // Skip synced jars and whatever this sync downloads.
                    .forEach(local -> {
                        // The lowercased file name is compared with managed keys and download keys
                        // to skip jars this tool owns or is replacing.
                        String key = local.getFileName().toString().toLowerCase(Locale.ROOT);
                        if (managed.containsKey(key) || incomingNames.contains(key)) {
                            return;
                        }
                        // The loop stops at the first matching id, so each local jar is reported
                        // at most once even if it provides several incoming ids.
                        for (String modId : ModIdReader.read(local)) {
                            if (incoming.contains(modId)) {
                                problems.add(new ForeignJar(local.getFileName().toString(), modId));
                                break;
                            }
                        }
                    });
        } catch (IOException exception) {
            // If listing fails, a warning is logged and the sync continues with the duplicates
            // gathered so far.
            SyncCurseCraft.LOGGER.warn("Could not check {} for duplicates: {}", modsDir, exception.getMessage());
        }
        return problems;
    }

    /**
     * Verifies that everything the new mods declare as a hard dependency is
     * provided by what will be in {@code /mods/} after the removals are executed.
     */
    private static List<String> findMissingDependencies(SyncDiff diff, Path stagingDir, Path modsDir,
            List<ForeignJar> extraRemovals) {
        // Removal names are lowercased to match the lowercased file names compared below.
        Set<String> removed = new HashSet<>();
        diff.toRemove().forEach(managedJar -> removed.add(managedJar.key()));
        diff.foreignToRemove().forEach(f -> removed.add(f.fileName().toLowerCase(Locale.ROOT)));
        extraRemovals.forEach(f -> removed.add(f.fileName().toLowerCase(Locale.ROOT)));

        Set<String> provided = new HashSet<>();
        Map<String, String> requiredBy = new LinkedHashMap<>();
        List<Path> finalJars = new ArrayList<>();
        // The final set is the current jars minus every planned removal, plus the staged
        // downloads.
        try (Stream<Path> files = Files.list(modsDir)) {
            files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .filter(p -> !removed.contains(p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(finalJars::add);
        } catch (IOException exception) {
            SyncCurseCraft.LOGGER.warn("Could not check {}: {}", modsDir, exception.getMessage());
            // When /mods/ cannot be listed, the check is skipped and the sync proceeds as if
            // nothing were missing.
            return List.of();
        }
        for (ResolvedMod mod : diff.toDownload()) {
            finalJars.add(stagingDir.resolve(mod.fileName()));
        }

        for (Path jar : finalJars) {
            ModJarInfo info = ModIdReader.inspect(jar);
            provided.addAll(info.provided());
            for (String dependency : info.required()) {
                // putIfAbsent keeps the first jar found requiring each dependency as the one named
                // in the message.
                requiredBy.putIfAbsent(dependency, jar.getFileName().toString());
            }
        }

        List<String> missing = new ArrayList<>();
        // Each required id that no final jar provides yields one translated message; e.g. if a
        // staged jar requires "x" and nothing provides "x", the message names x and that jar.
        requiredBy.forEach((dependency, owner) -> {
            if (!provided.contains(dependency)) {
                missing.add(Component.translatable("synccursecraft.missing.dependency",
                        dependency, owner).getString());
            }
        });
        return missing;
    }

    private static String describe(ForeignJar foreign) {
        return Component.translatable("synccursecraft.removing.foreign", foreign.translationArgs())
                .getString();
    }

    private static Path modsDir() {
        return FMLPaths.MODSDIR.get();
    }
}
