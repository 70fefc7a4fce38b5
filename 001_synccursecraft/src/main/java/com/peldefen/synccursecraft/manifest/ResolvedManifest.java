package com.peldefen.synccursecraft.manifest;

import com.peldefen.synccursecraft.core.Constants;
import com.peldefen.synccursecraft.util.Hashing;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Manifiesto ya resuelto: la lista exacta de mods con sus URLs de descarga.
 * Se serializa en un formato JSON compacto.
 */
public record ResolvedManifest(
    int protocolVersion,
    String packName,
    String packVersion,
    List<ResolvedMod> mods
) {

    /**
     * List.copyOf makes the list immutable and throws on null elements.
     */
    public ResolvedManifest {
        mods = List.copyOf(mods);
    }

    public static ResolvedManifest of(ServerManifest manifest, List<ResolvedMod> mods) {
        // Always stamps this build's protocol, the only version fromCompactJson accepts.
        return new ResolvedManifest(Constants.PROTOCOL_VERSION, manifest.packName(), manifest.packVersion(), mods);
    }

    /** Mods que entran en el perfil elegido. */
    public List<ResolvedMod> forProfile(SyncProfile profile) {
        // Keeps manifest order.
        return mods.stream().filter(mod -> profile.includes(mod.category())).toList();
    }

    /* ------------------------- formato compacto ------------------------- */

    private static final Gson GSON = new Gson();

    /**
     * Keys are written in a fixed order, so equal manifests give the same string and the same
     * hash().
     */
    public String toCompactJson() {
        JsonObject json = new JsonObject();
        json.addProperty("v", protocolVersion);
        json.addProperty("p", packName);
        json.addProperty("pv", packVersion);
        JsonArray modsArray = new JsonArray(mods.size());
        for (ResolvedMod mod : mods) {
            modsArray.add(mod.toCompactJson());
        }
        json.add("m", modsArray);
        return GSON.toJson(json);
    }

    public static ResolvedManifest fromCompactJson(String compactJson) {
        // The version is checked before any mod is read, so a newer protocol fails with the update
        // message rather than with a field error.
        JsonObject json = Json.parseObject(compactJson, "manifiesto recibido");

        int version = Json.intValue(json, "v", "manifiesto recibido");
        if (version != Constants.PROTOCOL_VERSION) {
            // Un protocolo distinto se rechaza con un mensaje que indica
            // que lado hay que actualizar.
            throw new ManifestException("The server speaks protocol v" + version
                + " and this client speaks v1. Update SyncCurseCraft on whichever side is behind.");
        }

        JsonArray modsArray = Json.array(json, "m", "manifiesto recibido");
        List<ResolvedMod> mods = new ArrayList<>(modsArray.size());
        for (int i = 0; i < modsArray.size(); i++) {
            JsonElement element = modsArray.get(i);
            if (!element.isJsonObject()) {
                throw new ManifestException("m[" + i + "]: se esperaba un objeto.");
            }
            mods.add(ResolvedMod.fromCompactJson(element.getAsJsonObject(), i));
        }

        // p and pv are optional, with the same defaults as ServerManifest.
        return new ResolvedManifest(
            version,
            Json.optionalString(json, "p", "manifiesto recibido", "Servidor"),
            Json.optionalString(json, "pv", "manifiesto recibido", "0"),
            mods);
    }

    /** SHA-1 en hexadecimal del formato compacto. */
    public String hash() {
        // The hash covers the serialized text. Renaming compact keys or changing which fields are
        // omitted changes the hash even when the content is the same.
        return Hashing.sha1Hex(
            toCompactJson().getBytes(StandardCharsets.UTF_8));
    }
}
