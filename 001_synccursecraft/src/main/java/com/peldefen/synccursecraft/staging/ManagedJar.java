package com.peldefen.synccursecraft.staging;

import java.util.Locale;

/** One jar SyncCurseCraft has installed into mods/ on this client's behalf. */
public final class ManagedJar {
    public String fileName = "";
    public String sha1 = "";
    public long fileLength;

    /** Gson-friendly no-args constructor. */
    public ManagedJar() {}

    public ManagedJar(String fileName, String sha1, long fileLength) {
        this.fileName = fileName;
        // A null hash is stored as empty, so sha1 is never null after this constructor.
        this.sha1 = sha1 == null ? "" : sha1;
        this.fileLength = fileLength;
    }

    /** The case-insensitive lookup key, compared with {@link com.peldefen.synccursecraft.manifest.ResolvedMod#key()}. */
    public String key() {
        // Locale.ROOT keeps the key the same under every default locale; a Turkish locale, for
        // example, would lowercase "I" differently.
        return fileName.toLowerCase(Locale.ROOT);
    }
}
