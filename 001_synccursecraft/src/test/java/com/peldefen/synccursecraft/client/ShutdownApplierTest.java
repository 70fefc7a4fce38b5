/*
 * Applies a staged plan.txt to a mods folder with ShutdownApplier.apply and checks its count, the
 * resulting files, and the lines left in the plan. The plan lists removals after installs, yet
 * lib.jar ends with the staged content, so removals run first. A second call after the missing
 * file appears finishes the plan and deletes the staging folder.
 */
package com.peldefen.synccursecraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plan applied when the game exits without the bootstrap jar. */
class ShutdownApplierTest {

    @Test
    void removalsGoFirstThenInstallsAndWhatFailsStaysInThePlan(@TempDir Path mods) throws Exception {
        Path staging = Files.createDirectories(mods.resolve(".scc-staging"));
        Files.writeString(mods.resolve("lib.jar"), "old lib");
        Files.writeString(mods.resolve("gone.jar"), "gone");
        Files.writeString(staging.resolve("lib.jar"), "new lib");
        // lost.jar has no staged file, and ../outside.jar points outside mods.
        Files.writeString(staging.resolve("plan.txt"), """
                # SyncCurseCraft staging plan v1
                INSTALL\tlib.jar\tlib.jar
                INSTALL\tlost.jar\tlost.jar
                REMOVE\tlib.jar
                REMOVE\tgone.jar
                REMOVE\t../outside.jar
                """);

        // Three operations succeed: removing lib.jar and gone.jar, then installing the new
        // lib.jar; lost.jar fails, and the outside path is neither counted nor kept.
        assertEquals(3, ShutdownApplier.apply(mods));
        assertEquals("new lib", Files.readString(mods.resolve("lib.jar")));
        assertFalse(Files.exists(mods.resolve("gone.jar")));
        assertEquals(List.of("# SyncCurseCraft staging plan v1", "INSTALL\tlost.jar\tlost.jar"),
                Files.readAllLines(staging.resolve("plan.txt")));

        Files.writeString(staging.resolve("lost.jar"), "found");
        assertEquals(1, ShutdownApplier.apply(mods));
        // With the last pending line applied, the whole staging folder is gone.
        assertFalse(Files.exists(staging));
    }
}
