package com.peldefen.synccursecraft.manifest;

import com.peldefen.synccursecraft.util.HostAllowList;
import com.peldefen.synccursecraft.util.SafeNames;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Entrada tal como la escribe el admin en el manifest, sin resolver todavia.
 *
 * @param sha1   [opcional] hash SHA-1 esperado del archivo, en hexadecimal.
 * @param modId  [opcional] id interno del mod, normalizado a minusculas.
 */
public record ModEntry(
    ModSource source,
    long projectId,
    long fileId,
    String versionId,
    String fileName,
    String displayName,
    ModCategory category,
    ModSide side,
    String sha1,
    long fileLength,
    String fallbackUrl,
    String modId
) {

    /**
     * The index is used only for error paths, such as "mods[3]".
     */
    static ModEntry parse(JsonObject json, int index) {
        String where = "mods[" + index + "]";

        // Primero se valida el nombre: un nombre no valido aborta todo el
        // manifiesto, no solo esta entrada.
        String fileName = Json.string(json, "fileName", where);
        if (!SafeNames.isSafeJarName(fileName)) {
            throw new ManifestException(where + ": 'fileName' is not a valid .jar name: '"
                + fileName + "'. No se admiten rutas, solo el nombre del archivo, y debe acabar en .jar.");
        }

        // A missing source means curseforge, so such an entry must then carry projectId and
        // fileId.
        ModSource source = ModSource.fromId(Json.optionalString(json, "source", where,
            ModSource.CURSEFORGE.id()));
        // Absent ids become 0, and the CURSEFORGE check below treats 0 as missing.
        long projectId = Json.optionalNumber(json, "projectId", where, 0L);
        long fileId = Json.optionalNumber(json, "fileId", where, 0L);
        String versionId = Json.optionalString(json, "versionId", where, null);
        String fallbackUrl = Json.optionalString(json, "fallbackUrl", where, null);

        // Lo exigible depende del origen.
        switch (source) {
            case CURSEFORGE -> {
                if (projectId <= 0 || fileId <= 0) {
                    throw new ManifestException(where + ": a CurseForge entry needs 'projectId' and 'fileId'.");
                }
            }
            case MODRINTH -> {
                if (versionId == null) {
                    throw new ManifestException(where + ": a Modrinth entry needs 'versionId'.");
                }
            }
            case DIRECT -> {
                if (fallbackUrl == null) {
                    throw new ManifestException(where + ": a 'direct' entry needs 'fallbackUrl'.");
                }
            }
        }
        // fallbackUrl se valida siempre, no solo para DIRECT.
        // Nunca se permite un host fuera de la lista.
        if (fallbackUrl != null && !HostAllowList.isAllowed(fallbackUrl)) {
            throw new ManifestException(where + ": 'fallbackUrl' points to a host that is not allowed: "
                + fallbackUrl + ". Only these are allowed: " + HostAllowList.describe() + ".");
        }

        // Parsed before the record is built, so the stored sha1 is either null or 40 lowercase hex
        // characters.
        String sha1 = normalizeSha1(Json.optionalString(json, "sha1", where, null), where);

        // displayName defaults to fileName, category to required and side to both.
        return new ModEntry(
            source, projectId, fileId, versionId, fileName,
            Json.optionalString(json, "displayName", where, fileName),
            ModCategory.fromId(Json.optionalString(json, "category", where, ModCategory.REQUIRED.id())),
            ModSide.fromId(Json.optionalString(json, "side", where, ModSide.BOTH.id())),
            sha1,
            // Opcional: 0 si no se indica.
            Json.optionalNumber(json, "fileLength", where, 0L),
            fallbackUrl,
            normalizeModId(Json.optionalString(json, "modId", where, null)));
    }

    private static String normalizeModId(String raw) {
        // Locale.ROOT keeps the result the same whatever the default locale is.
        return raw == null ? null : raw.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Upper-case hex is accepted and lowercased. Anything other than exactly 40 hex characters
     * fails the manifest.
     */
    private static String normalizeSha1(String raw, String where) {
        if (raw == null) return null;
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (!value.matches("[0-9a-f]{40}")) {
            throw new ManifestException(where + ": 'sha1' should be a 40 character hexadecimal hash.");
        }
        return value;
    }
}
