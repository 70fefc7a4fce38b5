package com.peldefen.synccursecraft.staging;

/**
 * A jar in {@code mods/} that was not installed by SyncCurseCraft but declares the same mod id as
 * one the server pack wants.
 */
public record ForeignJar(String fileName, String modId) {

    public static final String TRANSLATION_KEY = "synccursecraft.removing.foreign";

    /** The arguments substituted into {@link #TRANSLATION_KEY}. */
    public Object[] translationArgs() {
        // The translated text receives the file name first and the mod id second, so this order
        // must match the translation string.
        return new Object[] {fileName, modId};
    }
}
