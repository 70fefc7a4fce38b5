package com.peldefen.synccursecraft.download;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.core.Constants;
import com.peldefen.synccursecraft.manifest.ResolvedMod;
import com.peldefen.synccursecraft.util.Hashing;
import com.peldefen.synccursecraft.util.HostAllowList;
import com.peldefen.synccursecraft.util.JarInspector;
import com.peldefen.synccursecraft.util.SafeNames;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads resolved mods concurrently, validates them and saves them atomically (.tmp + move).
 */
public final class DownloadManager implements AutoCloseable {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(20);
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(10);
    private static final int BUFFER_SIZE = 128 * 1024;
    /** Backoff base before a retry, in milliseconds. Doubles on every attempt. */
    private static final long RETRY_BASE_MILLIS = 1_000L;

    private final HttpClient http;
    /**
     * At most MAX_CONCURRENT_DOWNLOADS files are in flight at once. The other mods queue until a
     * thread frees up.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(
            Constants.MAX_CONCURRENT_DOWNLOADS, threadFactory("download"));
    /**
     * The HTTP client runs on this pool, so its threads are daemons and close() can stop them.
     */
    private final ExecutorService httpWorkers = Executors.newCachedThreadPool(threadFactory("http"));

    public DownloadManager() {
        this.http = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .executor(httpWorkers)
                .build();
    }

    /**
     * Downloads all the mods. Never throws on a single file: failures are returned as messages.
     *
     * @return the list of error messages (empty if everything went fine).
     */
    public CompletableFuture<List<String>> downloadAll(List<ResolvedMod> mods, Path targetDir, SyncProgress progress) {
        progress.phase(SyncProgress.Phase.DOWNLOADING);
        List<CompletableFuture<String>> futures = new ArrayList<>(mods.size());
        for (ResolvedMod mod : mods) {
            futures.add(CompletableFuture.supplyAsync(() -> downloadWithRetries(mod, targetDir, progress), pool));
        }
        // Each future yields null on success or an error message. Nulls are dropped, leaving only
        // failures in input order. An empty mod list completes at once with an empty list.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> futures.stream()
                        .map(CompletableFuture::join)
                        .filter(Objects::nonNull)
                        .toList());
    }

    private String downloadWithRetries(ResolvedMod mod, Path targetDir, SyncProgress progress) {
        String lastError = null;
        for (int attempt = 1; attempt <= Constants.DOWNLOAD_MAX_ATTEMPTS; attempt++) {
            try {
                downloadOnce(mod, targetDir, progress);
                // Counted only after the file is verified and moved, so completedFiles never
                // includes a failed file.
                progress.finishFile();
                return null; // ok
            } catch (VerificationException integrityError) {
                // A hash or size mismatch gets no retry: repeating it would fetch the same bytes.
                SyncCurseCraft.LOGGER.warn("{} failed verification: {}", mod.fileName(), integrityError.getMessage());
                return mod.fileName() + ": " + integrityError.getMessage();
            } catch (IOException | RuntimeException e) {
                lastError = e.getMessage();
                SyncCurseCraft.LOGGER.warn("Attempt {}/{} failed for {}: {}",
                        attempt, Constants.DOWNLOAD_MAX_ATTEMPTS, mod.fileName(), lastError);
                // Exponential-backoff pause before retrying the download.
                if (attempt < Constants.DOWNLOAD_MAX_ATTEMPTS && !sleepBackoff(attempt)) {
                    lastError = "sync cancelled.";
                    break;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return mod.fileName() + ": download interrupted.";
            }
        }
        return mod.fileName() + ": " + lastError;
    }

    /**
     * A download that arrived whole but did not match what was expected. Retrying fetches
     * the same bytes again, so this one aborts instead of being retried like a network error.
     */
    private static final class VerificationException extends IOException {

        private static final long serialVersionUID = 1L;

        VerificationException(String message) {
            super(message);
        }
    }

    private void downloadOnce(ResolvedMod mod, Path targetDir, SyncProgress progress)
            throws IOException, InterruptedException {
        if (!HostAllowList.isAllowed(mod.downloadUrl())) {
            throw new IOException("host not allowed: " + mod.downloadUrl());
        }
        // The name must never be able to name a path outside the downloads folder.
        if (!SafeNames.isSafeJarName(mod.fileName())) {
            throw new IOException("invalid file name: " + mod.fileName());
        }
        progress.startFile(mod.fileName());
        Path finalFile = targetDir.resolve(mod.fileName());
        // The temp file sits beside the final one, so the final name only ever appears for a
        // verified file.
        Path tempFile = targetDir.resolve(mod.fileName() + ".tmp");
        // Clears a .tmp left by an earlier attempt or run before writing.
        Files.deleteIfExists(tempFile);

        HttpRequest request = HttpRequest.newBuilder(URI.create(mod.downloadUrl()))
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", "modauthor/" + Constants.MOD_ID + "/" + Constants.MOD_VERSION)
                .GET()
                .build();

        HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Redirects are already followed by the client. Any remaining non-2xx status becomes an
        // IOException and is retried.
        if (response.statusCode() / 100 != 2) {
            response.body().close();
            throw new IOException("the CDN answered HTTP " + response.statusCode());
        }

        // Bytes are counted as they arrive and taken back if the attempt fails.
        long written = 0;
        try (InputStream in = response.body();
             OutputStream out = Files.newOutputStream(tempFile)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                progress.addBytes(read);
            }
        } catch (IOException e) {
            // Without this the bar keeps the bytes of an attempt that is about to be retried.
            progress.rollbackBytes(written);
            Files.deleteIfExists(tempFile);
            throw e;
        }

        try {
            verify(tempFile, mod, written);
        } catch (IOException e) {
            // Discarded data must not stay on the bar.
            progress.rollbackBytes(written);
            Files.deleteIfExists(tempFile);
            throw e;
        }

        // REPLACE_EXISTING overwrites an older file with the same name.
        Files.move(tempFile, finalFile, StandardCopyOption.REPLACE_EXISTING);
    }

    private void verify(Path file, ResolvedMod mod, long written) throws IOException {
        // A fileLength of zero or less means the size is unknown, and this check is skipped.
        if (mod.fileLength() > 0 && written != mod.fileLength()) {
            throw new VerificationException(
                    "unexpected size: expected " + mod.fileLength() + " bytes but got " + written);
        }
        // Without a known hash only the size and jar checks apply.
        if (mod.sha1() != null) {
            String actual = Hashing.sha1Hex(file);
            if (!Hashing.matches(mod.sha1(), actual)) {
                throw new VerificationException(
                        "SHA-1 mismatch (expected " + mod.sha1() + ", got " + actual + ")");
            }
        }
        // Runs even when neither size nor hash is known. It is the one check every download goes
        // through.
        if (!JarInspector.looksLikeMod(file)) {
            throw new VerificationException("the downloaded file is not a valid NeoForge mod");
        }
    }

    /** Pause before a retry, with a doubled backoff. Returns false if cancelled. */
    private static boolean sleepBackoff(int attempt) {
        try {
            // Attempt 1 waits 1,000 ms and attempt 2 waits 2,000 ms.
            Thread.sleep(RETRY_BASE_MILLIS * (1L << (attempt - 1)));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static ThreadFactory threadFactory(String role) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            // Names such as "SyncCurseCraft download 1". Daemon threads do not keep the JVM alive.
            Thread thread = new Thread(runnable, Constants.MOD_NAME + " " + role + " " + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    @Override
    public void close() {
        // Interrupts running tasks. A task interrupted during its backoff stops retrying and
        // reports "sync cancelled."
        pool.shutdownNow();
        httpWorkers.shutdownNow();
    }
}
