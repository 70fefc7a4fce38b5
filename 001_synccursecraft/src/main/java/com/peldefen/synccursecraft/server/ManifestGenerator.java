/*
 * Builds manifest.json from the jars in the LowPC and HighPC folders, looking each jar up on
 * Modrinth or CurseForge. generate lists both folders and handles LowPC first, so a file name
 * found in both folders keeps the required/both classification. Each jar goes through add, which
 * skips SyncCurseCraft's own jar and turns each failure into a problem string instead of aborting
 * the run. describe hashes the jar, picks the lookup order from settings and stamps local file
 * facts onto the returned entry. writeManifest then derives a content-based pack version and
 * replaces the file through a temp file.
 */
package com.peldefen.synccursecraft.server;

import com.peldefen.synccursecraft.SyncCurseCraft;
import com.peldefen.synccursecraft.manifest.ModCategory;
import com.peldefen.synccursecraft.manifest.ModSide;
import com.peldefen.synccursecraft.manifest.ServerManifest;
import com.peldefen.synccursecraft.util.CurseForgeFingerprint;
import com.peldefen.synccursecraft.util.Hashing;
import com.peldefen.synccursecraft.util.ModIdReader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Builds the manifest from the two pack folders.
 *
 * <p>The user drops jars in {@code config/synccursecraft/packs/LowPC} and
 * {@code HighPC}. Everything in {@code LowPC} is {@code required}; everything
 * in {@code HighPC} that is not also in {@code LowPC} is
 * {@code optional-client}. Each jar is identified online; a jar that cannot be
 * identified is left out and reported as a problem.
 *
 * <p>The jars themselves are never touched. SyncCurseCraft's own jar is skipped
 * if it is dropped in a pack folder, because a mod cannot deliver itself.
 */
public final class ManifestGenerator {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Folder under {@code config/synccursecraft/} that owns the LowPC/HighPC split. */
    private static final String PACKS_DIR = "packs";
    private static final String LOW_DIR = "LowPC";
    private static final String HIGH_DIR = "HighPC";

    /**
     * Service file that isOwnJar reads; if its text names OWN_PACKAGE_PREFIX, the jar counts as
     * SyncCurseCraft even when no matching mod id was read from it.
     */
    private static final String LOCATOR_SERVICE =
            "META-INF/services/net.neoforged.neoforgespi.locating.IModFileCandidateLocator";
    private static final String OWN_PACKAGE_PREFIX = "com.peldefen.synccursecraft.";

    /**
     * Written once as LEEME.txt by ensureFolders; an existing file is never overwritten, so
     * changes to this text only reach installs that lack the file.
     */
    private static final String README = """
            SyncCurseCraft - pack folders
            =============================

            Drop your modpack .jar files here, split into two folders:

              LowPC/    The required mods. Every player gets these.
              HighPC/   The full "High PC" profile. Anything here that is not in LowPC
                        is marked as an optional client-side mod.

            The manifest is regenerated automatically WHEN THE SERVER STARTS, and also
            whenever you run in the console:

              /scc generate

            Each .jar is identified (first on Modrinth by its SHA-1, and if it is not
            there, on CurseForge by its fingerprint) and written to
            config/synccursecraft/manifest.json with its mod id, hash, size and
            download URL.

            THESE FOLDERS ARE YOURS. Nothing here is ever deleted or moved: they are the
            source of truth for the pack and you control them. To drop a mod from the
            pack, take its .jar out of the folder and generate again. To update one,
            replace the .jar with the newer version and generate again.

            Note: the mods the SERVER itself needs to run go in its usual /mods/ folder.
            These folders only describe what the clients receive.
            """;

    private ManifestGenerator() {
    }

    /** Result of one generation run. */
    public record Result(int generated, List<String> problems) {
        /**
         * In generate every processed jar yields either an entry or a problem, so this is true
         * only when neither folder holds any jar, or neither could be listed.
         */
        public boolean didNothing() {
            return generated == 0 && problems.isEmpty();
        }
    }

    /** The pack folders root: {@code config/synccursecraft/packs}. */
    public static Path packsDir(Path configDir) {
        return configDir.resolve("synccursecraft").resolve(PACKS_DIR);
    }

    /** Creates the pack folders and their README if they do not exist yet. Never touches jars. */
    public static void ensureFolders(Path configDir) {
        Path packs = packsDir(configDir);
        try {
            // Both folders are created before the readme so that writeString has an existing
            // parent directory.
            Files.createDirectories(packs.resolve(LOW_DIR));
            Files.createDirectories(packs.resolve(HIGH_DIR));
            Path readme = packs.resolve("LEEME.txt");
            if (!Files.exists(readme)) {
                Files.writeString(readme, README);
            }
        } catch (IOException e) {
            // Failures are only logged; generate still works afterwards because listJars treats a
            // missing folder as empty.
            SyncCurseCraft.LOGGER.error("Could not create the pack folders at {}", packs, e);
        }
    }

    /** Reads {@code LowPC}/{@code HighPC} and (re)writes {@code manifest.json}. */
    public static Result generate(Path configDir, ServerSettings settings) {
        Path packs = packsDir(configDir);
        List<Path> low = listJars(packs.resolve(LOW_DIR));
        List<Path> high = listJars(packs.resolve(HIGH_DIR));

        // Returning here leaves any existing manifest.json untouched.
        if (low.isEmpty() && high.isEmpty()) {
            return new Result(0, List.of());
        }
        SyncCurseCraft.LOGGER.info("Generating manifest from {} ({} in {}, {} in {})...",
                packs, low.size(), LOW_DIR, high.size(), HIGH_DIR);

        // Keyed by lower-cased file name; insertion order (sorted LowPC, then sorted HighPC)
        // becomes the order of the mods array and of the packVersion input.
        Map<String, JsonObject> entries = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        // Uses the same lower-cased key, so "JEI.jar" in HighPC is skipped when "jei.jar" is in
        // LowPC. It also stops a HighPC copy from being retried after its LowPC twin failed.
        Set<String> attempted = new HashSet<>();

        for (Path jar : low) {
            if (attempted.add(key(jar))) {
                add(entries, problems, jar, ModCategory.REQUIRED, ModSide.BOTH, settings);
            }
        }
        for (Path jar : high) {
            if (attempted.add(key(jar))) {
                add(entries, problems, jar, ModCategory.OPTIONAL_CLIENT, ModSide.CLIENT, settings);
            }
        }

        // When every jar failed, the previous manifest is kept rather than replaced by an empty
        // one.
        if (entries.isEmpty()) {
            return new Result(0, problems);
        }
        try {
            writeManifest(configDir, entries.values(), settings.packName());
        } catch (IOException e) {
            problems.add("could not write the manifest: " + e.getMessage());
            // The count is reported as 0 because nothing reached disk, even though entries were
            // resolved.
            return new Result(0, problems);
        }
        return new Result(entries.size(), problems);
    }

    private static void add(Map<String, JsonObject> entries, List<String> problems, Path jar,
                            ModCategory category, ModSide side, ServerSettings settings) {
        String fileName = jar.getFileName().toString();

        // The own-jar check runs before any hashing or network lookup.
        if (isOwnJar(jar)) {
            problems.add(fileName + ": SyncCurseCraft cannot distribute itself, so it was left out of "
                    + "the manifest. Update it by hand on each client.");
            SyncCurseCraft.LOGGER.warn("Skipped {}: SyncCurseCraft cannot distribute itself. "
                    + "Tell your players to replace both jars by hand when you update it.", fileName);
            return;
        }

        try {
            // The map key matches key(jar), so each lower-cased file name has at most one entry.
            entries.put(fileName.toLowerCase(Locale.ROOT), describe(jar, fileName, category, side, settings));
        } catch (IOException | RuntimeException e) {
            problems.add(fileName + ": " + e.getMessage());
            SyncCurseCraft.LOGGER.warn("Could not identify {}: {}", fileName, e.getMessage());
        }
    }

    /**
     * Modrinth first, CurseForge only as a fallback.
     *
     * <p>CurseForge is consulted by fingerprint only when Modrinth does not know the file
     * and a CurseForge key is configured.
     */
    private static JsonObject resolveModrinthFirst(Path jar, String sha1, ServerSettings settings) throws IOException {
        // A null result here means Modrinth reported the hash as unknown; other lookup errors
        // propagate to add.
        JsonObject entry = ModrinthResolver.identifyByHash(sha1);
        if (entry != null) {
            return entry;
        }
        if (!settings.hasCurseForgeKey()) {
            throw new IllegalStateException("not on Modrinth and there is no CurseForge apiKey in server.toml to look it up there.");
        }
        // This may still return null, which describe turns into the "not found on Modrinth nor on
        // CurseForge" error.
        return CurseForgeResolver.identifyByFingerprint(CurseForgeFingerprint.of(jar), settings.curseForgeApiKey());
    }

    /** CurseForge only, used when {@code preferCurseForge} is on. */
    private static JsonObject resolveCurseForgeFirst(Path jar, ServerSettings settings) throws IOException {
        if (!settings.hasCurseForgeKey()) {
            throw new IllegalStateException("preferCurseForge is on but there is no apiKey in server.toml, "
                    + "so nothing can be resolved on CurseForge.");
        }
        // Unlike the Modrinth-first path, a CurseForge miss here is fatal, because no Modrinth
        // lookup follows.
        JsonObject entry = CurseForgeResolver.identifyByFingerprint(CurseForgeFingerprint.of(jar), settings.curseForgeApiKey());
        if (entry == null) {
            throw new IllegalStateException("not on CurseForge, and preferCurseForge is on. "
                    + "Clients using the CurseForge edition cannot download it from anywhere else.");
        }
        return entry;
    }

    private static JsonObject describe(Path jar, String fileName, ModCategory category, ModSide side,
                                       ServerSettings settings) throws IOException {
        // The hash and size come from the local file and are written last in describe, so they
        // replace any same-named values in the lookup result.
        String sha1 = Hashing.sha1Hex(jar);
        long size = Files.size(jar);
        // First mod id declared in the jar, if any.
        String modId = ModIdReader.read(jar).stream().findFirst().orElse(null);

        // resolveCurseForgeFirst never returns null, so the check below only catches a CurseForge
        // miss on the Modrinth-first path.
        JsonObject entry = settings.preferCurseForge()
                ? resolveCurseForgeFirst(jar, settings)
                : resolveModrinthFirst(jar, sha1, settings);
        if (entry == null) {
            throw new IllegalStateException("not found on Modrinth nor on CurseForge. Add it to the "
                    + "manifest by hand with source \"direct\" and a fallbackUrl.");
        }

        entry.addProperty("fileName", fileName);
        if (modId != null) {
            entry.addProperty("modId", modId);
        }
        // Category and side depend only on the folder the jar came from, set by the caller.
        entry.addProperty("category", category.id());
        entry.addProperty("side", side.id());
        entry.addProperty("sha1", sha1);
        entry.addProperty("fileLength", size);
        return entry;
    }

    private static void writeManifest(Path configDir, Iterable<JsonObject> entries, String packName) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("manifestVersion", ServerManifest.SUPPORTED_VERSION);
        root.addProperty("packName", packName);
        root.addProperty("packVersion", packVersion(entries));
        // Minecraft and loader values are fixed here, not read from the jars.
        root.addProperty("minecraft", "1.21.1");
        root.addProperty("loader", "neoforge");
        // Comment-like notice stored as a JSON property, since JSON has no comments.
        root.addProperty("//",
                "Generated by /scc generate from config/synccursecraft/packs. "
                        + "Hand edits are lost on the next generation.");

        JsonArray mods = new JsonArray();
        entries.forEach(mods::add);
        root.add("mods", mods);

        Path file = configDir.resolve("synccursecraft").resolve("manifest.json");
        Files.createDirectories(file.getParent());
        // The full JSON goes to a sibling .tmp file first, and manifest.json is replaced only once
        // that write succeeded; a leftover .tmp is overwritten on the next run.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(root));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Derived from the content, so re-running the generator on identical jars is idempotent. */
    private static String packVersion(Iterable<JsonObject> entries) {
        // Builds one "fileName=sha1\n" line per entry in map order, for example
        // "a.jar=3f2c…\nb.jar=9d1e…\n". Its SHA-1 cut to 8 hex chars is the version, so adding,
        // removing, reordering or changing any jar changes it. The "?" branch is not reached from
        // generate, because describe always sets sha1.
        StringBuilder canonical = new StringBuilder();
        for (JsonObject entry : entries) {
            canonical.append(entry.get("fileName").getAsString()).append('=')
                    .append(entry.has("sha1") ? entry.get("sha1").getAsString() : "?").append('\n');
        }
        return Hashing.sha1Hex(canonical.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 8);
    }

    private static String key(Path jar) {
        // Only the file name counts, not the folder, which is what lets the same jar in LowPC and
        // HighPC collide.
        return jar.getFileName().toString().toLowerCase(Locale.ROOT);
    }

    /**
     * True if {@code jar} is SyncCurseCraft itself: it declares our mod id, or its
     * locator service file points at our package.
     */
    private static boolean isOwnJar(Path jar) {
        // The mod-id check runs first; any failure opening or reading the zip below yields false,
        // leaving describe to report the unreadable jar.
        if (ModIdReader.read(jar).contains("synccursecraft")) {
            return true;
        }
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry service = zip.getEntry(LOCATOR_SERVICE);
            if (service == null) {
                return false;
            }
            try (InputStream in = zip.getInputStream(service)) {
                // A plain substring search over the whole service file.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(OWN_PACKAGE_PREFIX);
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static List<Path> listJars(Path dir) {
        // A missing folder is treated as empty rather than as an error.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Extension matching ignores case (".JAR" counts), and sorting by path makes the
            // processing order, and thus packVersion, stable between runs.
            return files
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            // A read error is logged and the folder is treated as empty, so generate may then
            // report nothing to do.
            SyncCurseCraft.LOGGER.warn("Could not read {}: {}", dir, e.getMessage());
            return List.of();
        }
    }
}
