/*
 * Logs, at warn level, why a CurseForge API key is needed and how to obtain one, but only when the
 * settings hold no key. The explanation depends on two things: whether preferCurseForge makes the
 * key mandatory, and whether the current edition can use Modrinth. steps() exposes the same
 * instructions for display outside the log.
 */
package com.peldefen.synccursecraft.server;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.core.Edition;

import java.nio.file.Path;
import java.util.List;

/**
 * Instrucciones para conseguir y cargar la clave de la API de CurseForge.
 */
final class ApiKeyHelp {

    private ApiKeyHelp() {
    }

    /**
     * La clave es obligatoria cuando todos los mods tienen que resolverse en CurseForge.
     */
    static boolean isRequired(ServerSettings settings) {
        // The key is mandatory exactly when preferCurseForge is set. Otherwise it only matters for
        // mods that Modrinth cannot identify.
        return settings.preferCurseForge();
    }

    static void logTo(Path configFile, ServerSettings settings) {
        // When a key is present, nothing is logged, not even the steps.
        if (settings.hasCurseForgeKey()) {
            return;
        }

        if (isRequired(settings)) {
            SyncCurseCraft.LOGGER.warn("No CurseForge API key is set, and this server needs one.");
            // A required key is explained one of two ways: either the edition cannot use Modrinth,
            // or preferCurseForge is on.
            if (!Edition.current().allowsModrinth()) {
                SyncCurseCraft.LOGGER.warn("This is the CurseForge edition of the mod: it only downloads from forgecdn.net, "
                        + "so every mod has to be resolved there.");
            } else {
                SyncCurseCraft.LOGGER.warn("preferCurseForge is on, so every mod has to be resolved there.");
            }
        } else {
            SyncCurseCraft.LOGGER.warn("No CurseForge API key is set. Mods that are not on Modrinth cannot be identified.");
        }

        // In every missing-key case, the config path and the steps are printed. Each entry goes
        // out as its own warn line, which keeps the numbered layout intact in the log.
        SyncCurseCraft.LOGGER.warn("Set it in {}", configFile);
        for (String line : STEPS) {
            SyncCurseCraft.LOGGER.warn(line);
        }
    }

    /**
     * List.of is immutable, so steps() can return this list directly without callers being able to
     * change it.
     */
    private static final List<String> STEPS = List.of(
            "  1. Go to https://console.curseforge.com/ and sign in.",
            "  2. Open the API Keys section in the side menu.",
            "  3. Copy the key. It is long and starts with $2a$10$ - it is NOT the GUID",
            "     token from the 'My API Tokens' page of your account, which the API",
            "     rejects with HTTP 403.",
            "  4. Paste it into the file above, between the quotes:  apiKey = \"...\"",
            "  5. Restart the server, or run /scc generate.");

    /** Los mismos pasos, para mostrarlos fuera del log. */
    static List<String> steps() {
        return STEPS;
    }

}
