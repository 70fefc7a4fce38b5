package com.peldefen.synccursecraft.boot;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Aplica el plan pendiente de staging sobre el directorio de mods.
 * <p>
 * No hace referencia a ninguna clase de FML o NeoForge: recibe el directorio de mods
 * por parámetro.
 * Si no hay nada pendiente todo sale al primer chequeo.
 */
public final class StagingApplier {

    private static final String PREFIX = "[SyncCurseCraft] ";

    private StagingApplier() {
    }

    /**
     * Engancha {@link #apply} al cierre de la JVM; ahí se instala también lo que quedó aplazado.
     * <p>
     * Si {@link #apply} ya corrió y no quedó nada pendiente, staging está borrado y {@code plan.txt}
     * desapareció, así que esta segunda pasada no encuentra nada y sale.
     */
    public static void armShutdown(final Path modsDir) {
        // The hook passes false, so at JVM exit service-layer jars are installed instead of
        // deferred again.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> apply(modsDir, false), "SyncCurseCraft shutdown"));
    }

    /**
     * Aplica lo pendiente en {@code modsDir} y devuelve cuántas operaciones completó.
     * Las operaciones con entradas de servicio se quedan para el cierre del juego.
     */
    public static int apply(final Path modsDir) {
        return apply(modsDir, true);
    }

    private static int apply(final Path modsDir, final boolean deferServiceInstalls) {
        Path stagingDir = modsDir.resolve(BootPlan.STAGING_DIR_NAME);
        Path planFile = stagingDir.resolve(BootPlan.PLAN_NAME);
        if (!Files.isRegularFile(planFile)) {
            return 0;
        }

        List<BootPlan.Op> ops;
        try {
            ops = BootPlan.read(Files.readString(planFile));
        } catch (IOException e) {
            System.out.println(PREFIX + "could not read the pending plan: " + e.getMessage());
            // The staging folder is left as is, so the plan is read again on the next pass.
            return 0;
        }

        int applied = 0;
        List<BootPlan.Op> deferred = new ArrayList<>();
        for (BootPlan.Op op : ops) {
            // The deferral check runs before applyOne, so a deferred install leaves /mods/
            // untouched until the shutdown pass.
            if (deferServiceInstalls && op.install() && isServiceLayerStaged(op, stagingDir)) {
                deferred.add(op);
                System.out.println(PREFIX + op.targetName()
                        + " will be installed when the game closes: it loads too early to place it now.");
                continue;
            }
            try {
                if (applyOne(op, modsDir, stagingDir)) {
                    applied++;
                }
            } catch (IOException e) {
                // Se informa y se sigue con el resto de operaciones.
                System.out.println(PREFIX + "failed to apply " + op.targetName() + ": " + e.getMessage());
            }
        }
        // The total includes deferred operations, so "applied" is lower whenever something was
        // deferred.
        System.out.println(PREFIX + "applied " + applied + " of " + ops.size() + " pending operations on /mods/.");

        // With nothing deferred, the whole staging folder is deleted. Staged files of installs
        // that failed above are lost and not retried.
        if (deferred.isEmpty()) {
            cleanUp(stagingDir);
        } else {
            // No se borra staging entero, solo se reescribe el plan: lo que sigue pendiente tiene que sobrevivir
            // hasta el cierre del juego.
            try {
                // The rewritten plan holds only the deferred installs. Completed, failed and
                // REMOVE operations are not written back.
                Files.writeString(planFile, BootPlan.write(deferred));
            } catch (IOException e) {
                System.out.println(PREFIX + "could not save the remaining plan: " + e.getMessage());
            }
        }
        return applied;
    }

    /**
     * Si una instalación trae un archivo de staging con entradas de servicio tempranas.
     */
    private static boolean isServiceLayerStaged(BootPlan.Op op, Path stagingDir) {
        // The name is checked before resolving, so a crafted stagedName can't make this open a
        // file outside staging.
        if (!BootPlan.isSafeJarName(op.stagedName())) {
            return false;
        }
        Path staged = stagingDir.resolve(op.stagedName());
        return Files.isRegularFile(staged) && BootPlan.isServiceLayerJar(staged);
    }

    private static boolean applyOne(BootPlan.Op op, Path modsDir, Path stagingDir) throws IOException {
        // Doble check: nada toca un path que no sea un basename inocuo dentro de /mods/.
        if (!BootPlan.isSafeJarName(op.targetName())) {
            System.out.println(PREFIX + "ignoring an operation with a suspicious name: " + op.targetName());
            return false;
        }
        Path target = modsDir.resolve(op.targetName());
        // This is a second guard that does not rely on isSafeJarName: the resolved target must sit
        // directly in modsDir.
        if (!target.getParent().equals(modsDir)) {
            // Por si el nombre resuelve fuera de /mods/.
            System.out.println(PREFIX + "ignoring an operation pointing outside /mods/: " + op.targetName());
            return false;
        }
        // A REMOVE counts as applied only if the file existed.
        return op.install() ? install(op, stagingDir, target) : Files.deleteIfExists(target);
    }

    private static boolean install(BootPlan.Op op, Path stagingDir, Path target) throws IOException {
        if (!BootPlan.isSafeJarName(op.stagedName())) {
            return false;
        }
        Path staged = stagingDir.resolve(op.stagedName());
        if (!Files.isRegularFile(staged)) {
            System.out.println(PREFIX + "the staged file " + op.stagedName() + " is missing, skipping.");
            return false;
        }
        try {
            // Se intenta un move atómico; si el filesystem no lo admite, un move normal.
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    private static void cleanUp(final Path stagingDir) {
        try (Stream<Path> walk = Files.walk(stagingDir)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted. stagingDir itself goes last.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ioException) {
                            System.out.println(PREFIX + "could not delete " + p + ": " + ioException.getMessage());
                        }
                    });
        } catch (IOException e) {
            System.out.println(PREFIX + "could not clean the staging folder: " + e.getMessage());
        }
    }
}
