package com.peldefen.synccursecraft.client;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.manifest.SyncProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Persisted client settings in {@code config/synccursecraft-client.json}. A broken file falls
 * back to defaults rather than crashing the mod.
 *
 * <p>{@code profile} ships blank. A blank profile means the player has not chosen one yet.
 */
public final class ClientConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static ClientConfig instance = new ClientConfig();
    /**
     * Null until load() runs, and save() does nothing before then.
     */
    private static Path file;

    /** Last chosen sync profile, or "" when the player has not been asked yet. */
    public String profile = "";

    /** Last entered server address. */
    public String serverAddress = "";

    /** Hash of the last manifest seen. */
    public String lastManifestHash = "";

    /** Whether to check for updates automatically. */
    public boolean checkAutomatically = true;

    private ClientConfig() {
    }

    public static ClientConfig get() {
        return instance;
    }

    /** Whether the player still has to choose a profile. */
    public boolean needsFirstRun() {
        return profile.isBlank();
    }

    /** The chosen profile, resolved through {@link SyncProfile#fromId}. */
    public SyncProfile profile() {
        return SyncProfile.fromId(profile);
    }

    public void setProfile(SyncProfile newProfile) {
        // Stored by id and written to disk at once.
        this.profile = newProfile.id();
        save();
    }

    public static void load(Path configDir) {
        // Set before parsing. Even after a failed read, a later save() overwrites the broken file
        // with the in-memory defaults.
        file = configDir.resolve("synccursecraft-client.json");
        ClientConfig loaded = new ClientConfig();
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    // Gson returns null for an empty file, and the defaults are then kept.
                    ClientConfig parsed = GSON.fromJson(reader, ClientConfig.class);
                    if (parsed != null) {
                        loaded = parsed;
                    }
                }
            }
            loaded.sanitize();
            instance = loaded;
            // Writes back straight away. This creates the file with defaults on the first run and
            // stores the normalized values.
            save();
        } catch (IOException | RuntimeException e) {
            SyncCurseCraft.LOGGER.error("Could not read {}. Falling back to defaults.", file, e);
            instance = new ClientConfig();
        }
    }

    public static void save() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException e) {
            SyncCurseCraft.LOGGER.error("Could not save {}", file, e);
        }
    }

    /** Gson can leave fields null when the file sets them to null. */
    private void sanitize() {
        // Fields missing from the file keep their initializers. Only an explicit JSON null reaches
        // these branches.
        if (profile == null) {
            profile = "";
        } else if (!profile.isBlank()) {
            // Only normalize when the player actually chose something; blank must survive.
            profile = SyncProfile.fromId(profile).id();
        }
        if (serverAddress == null) {
            serverAddress = "";
        }
        if (lastManifestHash == null) {
            lastManifestHash = "";
        }
    }
}
