/*
 * Builds a game folder with a bootstrap jar and a staged plan, runs a client in a separate JVM,
 * and reads its output to check when each staged operation is applied. Plain jars are installed
 * during mod discovery, before the title screen. A jar that registers a modlauncher transformation
 * service is held back and installed in a second pass when the game exits. The test ends by
 * checking the final mods listing and that staging is gone.
 */
package com.peldefen.synccursecraft.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bootstrap jar applies the staged plan during mod discovery, and early-loading jars at exit. */
class StagingApplierTest {

    @Test
    void thePlanIsAppliedAtLaunchAndServiceLayerInstallsWaitForTheShutdownPass(@TempDir Path game) throws Exception {
        Path mods = Files.createDirectories(game.resolve("mods"));
        Path staging = Files.createDirectories(mods.resolve(".scc-staging"));
        // The bootstrap jar is packed from the compiled classes next to StagingLocator, as players
        // would drop it into mods.
        zip(mods.resolve("synccursecraft-bootstrap-0.1.2.jar"), StagingLocator.class);
        jar(mods.resolve("old.jar"), "old.txt");
        jar(staging.resolve("plain.jar"), "plain.txt");
        // This service file marks early.jar as loaded by the service layer, so it cannot be
        // installed during launch and waits for exit.
        jar(staging.resolve("early.jar"), "META-INF/services/cpw.mods.modlauncher.api.ITransformationService");
        Files.writeString(staging.resolve("plan.txt"),
                "INSTALL\tplain.jar\tplain.jar\nINSTALL\tearly.jar\tearly.jar\nREMOVE\told.jar\nREMOVE\t..\\evil.jar\n");

        // A separate JVM with this test's classpath, running the launcher in client mode on the
        // game folder.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.host.Launcher", "client", game.toString())
                .redirectErrorStream(true).start();
        // Closing stdin after print and quit lets the client exit by itself.
        client.outputWriter(StandardCharsets.UTF_8).append("print\nquit\n").close();
        String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // On timeout or failure the whole output is the assertion message.
        assertTrue(client.waitFor(60, TimeUnit.SECONDS), output);

        int launch = output.indexOf("[SyncCurseCraft] early.jar will be installed when the game closes");
        int applied = output.indexOf("applied 2 of 3 pending operations");
        int title = output.indexOf("--- TitleScreen ---");
        int exit = output.indexOf("[SyncCurseCraft] applied 1 of 1 pending operations");
        // Order checks: the launch pass finishes before the title screen, and the exit pass comes
        // after it.
        assertTrue(launch >= 0 && applied >= 0 && applied < title && title < exit, output);
        // old.jar is gone, both staged jars are installed, the bootstrap jar remains, and nothing
        // escaped into mods through the discarded line.
        assertEquals(List.of("early.jar", "plain.jar", "synccursecraft-bootstrap-0.1.2.jar"), list(mods));
        assertFalse(Files.exists(staging));
    }

    private static List<String> list(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    private static void jar(Path file, String entry) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write("x".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The compiled bootstrap classes and resources, as the jar players put in mods/. */
    private static void zip(Path jar, Class<?> type) throws Exception {
        // The code source location here is the folder of compiled classes, which is walked below.
        Path classes = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are relative to that folder and use '/' even where the platform
                // separator is '\'.
                zip.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
            }
        }
    }
}
