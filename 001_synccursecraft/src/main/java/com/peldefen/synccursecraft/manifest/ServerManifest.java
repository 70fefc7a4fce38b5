package com.peldefen.synccursecraft.manifest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Manifiesto del servidor, tal cual lo escribe el admin en manifest.json.
 *
 * @param manifestVersion  Version del formato ({@link #SUPPORTED_VERSION}).
 * @param packName         Nombre del pack; "Servidor" si no se indica.
 * @param packVersion      Version del pack; "0" si no se indica.
 * @param minecraftVersion Version de Minecraft; puede ser null.
 * @param loader           Loader del pack; "neoforge" si no se indica.
 */
public record ServerManifest(
    int manifestVersion,
    String packName,
    String packVersion,
    String minecraftVersion,
    String loader,
    List<ModEntry> mods
) {

    public static final int SUPPORTED_VERSION = 1;

    public ServerManifest {
        mods = List.copyOf(mods);
    }

    /**
     * The first bad entry fails the whole manifest. A partial list is never returned.
     */
    public static ServerManifest parse(String json) {
        JsonObject root = Json.parseObject(json, "manifest.json");

        int version = Json.intValue(root, "manifestVersion", "manifest.json");
        if (version != SUPPORTED_VERSION) {
            // Un manifest de otra version se rechaza en lugar de leerse a medias.
            throw new ManifestException("manifest.json: 'manifestVersion' es " + version
                + " but this version of the mod only understands " + SUPPORTED_VERSION + ".");
        }

        JsonArray modsArray = Json.array(root, "mods", "manifest.json");
        List<ModEntry> mods = new ArrayList<>(modsArray.size());
        // Holds lowercased names, so "Mod.jar" and "mod.jar" collide, in line with
        // ResolvedMod.key().
        Set<String> seenFileNames = new HashSet<>();
        for (int i = 0; i < modsArray.size(); i++) {
            JsonElement element = modsArray.get(i);
            if (!element.isJsonObject()) {
                throw new ManifestException("mods[" + i + "]: se esperaba un objeto.");
            }
            // Each entry is fully validated before the duplicate check, so an invalid entry
            // reports its own error first.
            ModEntry entry = ModEntry.parse(element.getAsJsonObject(), i);
            // Comparacion sin distincion de mayusculas.
            if (!seenFileNames.add(entry.fileName().toLowerCase(Locale.ROOT))) {
                throw new ManifestException("mods[" + i + "]: duplicate 'fileName': " + entry.fileName());
            }
            mods.add(entry);
        }

        // minecraftVersion is read from the JSON key "minecraft".
        return new ServerManifest(
            version,
            Json.optionalString(root, "packName", "manifest.json", "Servidor"),
            Json.optionalString(root, "packVersion", "manifest.json", "0"),
            Json.optionalString(root, "minecraft", "manifest.json", null),
            Json.optionalString(root, "loader", "manifest.json", "neoforge"),
            mods);
    }

    /** Mods que entran en el perfil elegido. */
    public List<ModEntry> forProfile(SyncProfile profile) {
        // Keeps manifest order.
        return mods.stream().filter(mod -> profile.includes(mod.category())).toList();
    }
}
