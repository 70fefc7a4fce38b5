package com.peldefen.synccursecraft.server;

import com.peldefen.synccursecraft.manifest.ModEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Resolves files on CurseForge through its API.
 *
 * Known files are looked up by project and file ID; installed jars can be identified
 * by their fingerprint.
 */
final class CurseForgeResolver {

    private static final String FILE_ENDPOINT =
            "https://api.curseforge.com/v1/mods/%d/files/%d";

    /**
     * Value of "algo" that marks the SHA-1 entry in "hashes".
     */
    private static final int HASH_ALGO_SHA1 = 1;
    /** CurseForge relation type for a mandatory dependency. */
    private static final int RELATION_REQUIRED = 3;

    private CurseForgeResolver() {
    }

    /**
     * Looks up the direct download URL of a known file, together with its hash, size
     * and required dependencies. Returns null if the file has no download URL.
     */
    static DownloadInfo resolve(ModEntry entry, String apiKey) {
        // Project ID first, then file ID. Locale.ROOT keeps the digits plain ASCII whatever the
        // default locale is.
        String url = String.format(Locale.ROOT, FILE_ENDPOINT, entry.projectId(), entry.fileId());

        // A 404 becomes a NotFoundException with this message. The key travels in the x-api-key
        // header.
        JsonObject response = ApiHttp.getJson(url,
                "CurseForge does not know file " + entry.fileId() + " del proyecto "
                        + entry.projectId() + ". Check 'projectId' and 'fileId' for "
                        + entry.fileName() + " in the manifest.",
                "x-api-key", apiKey);

        JsonElement dataElement = response.get("data");
        if (dataElement == null || !dataElement.isJsonObject()) {
            throw new ResolutionException("Unexpected response from CurseForge for " + entry.fileName());
        }

        JsonObject data = dataElement.getAsJsonObject();
        JsonElement downloadUrl = data.get("downloadUrl");
        // A missing data object throws. A missing or JSON-null downloadUrl returns null instead,
        // so callers can tell "exists but not downloadable" apart.
        if (downloadUrl == null || downloadUrl.isJsonNull()) {
            // Without a download URL the file cannot be fetched.
            return null;
        }

        // SHA-1 may be null, and the length is 0 when absent or null, matching DownloadInfo's
        // conventions.
        return new DownloadInfo(
                downloadUrl.getAsString(),
                extractSha1(data.get("hashes")),
                data.has("fileLength") && !data.get("fileLength").isJsonNull()
                        ? data.get("fileLength").getAsLong() : 0,
                key(entry.projectId()),
                readRequiredDependencies(data));
    }

    /** Internal manifest key of a CurseForge project. */
    static String key(long projectId) {
        // Both resolve() and the dependency lists use this format, so dependency keys match
        // project keys, e.g. "curseforge:1234".
        return "curseforge:" + projectId;
    }

    /**
     * Identifies an installed jar against CurseForge by its fingerprint, with a single
     * request. Returns the first exact match as a manifest entry, or null.
     */
    static JsonObject identifyByFingerprint(long fingerprint, String apiKey) {
        // Request body shape: {"fingerprints":[fingerprint]}.
        JsonObject body = new JsonObject();
        JsonArray fingerprints = new JsonArray();
        fingerprints.add(fingerprint);
        body.add("fingerprints", fingerprints);

        JsonObject response;
        try {
            response = ApiHttp.postJson("https://api.curseforge.com/v1/fingerprints",
                    body, "not on CurseForge", "x-api-key", apiKey);
        } catch (NotFoundException notFound) {
            return null;
        }

        JsonElement data = response.get("data");
        if (data == null || !data.isJsonObject()) {
            return null;
        }

        JsonElement matches = data.getAsJsonObject().get("exactMatches");
        if (matches == null || !matches.isJsonArray() || matches.getAsJsonArray().isEmpty()) {
            return null;
        }

        // Only the first exact match is used.
        JsonElement fileElement = matches.getAsJsonArray().get(0).getAsJsonObject().get("file");
        if (fileElement == null || !fileElement.isJsonObject()) {
            return null;
        }

        JsonObject file = fileElement.getAsJsonObject();
        JsonObject entry = new JsonObject();
        entry.addProperty("source", "curseforge");
        // modId and id are expected. If either is absent, this throws instead of returning null.
        entry.addProperty("projectId", file.get("modId").getAsLong());
        entry.addProperty("fileId", file.get("id").getAsLong());
        // Without a displayName, the file ID is used as text.
        entry.addProperty("displayName", file.has("displayName")
                ? file.get("displayName").getAsString() : file.get("id").getAsString());
        return entry;
    }

    /**
     * Lee las dependencias obligatorias de un archivo, devolviendolas como las
     * claves internas del manifest.
     */
    private static List<String> readRequiredDependencies(JsonObject data) {
        JsonElement deps = data.get("dependencies");
        if (deps == null || !deps.isJsonArray()) {
            return List.of();
        }

        List<String> required = new ArrayList<>();
        for (JsonElement element : deps.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject dep = element.getAsJsonObject();
            // Only relation type 3 with a modId is kept. Every other relation type is skipped.
            if (dep.has("relationType") && dep.get("relationType").getAsInt() == RELATION_REQUIRED
                    && dep.has("modId")) {
                required.add(key(dep.get("modId").getAsLong()));
            }
        }
        return required;
    }

    /** Resolves just the name of a project; falls back to its ID. */
    static String describeProject(String projectKey, String apiKey) {
        // projectKey must start with the prefix from key(), e.g. "curseforge:1234" gives "1234".
        // This substring sits outside the try.
        String id = projectKey.substring("curseforge:".length());
        try {
            JsonObject response = ApiHttp.getJson("https://api.curseforge.com/v1/mods/" + id,
                    "unknown project", "x-api-key", apiKey);
            JsonObject data = response.getAsJsonObject("data");
            return data.has("name") ? data.get("name").getAsString() + " (" + id + ")" : id;
        } catch (RuntimeException e) {
            return id;
        }
    }

    private static String extractSha1(JsonElement hashes) {
        if (hashes == null || !hashes.isJsonArray()) {
            return null;
        }
        for (JsonElement element : hashes.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject hash = element.getAsJsonObject();
            // The first SHA-1 entry wins. It is lowercased so the value always comes back in lower
            // case.
            if (hash.has("algo") && hash.get("algo").getAsInt() == HASH_ALGO_SHA1 && hash.has("value")) {
                return hash.get("value").getAsString().toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }
}
