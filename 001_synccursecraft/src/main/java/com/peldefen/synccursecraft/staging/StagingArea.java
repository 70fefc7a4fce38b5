package com.peldefen.synccursecraft.staging;

import com.peldefen.synccursecraft.SyncCurseCraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Owns everything the client writes under {@code mods/.scc-staging/}: the download workspace and
 * the plan file.
 */
public final class StagingArea {

    private final Path stagingDir;
    private final Path planFile;

    public StagingArea(Path modsDir) {
        this.stagingDir = modsDir.resolve(".scc-staging");
        this.planFile = stagingDir.resolve("plan.txt");
    }

    public Path dir() {
        return stagingDir;
    }

    public Path planFile() {
        return planFile;
    }

    /** Empties and recreates the directory before downloads begin. */
    public void prepare() throws IOException {
        // Clearing first also deletes an old plan.txt left by an earlier run, so hasPendingPlan
        // stays false until writePlan runs again.
        clear();
        Files.createDirectories(stagingDir);
    }

    /** The staged file for a given jar name. May not exist until the download completes. */
    public Path fileFor(String fileName) {
        return stagingDir.resolve(fileName);
    }

    /** Writes the plan to a temporary file first, then moves it over plan.txt. */
    public void writePlan(List<PlanOp> ops) throws IOException {
        Files.createDirectories(stagingDir);
        Path tmp = stagingDir.resolve("plan.txt.tmp");
        Files.writeString(tmp, StagingPlan.write(ops));
        // Because the text is written to the temporary file first, a failure during the write
        // leaves any existing plan.txt untouched.
        Files.move(tmp, planFile, StandardCopyOption.REPLACE_EXISTING);
    }

    public boolean hasPendingPlan() {
        return Files.exists(planFile);
    }

    /** Deletes the workspace. Safe to call on a directory that was never created. */
    public void clear() {
        if (!Files.exists(stagingDir)) return;
        try (Stream<Path> walk = Files.walk(stagingDir)) {
            // Reverse path order visits children before their parent, so each directory is already
            // empty by the time it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException error) {
                    // A failure is logged for that path only, and deletion continues with the
                    // remaining paths.
                    SyncCurseCraft.LOGGER.warn("Could not delete {}: {}", path, error.getMessage());
                }
            });
        } catch (IOException error) {
            SyncCurseCraft.LOGGER.warn("Could not clean {}: {}", stagingDir, error.getMessage());
        }
    }
}
