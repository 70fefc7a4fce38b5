package com.peldefen.synccursecraft.client;

import com.peldefen.synccursecraft.SyncCurseCraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Decides whether the bootstrap launcher is present in the instance by looking for its jar by
 * name: any <code>synccursecraft-bootstrap*.jar</code>.
 */
public final class BootstrapCheck {

    private static final String PREFIX = "synccursecraft-bootstrap";

    private BootstrapCheck() {
    }

    /**
     * Whether a bootstrap jar is present in the mods directory.
     *
     * <p><strong>Unreadable means present.</strong> A directory that cannot be listed is treated
     * as if the jar were there.
     */
    public static boolean isInstalled(Path modsDir) {
        // A missing mods directory counts as absent, so the shutdown applier gets armed.
        if (!Files.isDirectory(modsDir)) {
            return false;
        }
        try (Stream<Path> entries = Files.list(modsDir)) {
            return entries.anyMatch(BootstrapCheck::looksLikeBootstrapJar);
        } catch (IOException e) {
            SyncCurseCraft.LOGGER.warn("Could not check {}: {}", modsDir, e.getMessage());
            // Unknown means "still here", so the shutdown applier is not armed.
            return true;
        }
    }

    private static boolean looksLikeBootstrapJar(Path file) {
        // Locale.ROOT keeps the lowercasing independent of the user's locale. This matches both
        // "SyncCurseCraft-Bootstrap-2.jar" and "synccursecraft-bootstrap.jar".
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.startsWith(PREFIX) && name.endsWith(".jar");
    }
}
