package com.peldefen.synccursecraft.staging;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.manifest.ResolvedMod;
import com.peldefen.synccursecraft.manifest.SyncProfile;
import com.peldefen.synccursecraft.util.Hashing;
import com.peldefen.synccursecraft.util.ModIdReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Decision logic: given the resolved manifest, the profile, the on-disk state and what is in
 * {@code mods/} right now, decide what to download and what to remove.
 */
public final class SyncPlanner {

    private SyncPlanner() {}

    public record SyncDiff(
            List<ResolvedMod> toDownload,
            List<ManagedJar> toRemove,
            List<ResolvedMod> upToDate,
            List<ForeignJar> foreignToRemove
    ) {
        public boolean isEmpty() {
            // upToDate is not checked, so a diff holding only up-to-date mods has nothing to do.
            return toDownload.isEmpty() && toRemove.isEmpty() && foreignToRemove.isEmpty();
        }

        /** Total bytes the downloads will move. */
        public long bytesToDownload() {
            // The sum is a long, so totals above 2 GiB do not overflow.
            return toDownload.stream().mapToLong(ResolvedMod::fileLength).sum();
        }
    }

    /**
     * Downloads = wanted jars missing from disk or failing verification.
     * Removals = jars in the state that no longer appear in the profile, plus jars installed
     * outside SyncCurseCraft that declare a mod id being downloaded.
     */
    public static SyncDiff plan(
            ResolvedManifest manifest,
            SyncProfile profile,
            SyncState state,
            Path modsDir
    ) {
        List<ResolvedMod> wanted = manifest.forProfile(profile);
        Map<String, ManagedJar> managed = state.byKey();
        List<ResolvedMod> toDownload = new ArrayList<>();
        List<ResolvedMod> upToDate = new ArrayList<>();
        // These keys are compared with ManagedJar.key() and with lowercased local file names.
        Set<String> wantedKeys = new HashSet<>();

        for (ResolvedMod mod : wanted) {
            wantedKeys.add(mod.key());
            Path onDisk = modsDir.resolve(mod.fileName());
            // A missing file is always downloaded, whether or not it is recorded as managed.
            if (!Files.exists(onDisk)) {
                toDownload.add(mod);
            } else if (managed.containsKey(mod.key())) {
                // installed by sync and still present: verify it against the manifest
                if (isIntact(onDisk, mod)) {
                    upToDate.add(mod);
                } else {
                    toDownload.add(mod); // tampered or truncated: put the real file back
                }
            } else {
                // a jar we did not install that already carries the wanted name:
                // keep it only when it matches, otherwise download the real file
                if (isIntact(onDisk, mod)) {
                    upToDate.add(mod);
                } else {
                    toDownload.add(mod);
                }
            }
        }

        List<ManagedJar> toRemove = new ArrayList<>();
        for (ManagedJar jar : state.managed) {
            // A managed jar is removed only when its name is no longer wanted. A wanted jar that
            // fails verification is replaced by its download and is not listed here.
            if (!wantedKeys.contains(jar.key())) {
                toRemove.add(jar);
            }
        }

        // Jars not installed by SyncCurseCraft that declare a mod id about to be downloaded.
        List<ForeignJar> foreignToRemove = findDuplicateModIds(toDownload, modsDir, managed, wantedKeys);

        // The lists are copied so the returned diff cannot be changed through them.
        return new SyncDiff(List.copyOf(toDownload), List.copyOf(toRemove), List.copyOf(upToDate),
                List.copyOf(foreignToRemove));
    }

    /**
     * Finds players' own jars whose mod id ({@code modId} in the TOML) equals the mod id of an
     * item we are about to download. Managed and wanted jars are excluded. The mod id is read
     * from the jar's metadata rather than inferred from the filename.
     */
    private static List<ForeignJar> findDuplicateModIds(
            List<ResolvedMod> toDownload,
            Path modsDir,
            Map<String, ManagedJar> managed,
            Set<String> wantedKeys
    ) {
        Set<String> wantedModIds = new HashSet<>();
        for (ResolvedMod mod : toDownload) {
            // A mod without a known mod id cannot be matched against local jars and is skipped.
            if (mod.modId() != null) {
                wantedModIds.add(mod.modId());
            }
        }
        if (wantedModIds.isEmpty()) {
            return List.of();
        }

        List<ForeignJar> found = new ArrayList<>();
        for (Path local : localJars(modsDir)) {
            // This is the same lowercase form as the keys, so a name differing only in case still
            // counts as managed or wanted.
            String key = local.getFileName().toString().toLowerCase(Locale.ROOT);
            // A managed or wanted jar is never "foreign".
            if (managed.containsKey(key) || wantedKeys.contains(key)) continue;

            for (String modId : ModIdReader.read(local)) {
                if (wantedModIds.contains(modId)) {
                    found.add(new ForeignJar(local.getFileName().toString(), modId));
                    // A jar is listed once, even when it declares several wanted ids.
                    break;
                }
            }
        }
        return found;
    }

    /** The top-level .jar files in mods/ (no recursion). */
    private static List<Path> localJars(Path modsDir) {
        // A missing mods/ directory yields no local jars instead of an error.
        if (!Files.isDirectory(modsDir)) return List.of();
        try (Stream<Path> files = Files.list(modsDir)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .toList();
        } catch (IOException error) {
            SyncCurseCraft.LOGGER.warn("Could not list {}: {}", modsDir, error.getMessage());
            return List.of();
        }
    }

    /** SHA-1 equality when one is known, otherwise a length check. */
    private static boolean isIntact(Path file, ResolvedMod mod) {
        try {
            // A known SHA-1 takes precedence, and the length is then not checked.
            if (mod.sha1() != null) {
                return Hashing.matches(mod.sha1(), Hashing.sha1Hex(file));
            }
            // A non-positive length means none is known: the file on disk is accepted.
            return mod.fileLength() <= 0 || Files.size(file) == mod.fileLength();
        } catch (IOException error) {
            SyncCurseCraft.LOGGER.warn("Could not verify {}: {}", file, error.getMessage());
            return false; // cannot prove it is intact: re-download
        }
    }
}
