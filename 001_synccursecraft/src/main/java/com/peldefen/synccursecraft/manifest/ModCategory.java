package com.peldefen.synccursecraft.manifest;

/**
 * Categoria de un mod segun lo necesario que sea para entrar al servidor.
 * El id del formato compacto ({@code wireId}) es independiente del id de texto.
 */
public enum ModCategory {
    /**
     * The wireId numbers are what the compact format carries. Changing one makes peers that use
     * the old numbering read a different category.
     */
    REQUIRED("required", 0),
    OPTIONAL_CLIENT("optional_client", 1);

    private final String id;
    private final int wireId;

    ModCategory(String id, int wireId) {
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
     * The match ignores case, so "REQUIRED" is accepted. An unknown id throws instead of falling
     * back to a default.
     */
    public static ModCategory fromId(String id) {
        for (ModCategory category : values()) {
            if (category.id.equalsIgnoreCase(id)) return category;
        }
        throw new ManifestException("Unknown category: '" + id
            + "'. Valores validos: required, optional_client.");
    }

    /**
     * Reverse lookup of wireId. Any number that is not listed throws.
     */
    public static ModCategory fromWireId(int wireId) {
        for (ModCategory category : values()) {
            if (category.wireId == wireId) return category;
        }
        throw new ManifestException("Unknown category in the compact format: " + wireId);
    }
}
