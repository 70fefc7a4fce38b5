package com.peldefen.synccursecraft.staging;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code .synccursecraft/state.json}: which jars SyncCurseCraft installed into {@code mods/}.
 * Only jars recorded here are removed when they leave the profile.
 */
public final class SyncState {

    public int version = 1;
    public String profile = "";
    public String manifestHash = "";
    public String serverAddress = "";
    /**
     * Only jars listed here are candidates for removal when they leave the profile.
     */
    public List<ManagedJar> managed = new ArrayList<>();

    /** The state file's location inside a game directory. */
    public static Path fileIn(Path gameDir) {
        return gameDir.resolve(".synccursecraft").resolve("state.json");
    }

    /** Loads the state, or an empty one when it is missing or unreadable. */
    public static SyncState load(Path gameDir) {
        Path file = fileIn(gameDir);
        // On a first run there is no file. The empty state means nothing is removed.
        if (!Files.exists(file)) return new SyncState();
        try (Reader reader = Files.newBufferedReader(file)) {
            SyncState parsed = gson().fromJson(reader, SyncState.class);
            // Gson returns null for an empty file.
            if (parsed == null) return new SyncState();
            if (parsed.managed == null) parsed.managed = new ArrayList<>();
            // Entries without a name are useless and unsafe to act on.
            parsed.managed.removeIf(jar -> jar == null || jar.fileName == null || jar.fileName.isBlank());
            return parsed;
        } catch (IOException | RuntimeException error) {
            SyncCurseCraft.LOGGER.error(
                    "state.json is unreadable ({}). Starting from scratch: nothing will be removed.",
                    error.getMessage()
            );
            return new SyncState();
        }
    }

    /** Writes the state as pretty-printed JSON. */
    public void save(Path gameDir) throws IOException {
        Path file = fileIn(gameDir);
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            gson().toJson(this, writer);
        }
    }

    /** Lookup by case-insensitive jar name. */
    public Map<String, ManagedJar> byKey() {
        Map<String, ManagedJar> map = new LinkedHashMap<>();
        for (ManagedJar jar : managed) {
            // If two names differ only in case, the later entry wins.
            map.put(jar.key(), jar);
        }
        return map;
    }

    private static Gson gson() {
        // Pretty printing keeps state.json readable and editable by hand.
        return new GsonBuilder().setPrettyPrinting().create();
    }
}
