package com.peldefen.synccursecraft.util;

import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipFile;

/**
 * Quick structural check that a {@code .jar} is a ZIP archive that looks like a Minecraft mod.
 */
public final class JarInspector {

    /** Entries whose presence marks a NeoForge/Forge mod jar. */
    private static final String[] MOD_MARKERS = {
            "META-INF/neoforge.mods.toml",
            "META-INF/mods.toml",
            "META-INF/jarjar/metadata.json"
    };

    private JarInspector() {}

    /**
     * @return {@code true} when {@code file} is a ZIP/jar containing one of the mod markers.
     *         {@code false} when it cannot be opened, it does not have the jar structure, or no
     *         mod marker is present.
     */
    public static boolean looksLikeMod(Path file) {
        // Opening the file reads the ZIP central directory, so a file that is not a ZIP fails
        // here.
        try (ZipFile zip = new ZipFile(file.toFile())) {
            for (String marker : MOD_MARKERS) {
                // Any single marker is enough. A jar whose only marker is the jarjar metadata
                // still counts as a mod.
                if (zip.getEntry(marker) != null) return true;
            }
            return false;
        } catch (IOException e) {
            // ZipException (invalid signature) extends IOException: not a jar.
            return false;
        }
    }
}
