package com.peldefen.synccursecraft.server;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.manifest.ModEntry;
import com.peldefen.synccursecraft.manifest.ModSource;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.manifest.ResolvedMod;
import com.peldefen.synccursecraft.manifest.ServerManifest;
import com.peldefen.synccursecraft.util.HostAllowList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves every entry of a {@link ServerManifest} into a concrete download.
 *
 * <p>This runs on the server before anything is sent to the client. Each
 * failing entry is reported with a clear message instead of aborting the rest.
 */
final class ManifestResolver {

    private ManifestResolver() {
    }

    /**
     * The resolved manifest plus a list of human-readable problems.
     */
    record Resolution(ResolvedManifest manifest, List<String> problems) {
    }

    /**
     * Each entry is resolved on its own. A failure becomes a problem line, and every other entry
     * still ships.
     */
    static Resolution resolve(ServerManifest manifest, ServerSettings settings) {
        List<ResolvedMod> resolved = new ArrayList<>(manifest.mods().size());
        List<String> problems = new ArrayList<>();

        // Dependency check: every project that is going to ship.
        Set<String> provided = new HashSet<>();
        // project -> the entries that need it, kept so the message can name them.
        Map<String, List<String>> requiredBy = new LinkedHashMap<>();

        for (ModEntry entry : manifest.mods()) {
            try {
                DownloadInfo info = resolveOne(entry, settings);
                resolved.add(toResolvedMod(entry, info));
                // An entry without a project key ships, but it cannot satisfy anyone's dependency.
                if (info.projectKey() != null) {
                    provided.add(info.projectKey());
                }
                // Recorded only after a successful resolve. A failed entry's dependencies are
                // neither checked nor counted as provided.
                for (String dep : info.requiredDeps()) {
                    requiredBy.computeIfAbsent(dep, k -> new ArrayList<>()).add(entry.fileName());
                }
            } catch (RuntimeException e) {
                // Bad entries are skipped, the rest of the pack still downloads.
                problems.add(entry.fileName() + ": " + e.getMessage());
                SyncCurseCraft.LOGGER.warn("Could not resolve {}: {}", entry.fileName(), e.getMessage());
            }
        }

        // Runs after the whole loop, so entry order in the manifest does not matter. A dependency
        // that only a failed entry would have provided is reported as missing.
        problems.addAll(findMissingDependencies(provided, requiredBy, settings));

        return new Resolution(ResolvedManifest.of(manifest, resolved), List.copyOf(problems));
    }

    private static List<String> findMissingDependencies(Set<String> provided,
                                                        Map<String, List<String>> requiredBy, ServerSettings settings) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : requiredBy.entrySet()) {
            String dep = entry.getKey();
            if (provided.contains(dep)) {
                continue;
            }
            problems.add("missing dependency " + describe(dep, settings)
                    + ", required by " + String.join(", ", entry.getValue())
                    + ". Add it to the manifest or the client will not start.");
        }
        return problems;
    }

    /** Readable name for a project key, for messages. */
    private static String describe(String projectKey, ServerSettings settings) {
        // Any key without the "modrinth:" prefix is treated as a CurseForge key.
        if (projectKey.startsWith("modrinth:")) {
            return ModrinthResolver.describeProject(projectKey);
        }
        // CurseForge needs a key to look the project up.
        if (settings.hasCurseForgeKey()) {
            return CurseForgeResolver.describeProject(projectKey, settings.curseForgeApiKey());
        }
        // Without an apiKey the raw key is shown rather than failing the message.
        return projectKey;
    }

    private static DownloadInfo resolveOne(ModEntry entry, ServerSettings settings) {
        DownloadInfo info = switch (entry.source()) {
            case CURSEFORGE -> resolveCurseForge(entry, settings);
            case MODRINTH -> ModrinthResolver.resolve(entry);
            case DIRECT -> new DownloadInfo(entry.fallbackUrl(), entry.sha1(), entry.fileLength());
        };
        // Covers resolvers that return null and DIRECT entries without a fallbackUrl.
        if (info == null || info.url() == null) {
            throw new ResolutionException("no download URL was returned.");
        }
        // Only download from allowed hosts.
        if (!HostAllowList.isAllowed(info.url())) {
            throw new ResolutionException("the returned URL points to a host that is not allowed (" + info.url() + ").");
        }

        // Manifest values win over API values.
        String sha1 = entry.sha1() != null ? entry.sha1() : info.sha1();
        // A fileLength of 0 or less in the manifest means unset, so the API value is used. For
        // example, entry 0 with API 1048576 gives 1048576.
        long length = entry.fileLength() > 0 ? entry.fileLength() : info.fileLength();

        // Only a warning. The entry still ships, just without a hash check on the client.
        if (sha1 == null) {
            SyncCurseCraft.LOGGER.warn("{} has no SHA-1 in the manifest nor in the API: the client will not be able to verify the download.", entry.fileName());
        }
        return new DownloadInfo(info.url(), sha1, length, info.projectKey(), info.requiredDeps());
    }

    private static ResolvedMod toResolvedMod(ModEntry entry, DownloadInfo info) {
        return new ResolvedMod(entry.fileName(), entry.displayName(), entry.category(), entry.side(), info.sha1(), info.fileLength(), info.url(), entry.modId());
    }

    private static DownloadInfo resolveCurseForge(ModEntry entry, ServerSettings settings) {
        if (!settings.hasCurseForgeKey()) {
            // Without a key only the fallbackUrl can be used.
            if (entry.fallbackUrl() != null) {
                return directFallback(entry);
            }
            throw new ResolutionException("there is no CurseForge apiKey in server.toml and the entry has no fallbackUrl.");
        }

        // Null means CurseForge gave no download info for this file, as opposed to an error, which
        // throws.
        DownloadInfo info = CurseForgeResolver.resolve(entry, settings.curseForgeApiKey());
        if (info != null) {
            return info;
        }

        // No download info: the mod's author did not enable API distribution.
        if (entry.fallbackUrl() != null) {
            SyncCurseCraft.LOGGER.info("{}: CurseForge does not allow API distribution, using fallbackUrl.", entry.fileName());
            return directFallback(entry);
        }
        throw new ResolutionException("the author disabled API downloads on CurseForge and there is no "
                + "'fallbackUrl'. Add a Modrinth URL or set the entry to source = \"" + ModSource.MODRINTH.id() + "\".");
    }

    private static DownloadInfo directFallback(ModEntry entry) {
        return new DownloadInfo(entry.fallbackUrl(), entry.sha1(), entry.fileLength());
    }
}
