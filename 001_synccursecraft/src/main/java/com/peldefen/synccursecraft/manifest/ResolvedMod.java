package com.peldefen.synccursecraft.manifest;

import com.peldefen.synccursecraft.util.HostAllowList;
import com.peldefen.synccursecraft.util.SafeNames;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Un mod ya resuelto: nombre de archivo y URL de descarga definitiva.
 */
public record ResolvedMod(
    String fileName,
    String displayName,
    ModCategory category,
    ModSide side,
    String sha1,
    long fileLength,
    String downloadUrl,

    // Id interno del mod; puede ser null.
    String modId
) {

    /** Constructor sin modId. */
    public ResolvedMod(String fileName, String displayName, ModCategory category,
                       ModSide side, String sha1, long fileLength, String downloadUrl) {
        this(fileName, displayName, category, side, sha1, fileLength, downloadUrl, null);
    }

    /**
     * This runs for every instance, including those from fromCompactJson. A received entry with a
     * path-like name or a host that is not listed is rejected.
     */
    public ResolvedMod {
        if (!SafeNames.isSafeJarName(fileName)) {
            throw new ManifestException("Invalid file name: " + fileName);
        }
        // Solo se aceptan URLs de descarga con hosts permitidos.
        if (!HostAllowList.isAllowed(downloadUrl)) {
            throw new ManifestException("Download URL with a host that is not allowed: " + downloadUrl);
        }
    }

    /** Clave del mod: el nombre del archivo en minusculas. */
    public String key() {
        // The key matches the case-insensitive duplicate check in ServerManifest, so "Mod.jar" and
        // "mod.jar" share one key.
        return fileName.toLowerCase(Locale.ROOT);
    }

    /* ---------------------------- formato compacto ---------------------------- */

    JsonObject toCompactJson() {
        JsonObject json = new JsonObject();
        // Claves cortas del formato compacto:
        // f=file  n=display  c=category  s=side  h=sha1  z=size  u=url  i=modId
        json.addProperty("f", fileName);
        // Optional fields are left out when they hold their defaults. fromCompactJson restores
        // them: a missing n means fileName and a missing z means 0.
        if (!displayName.equals(fileName)) json.addProperty("n", displayName);
        json.addProperty("c", category.wireId());
        json.addProperty("s", side.wireId());
        if (sha1 != null) json.addProperty("h", sha1);
        if (fileLength > 0) json.addProperty("z", fileLength);
        json.addProperty("u", CompactUrl.shorten(downloadUrl, fileName));
        if (modId != null) json.addProperty("i", modId);
        return json;
    }

    /**
     * The defaults here must mirror the fields that toCompactJson leaves out.
     */
    static ResolvedMod fromCompactJson(JsonObject json, int index) {
        String where = "m[" + index + "]";
        String fileName = Json.string(json, "f", where);
        return new ResolvedMod(
            fileName,
            Json.optionalString(json, "n", where, fileName),
            ModCategory.fromWireId(Json.intValue(json, "c", where)),
            ModSide.fromWireId(Json.intValue(json, "s", where)),
            Json.optionalString(json, "h", where, null),
            Json.optionalNumber(json, "z", where, 0L),
            CompactUrl.expand(Json.string(json, "u", where), fileName),
            Json.optionalString(json, "i", where, null));
    }
}
