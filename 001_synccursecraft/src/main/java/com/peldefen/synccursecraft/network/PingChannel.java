package com.peldefen.synccursecraft.network;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.util.Blobs;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Manifest dentro del ping del servidor.
 *
 * El JSON se comprime y viaja como insercion de un componente vacio que se agrega
 * al final de la descripcion (MOTD).
 */
public final class PingChannel {

    /**
     * Readers find the carrier by this prefix, so changing it stops clients from recognising blobs
     * that carry the old one.
     */
    private static final String MARKER = "scc1:";

    /**
     * Despues de comprimir con {@link Blobs}. Si el blob lo supera, la descripcion
     * se deja sin manifest.
     */
    private static final int MAX_BLOB_CHARS = 20_000;

    private PingChannel() {
    }

    /**
     * Returns a new root with the original description appended unchanged. A blob over the limit
     * returns the description itself, without a manifest.
     */
    public static Component attach(Component description, ResolvedManifest manifest) {
        String blob = Blobs.encode(manifest.toCompactJson());
        if (blob.length() > MAX_BLOB_CHARS) {
            SyncCurseCraft.LOGGER.warn("The compressed manifest is {} characters and does not fit in the ping (limit {}). "
                            + "Clients will have to sync when they try to connect. "
                            + "Reduce the number of mods or shorten the file names.",
                    blob.length(), MAX_BLOB_CHARS);
            return description;
        }

        // Texto vacio con estilo EMPTY, para no heredar ningun estilo.
        // El prefijo permite reconocer este componente al leerlo de vuelta.
        Component carrier = Component.literal("")
                .setStyle(Style.EMPTY.withInsertion(MARKER + blob));

        // The empty root keeps the description and the carrier as siblings. extractBlob reaches
        // the carrier by walking siblings.
        return Component.empty().append(description).append(carrier);
    }

    /**
     * Busca el blob dentro de una descripcion recibida, recorriendo
     * recursivamente sus componentes hermanos.
     */
    public static String extractBlob(Component description) {
        if (description == null) {
            return null;
        }

        // The node's own style is checked before its siblings, so a marked root wins over anything
        // below it.
        String insertion = description.getStyle() == null ? null : description.getStyle().getInsertion();
        if (insertion != null && insertion.startsWith(MARKER)) {
            return Blobs.decode(insertion.substring(MARKER.length()));
        }

        // Depth-first search. The first marked component found wins, and any later ones are
        // ignored.
        for (Component sibling : description.getSiblings()) {
            String found = extractBlob(sibling);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Lee el manifest; si no hay o no se puede leer, devuelve null.
     */
    public static ResolvedManifest readManifest(Component description) {
        String json = extractBlob(description);
        if (json == null) {
            return null;
        }

        // Any RuntimeException from parsing is logged and turned into null, so callers only have
        // to handle null.
        try {
            return ResolvedManifest.fromCompactJson(json);
        } catch (RuntimeException e) {
            SyncCurseCraft.LOGGER.warn("A server announced a manifest that could not be read: {}", e.getMessage());
            return null;
        }
    }
}
