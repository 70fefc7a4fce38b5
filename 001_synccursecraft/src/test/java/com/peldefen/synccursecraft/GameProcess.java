package com.peldefen.synccursecraft;

import static org.junit.jupiter.api.Assertions.fail;

import com.peldefen.synccursecraft.boot.StagingLocator;
import com.peldefen.synccursecraft.client.ManifestFetcher;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A game started by the stand-in launcher in its own JVM, the way a player or an operator starts
 * it: the mod's jars in {@code mods/}, the console or the player's input on standard input.
 */
final class GameProcess implements AutoCloseable {

    /** Where the stand-ins' hosts file and trust store are, as passed to this JVM. */
    static final Path STUBS = Path.of(System.getProperty("jdk.net.hosts.file")).getParent();

    private final Process process;
    private final StringBuffer output = new StringBuffer();
    private final Writer input;

    private GameProcess(Process process) {
        this.process = process;
        this.input = process.outputWriter(StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    output.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // The game ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** A game directory whose mods/ holds the mod jar, and the bootstrap jar when asked. */
    static Path gameDir(Path root, boolean bootstrap) throws IOException {
        Path mods = Files.createDirectories(root.resolve("mods"));
        jarOf(SyncCurseCraft.class, mods.resolve("synccursecraft-0.1.2.jar"));
        if (bootstrap) {
            jarOf(StagingLocator.class, mods.resolve("synccursecraft-bootstrap-0.1.2.jar"));
        }
        return root;
    }

    /** Starts the launcher with {@code args}; {@code extraClassPath} goes first on the class path. */
    static GameProcess start(List<Path> extraClassPath, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-cp", classPath(extraClassPath), "standin.host.Launcher"));
        command.addAll(List.of(args));
        return new GameProcess(new ProcessBuilder(command).redirectErrorStream(true).start());
    }

    static GameProcess start(String... args) throws IOException {
        return start(List.of(), args);
    }

    /** A server on a free port, started and ready. */
    static GameProcess server(Path gameDir, int port) throws IOException {
        GameProcess server = start("server", gameDir.toString(), String.valueOf(port));
        server.await("Done!");
        return server;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Types one line on the game's standard input. */
    GameProcess send(String line) {
        try {
            input.write(line + "\n");
            input.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Types {@code line}, waits until what follows holds {@code text}, and returns what followed. */
    String answer(String line, String text) {
        int from = length();
        send(line);
        return awaitAfter(from, text);
    }

    /** Waits until the output holds {@code text} and returns all the output. */
    String await(String text) {
        return awaitAfter(0, text);
    }

    /** Like {@link #await}, looking only at, and returning, what was printed from {@code from} on. */
    private String awaitAfter(int from, String text) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            if (output.indexOf(text, from) >= 0) {
                return output.substring(from);
            }
            if (!process.isAlive()) {
                sleep(200);
                if (output.indexOf(text, from) < 0) {
                    break;
                }
            }
            sleep(50);
        }
        return fail("No '" + text + "' in the output:\n" + output);
    }

    String output() {
        return output.toString();
    }

    private int length() {
        return output.length();
    }

    /** Waits for the game to end after its input asked it to, and returns everything it printed. */
    String waitForExit() throws InterruptedException {
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            fail("The game did not end:\n" + output);
        }
        sleep(200);
        return output.toString();
    }

    /** Pings a server the way the home screen does, ticking as the client would. */
    static ResolvedManifest fetchManifest(int port) throws InterruptedException {
        CompletableFuture<ResolvedManifest> result = ManifestFetcher.fetch("localhost:" + port);
        while (!result.isDone()) {
            ManifestFetcher.tick();
            Thread.sleep(50);
        }
        return result.join();
    }

    /** Ends the game at once, as a crash or a killed process would: no shutdown hook runs. */
    void kill() throws InterruptedException {
        process.destroyForcibly().waitFor();
    }

    @Override
    public void close() {
        process.destroy();
    }

    private static String classPath(List<Path> extra) {
        List<String> entries = new ArrayList<>();
        extra.forEach(path -> entries.add(path.toString()));
        entries.add(System.getProperty("java.class.path"));
        return String.join(java.io.File.pathSeparator, entries);
    }

    /** The compiled classes and resources of the module that holds {@code type}, as a jar. */
    private static void jarOf(Class<?> type, Path jar) throws IOException {
        Path location;
        try {
            location = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (Files.isRegularFile(location)) {
            Files.copy(location, jar);
            return;
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(location)) {
            for (Path file : files.sorted().toList()) {
                String name = location.relativize(file).toString().replace('\\', '/');
                if (name.isEmpty()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(Files.isDirectory(file) ? name + "/" : name));
                if (Files.isRegularFile(file)) {
                    Files.copy(file, zip);
                }
                zip.closeEntry();
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
