package com.peldefen.synccursecraft.manifest;

/**
 * Nivel de carga elegido por el jugador. La diferencia entre perfiles es solo
 * que categorias descarga.
 */
public enum SyncProfile {
    LOW("low"),
    HIGH("high");

    private final String id;

    SyncProfile(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * REQUIRED is in every profile, and OPTIONAL_CLIENT only in HIGH. The switch has no default,
     * so a new category will not compile until it is handled here.
     */
    public boolean includes(ModCategory category) {
        return switch (category) {
            case REQUIRED -> true;
            case OPTIONAL_CLIENT -> this == HIGH;
        };
    }

    /**
     * A null id also falls back to LOW, because equalsIgnoreCase(null) is false.
     */
    public static SyncProfile fromId(String id) {
        for (SyncProfile profile : values()) {
            if (profile.id.equalsIgnoreCase(id)) return profile;
        }
        // Un id desconocido cae al perfil minimo.
        return LOW;
    }

    /**
     * For HIGH this gives "synccursecraft.profile.high".
     */
    public String translationKey() {
        return "synccursecraft.profile." + id;
    }
}
