package com.peldefen.synccursecraft.download;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Download state shared between threads. All the fields are atomic or thread-safe
 * collections: no explicit locks.
 */
public final class SyncProgress {

    /** Phase of the sync, for the UI. */
    public enum Phase {
        IDLE, PREPARING, DOWNLOADING, STAGING, DONE, FAILED
    }

    private final AtomicReference<Phase> phase = new AtomicReference<>(Phase.IDLE);
    private final AtomicReference<String> currentFile = new AtomicReference<>("");
    private final AtomicReference<String> errorMessage = new AtomicReference<>(null);

    private final AtomicInteger totalFiles = new AtomicInteger();
    private final AtomicInteger completedFiles = new AtomicInteger();
    private final AtomicLong totalBytes = new AtomicLong();
    private final AtomicLong downloadedBytes = new AtomicLong();

    private final Queue<String> warnings = new ConcurrentLinkedQueue<>();
    /** Names installed or updated by the last sync, for the post-sync summary. */
    private final Queue<String> installed = new ConcurrentLinkedQueue<>();
    /** Names removed by the last sync, for the post-sync summary. */
    private final Queue<String> removed = new ConcurrentLinkedQueue<>();

    /** Resets the state before a new sync. */
    public void begin(int files, long bytes) {
        // These are separate atomic writes. A reader polling between them may briefly see old and
        // new values mixed.
        totalFiles.set(files);
        completedFiles.set(0);
        totalBytes.set(bytes);
        downloadedBytes.set(0);
        errorMessage.set(null);
        warnings.clear();
        installed.clear();
        removed.clear();
        // Set last, so a reader that sees PREPARING also sees the counters already reset.
        phase.set(Phase.PREPARING);
    }

    public void summarize(List<String> installedNames, List<String> removedNames) {
        installed.clear();
        installed.addAll(installedNames);
        removed.clear();
        removed.addAll(removedNames);
    }

    public List<String> installed() {
        return List.copyOf(installed);
    }

    public List<String> removed() {
        return List.copyOf(removed);
    }

    public void phase(Phase newPhase) {
        phase.set(newPhase);
    }

    public void startFile(String fileName) {
        // With several downloads running, this shows whichever file started most recently.
        currentFile.set(fileName);
    }

    public void addBytes(long bytes) {
        downloadedBytes.addAndGet(bytes);
    }

    /** Takes back bytes counted by a failed attempt. */
    public void rollbackBytes(long bytes) {
        // Matches the addBytes calls of one attempt, so after a failed attempt downloadedBytes is
        // back where it started.
        downloadedBytes.addAndGet(-bytes);
    }

    public void finishFile() {
        completedFiles.incrementAndGet();
    }

    /** Adds a user-visible warning. Deduplicated. */
    public void warn(String message) {
        if (!warnings.contains(message)) {
            warnings.add(message);
        }
    }

    public void fail(String message) {
        // The message is stored before the phase, so a reader that sees FAILED finds the message.
        errorMessage.set(message);
        phase.set(Phase.FAILED);
    }

    public Phase phase() {
        return phase.get();
    }

    public String currentFile() {
        return currentFile.get();
    }

    public String errorMessage() {
        return errorMessage.get();
    }

    public int totalFiles() {
        return totalFiles.get();
    }

    public int completedFiles() {
        return completedFiles.get();
    }

    public List<String> warnings() {
        return List.copyOf(warnings);
    }

    /** Fraction in [0,1] of the downloaded bytes (or of the files, if the size is unknown). */
    public float fraction() {
        long total = totalBytes.get();
        if (total > 0) {
            // Clamped because the count can pass the total, e.g. 3 MB received of 2 MB expected
            // shows 1.
            return Math.clamp((float) downloadedBytes.get() / total, 0f, 1f);
        }
        int files = totalFiles.get();
        // No files counts as complete (1). Otherwise, e.g., 3 of 4 files gives 0.75.
        return files == 0 ? 1f : Math.clamp((float) completedFiles.get() / files, 0f, 1f);
    }
}
