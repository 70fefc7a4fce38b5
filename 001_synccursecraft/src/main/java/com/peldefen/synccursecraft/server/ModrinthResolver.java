package com.peldefen.synccursecraft.server;

import com.peldefen.synccursecraft.manifest.ModEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Resolves a manifest entry against the public Modrinth API.
 *
 * <p>Modrinth needs no key: the manifest pins an exact {@code versionId}, the
 * API hands back the download URL, and each file carries its {@code sha1}.
 */
final class ModrinthResolver {

    private static final String VERSION_ENDPOINT = "https://api.modrinth.com/v2/version/%s";

    private ModrinthResolver() {
    }

    static DownloadInfo resolve(ModEntry entry) {
        // Locale.ROOT keeps formatting independent of the server's default locale.
        String url = String.format(Locale.ROOT, VERSION_ENDPOINT, entry.versionId());
        String gone = "Modrinth does not know version '" + entry.versionId() + "' declared for "
                + entry.fileName() + ".";
        JsonObject version = ApiHttp.getJson(url, gone);

        JsonElement filesElement = version.get("files");
        // Rejecting an empty array here guarantees that pickFile's files.get(0) has an element.
        if (filesElement == null || !filesElement.isJsonArray() || filesElement.getAsJsonArray().isEmpty()) {
            throw new ResolutionException("Modrinth version '" + entry.versionId() + "' has no files.");
        }

        JsonArray files = filesElement.getAsJsonArray();
        JsonObject chosen = pickFile(files, entry.fileName());
        return new DownloadInfo(
                chosen.get("url").getAsString(),
                readSha1(chosen),
                chosen.has("size") ? chosen.get("size").getAsLong() : 0L,
                version.has("project_id") ? key(version.get("project_id").getAsString()) : null,
                readRequiredDependencies(version));
    }

    /** Project key used for dependency checks: {@code modrinth:<projectId>}. */
    static String key(String projectId) {
        return "modrinth:" + projectId;
    }

    /**
     * The hard dependencies of this version, as "modrinth:projectId" keys.
     *
     * <p>Only {@code required} dependencies with a project id are returned.
     */
    private static List<String> readRequiredDependencies(JsonObject version) {
        JsonElement deps = version.get("dependencies");
        if (deps == null || !deps.isJsonArray()) {
            return List.of();
        }
        List<String> required = new ArrayList<>();
        for (JsonElement element : deps.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject dep = element.getAsJsonObject();
            JsonElement type = dep.get("dependency_type");
            JsonElement projectId = dep.get("project_id");
            // Dependencies of any other type are skipped. So are those naming only a version
            // without a project_id, since they cannot be matched against provided keys.
            if (type == null || !"required".equals(type.getAsString()) || projectId == null || projectId.isJsonNull()) {
                continue;
            }
            required.add(key(projectId.getAsString()));
        }
        return required;
    }

    /**
     * Reverse lookup: which version of a project was this exact jar published in.
     *
     * @return {source, versionId, displayName}, or {@code null} if Modrinth does
     *     not know this file
     */
    static JsonObject identifyByHash(String sha1) {
        JsonObject version;
        try {
            version = ApiHttp.getJson("https://api.modrinth.com/v2/version_file/" + sha1 + "?algorithm=sha1",
                    "not on Modrinth");
        } catch (NotFoundException e) {
            return null;
        }
        if (!version.has("id")) {
            return null;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("source", "modrinth");
        entry.addProperty("versionId", version.get("id").getAsString());
        // Falls back to the version id when the version has no name.
        entry.addProperty("displayName", version.has("name")
                ? version.get("name").getAsString()
                : version.get("id").getAsString());
        return entry;
    }

    /** Best-effort name for messages; falls back to the bare id on any runtime failure. */
    static String describeProject(String projectKey) {
        // Callers must pass a key with the "modrinth:" prefix. ManifestResolver checks it before
        // calling.
        String id = projectKey.substring("modrinth:".length());
        try {
            JsonObject project = ApiHttp.getJson("https://api.modrinth.com/v2/project/" + id, "unknown project");
            return project.has("title") ? project.get("title").getAsString() + " (" + id + ")" : id;
        } catch (RuntimeException e) {
            return id;
        }
    }

    /**
     * Prefers the file with the exact name, then the one marked primary, and
     * finally the first one if it has a URL.
     */
    private static JsonObject pickFile(JsonArray files, String wantedFileName) {
        JsonObject primary = null;
        for (JsonElement element : files) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject file = element.getAsJsonObject();
            if (!file.has("url")) {
                continue;
            }
            String name = file.has("filename") ? file.get("filename").getAsString() : "";
            // An exact name match, ignoring case, wins even if it appears after the primary file.
            // Only the first primary file seen is kept.
            if (name.equalsIgnoreCase(wantedFileName)) {
                return file;
            }
            if (primary == null && file.has("primary") && file.get("primary").getAsBoolean()) {
                primary = file;
            }
        }
        if (primary != null) {
            return primary;
        }
        // The first element may lack a URL or not be an object. In that case no file is usable,
        // and this throws.
        JsonElement first = files.get(0);
        if (first.isJsonObject() && first.getAsJsonObject().has("url")) {
            return first.getAsJsonObject();
        }
        throw new ResolutionException("No usable file in the Modrinth version for " + wantedFileName);
    }

    private static String readSha1(JsonObject file) {
        JsonElement hashes = file.get("hashes");
        if (hashes == null || !hashes.isJsonObject()) {
            return null;
        }
        JsonElement sha1 = hashes.getAsJsonObject().get("sha1");
        // Lower-cased so hashes compare the same whatever casing the API uses.
        return sha1 != null && !sha1.isJsonNull() ? sha1.getAsString().toLowerCase(Locale.ROOT) : null;
    }
}
