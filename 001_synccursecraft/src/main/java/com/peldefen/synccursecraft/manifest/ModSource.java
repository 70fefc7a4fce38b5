package com.peldefen.synccursecraft.manifest;

/**
 * De donde sale el .jar. Los ids son el vocabulario del manifest.
 */
public enum ModSource {
    CURSEFORGE("curseforge"),
    MODRINTH("modrinth"),
    DIRECT("direct");

    private final String id;

    ModSource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * The match ignores case, and an unknown id throws. The source has no wire id because the
     * compact format does not carry it.
     */
    public static ModSource fromId(String id) {
        for (ModSource source : values()) {
            if (source.id.equalsIgnoreCase(id)) return source;
        }
        throw new ManifestException("Unknown source: '" + id
            + "'. Valores validos: curseforge, modrinth, direct.");
    }
}
