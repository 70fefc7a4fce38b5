/*
 * Maps the side a mod loads on between the manifest's text ids and the compact format's integer
 * wire ids. Both lookups throw ManifestException on an unknown value.
 */
package com.peldefen.synccursecraft.manifest;

/**
 * Lado en el que carga el mod.
 */
public enum ModSide {
    BOTH("both", 0),
    CLIENT("client", 1);

    private final String id;
    private final int wireId;

    ModSide(String id, int wireId) {
        this.id = id;
        this.wireId = wireId;
    }

    public String id() {
        return id;
    }

    public int wireId() {
        return wireId;
    }

    /**
     * Matching ignores case, so "Client" resolves to CLIENT; a null id matches nothing and ends in
     * the exception.
     */
    public static ModSide fromId(String id) {
        for (ModSide side : values()) {
            if (side.id.equalsIgnoreCase(id)) return side;
        }
        throw new ManifestException("Unknown side: '" + id + "'. Valores validos: both, client.");
    }

    public static ModSide fromWireId(int wireId) {
        for (ModSide side : values()) {
            if (side.wireId == wireId) return side;
        }
        throw new ManifestException("Unknown side in the compact format: " + wireId);
    }
}
