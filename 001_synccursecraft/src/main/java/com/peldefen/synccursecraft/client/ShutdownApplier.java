package com.peldefen.synccursecraft.client;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.staging.PlanOp;
import com.peldefen.synccursecraft.staging.StagingPlan;
import com.peldefen.synccursecraft.util.SafeNames;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * A <code>Runtime</code> shutdown hook that applies the staging plan after the game exits.
 *
 * <p>Operations that could not be applied stay in the plan for a later run.
 */
public final class ShutdownApplier {

    /**
     * Set by the first arm(), so only one hook is ever registered per JVM.
     */
    private static final AtomicBoolean ARMED = new AtomicBoolean();

    private ShutdownApplier() {
    }

    /** Registers the hook exactly once. Safe to call on every client start. */
    public static void arm(Path modsDir) {
        if (!ARMED.compareAndSet(false, true)) {
            return;
        }
        Thread hook = new Thread(() -> apply(modsDir), "SyncCurseCraft shutdown");
        // Runs during JVM shutdown. If the process is killed outright the hook is skipped and the
        // plan stays for a later run.
        Runtime.getRuntime().addShutdownHook(hook);
    }

    /** Applies whatever plan is pending. Returns how many operations succeeded. */
    static int apply(Path modsDir) {
        Path stagingDir = modsDir.resolve(".scc-staging");
        Path planFile = stagingDir.resolve("plan.txt");
        // A missing plan is the normal case: nothing is staged.
        if (!Files.isRegularFile(planFile)) {
            return 0;
        }
        List<PlanOp> ops;
        try {
            // An unreadable plan is left on disk untouched.
            ops = StagingPlan.read(Files.readString(planFile));
        } catch (IOException e) {
            return 0;
        }

        // Removals first, then installs. Operations that could not be carried out are kept
        // and written back to the plan; an empty remainder deletes the staging dir.
        List<PlanOp> pending = new ArrayList<>();
        int applied = 0;
        // Removals go first, so that a removal and an install with the same target name end with
        // the new jar in place rather than deleted.
        for (PlanOp op : ops) {
            if (op.kind() != PlanOp.Kind.REMOVE) {
                continue;
            }
            if (remove(modsDir, op)) {
                applied++;
            } else {
                pending.add(op);
            }
        }
        for (PlanOp op : ops) {
            if (op.kind() != PlanOp.Kind.INSTALL) {
                continue;
            }
            if (install(modsDir, stagingDir, op)) {
                applied++;
            } else {
                pending.add(op);
            }
        }

        // pending holds removals before installs, so a rewritten plan keeps the same order.
        finish(stagingDir, planFile, pending);
        return applied;
    }

    private static boolean remove(Path modsDir, PlanOp op) {
        // An unsafe name is never resolved against the mods directory, and the operation stays
        // pending.
        if (!SafeNames.isSafeJarName(op.targetName())) {
            return false;
        }
        try {
            // A jar that is already gone counts as removed.
            Files.deleteIfExists(modsDir.resolve(op.targetName()));
            return true;
        } catch (IOException e) {
            // The jar stays and the operation stays in the plan.
            return false;
        }
    }

    private static boolean install(Path modsDir, Path stagingDir, PlanOp op) {
        if (!SafeNames.isSafeJarName(op.stagedName()) || !SafeNames.isSafeJarName(op.targetName())) {
            return false;
        }
        Path staged = stagingDir.resolve(op.stagedName());
        // A missing staged file keeps the operation pending rather than dropping it.
        if (!Files.isRegularFile(staged)) {
            return false;
        }
        try {
            // REPLACE_EXISTING lets an install overwrite a jar of the same name.
            Files.move(staged, modsDir.resolve(op.targetName()), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Rewrites the plan or wipes the staging directory, as the remaining work dictates. */
    private static void finish(Path stagingDir, Path planFile, List<PlanOp> pending) {
        try {
            if (pending.isEmpty()) {
                // This removes the plan file and any staged jars still left.
                deleteTree(stagingDir);
            } else {
                Files.writeString(planFile, StagingPlan.write(pending));
            }
        } catch (IOException e) {
            SyncCurseCraft.LOGGER.warn("Could not finish the pending plan: {}", e.getMessage());
        }
    }


    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parent directory, so each directory is
            // empty when its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // Best effort: a file that cannot be removed stays behind.
                }
            });
        }
    }
}
