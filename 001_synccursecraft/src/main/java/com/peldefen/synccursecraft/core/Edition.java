package com.peldefen.synccursecraft.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Which edition of SyncCurseCraft this jar is, read from a marker resource inside the jar.
 *
 * <p>{@link #FULL} may download from both the CurseForge and the Modrinth CDN.
 * {@link #CURSEFORGE} downloads from CurseForge's CDN only.</p>
 */
public enum Edition {

    FULL(".forgecdn.net", ".modrinth.com"),
    CURSEFORGE(".forgecdn.net");

    /** Where the build leaves the edition, inside the jar. */
    private static final String MARKER = "/META-INF/scc-edition";

    /**
     * Read once, when the class initialises. The marker cannot change inside a running jar, so
     * every caller sees the same edition.
     */
    private static final Edition CURRENT = detect();

    private final String[] allowedHostSuffixes;

    Edition(String... allowedHostSuffixes) {
        this.allowedHostSuffixes = allowedHostSuffixes;
    }

    public static Edition current() {
        return CURRENT;
    }

    /**
     * Suffixes of the hosts this edition is allowed to download from.
     */
    public String[] allowedHostSuffixes() {
        // A copy, so no caller can change the shared array and with it the hosts allowed for every
        // other caller.
        return allowedHostSuffixes.clone();
    }

    /** The full build also installs packs made from Modrinth, the CurseForge build does not. */
    public boolean allowsModrinth() {
        return this == FULL;
    }

    private static Edition detect() {
        try (InputStream in = Edition.class.getResourceAsStream(MARKER)) {
            if (in == null) {
                // No marker: behave like the full edition.
                return FULL;
            }
            // The value is trimmed and lower-cased, so "CurseForge\n" selects CURSEFORGE. Any
            // other text means FULL.
            String value = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .trim().toLowerCase(Locale.ROOT);
            return "curseforge".equals(value) ? CURSEFORGE : FULL;
        } catch (IOException | RuntimeException e) {
            // A failed read falls back to FULL, the same as a missing marker.
            return FULL;
        }
    }
}
