package com.peldefen.synccursecraft.util;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reads the {@code modId}s declared inside a single {@code .jar}. Like {@link JarInspector} it
 * reads a fixed, known set of metadata entries from the ZIP, but returns the IDs instead of
 * merely checking their presence.
 *
 * <p>Errors and jars without metadata return an empty set instead of aborting the whole scan of
 * the directory: a player's jar that is corrupt or not a mod must never break the sync.
 *
 * <p>When the root {@code META-INF/[neo]forge.mods.toml} is present, jars nested under
 * {@code META-INF/jarjar/} are read too, one level deep, and their ids added.
 */
public final class ModIdReader {

    /** Standard locations of the mods declaration, in precedence order. */
    private static final String[] METADATA_ENTRIES = {
            "META-INF/neoforge.mods.toml",
            "META-INF/mods.toml",
    };

    private ModIdReader() {}

    /** The mod ids a jar provides and the mod ids it requires. */
    public record ModJarInfo(Set<String> provided, Set<String> required) {
        static final ModJarInfo EMPTY = new ModJarInfo(Set.of(), Set.of());
    }

    /**
     * These ids are left out of required dependencies because the game or the loader provides
     * them, not another mod jar.
     */
    private static final Set<String> BUILT_IN = Set.of(
            "minecraft", "neoforge", "forge", "java", "fml", "fabricloader", "fabric"
    );

    /**
     * @return the ids declared by the jar (a mod can declare several in the TOML file). Empty when
     *         the file is not a mod or has no metadata.
     */
    public static Set<String> read(Path jar) {
        // Only the provided ids are returned; the required ids are discarded here.
        return inspect(jar).provided();
    }

    public static ModJarInfo inspect(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            UnmodifiableConfig config = readMetadata(zip);
            // Without a root declaration the nested jars are not scanned either, so a jar that
            // only bundles other jars returns empty.
            if (config == null) return ModJarInfo.EMPTY;
            Set<String> provided = new LinkedHashSet<>(parse(config));
            // Nested ids are added after the root ids; the set keeps the first occurrence of each
            // and drops duplicates.
            provided.addAll(nestedModIds(zip));
            // Required ids come from the root declaration only, never from nested jars.
            return new ModJarInfo(provided, parseRequiredDependencies(config));
        } catch (Exception e) { // IO, ZIP or TOML: an unreadable jar is not a mod
            return ModJarInfo.EMPTY;
        }
    }

    /** The mods declaration of a zip already opened by the caller, or {@code null} if absent. */
    private static UnmodifiableConfig readMetadata(ZipFile zip) throws IOException {
        // The first entry found wins, so a jar containing both files is read only from
        // neoforge.mods.toml.
        for (String entryName : METADATA_ENTRIES) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) continue;
            try (InputStream in = zip.getInputStream(entry);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return TomlFormat.instance().createParser().parse(reader);
            }
        }
        return null;
    }

    /**
     * Mod ids of Jar-in-Jar nests that have their own metadata, one nesting level. Corrupt nests
     * are ignored the same as an unreadable jar.
     */
    private static Set<String> nestedModIds(ZipFile zip) {
        Set<String> ids = new LinkedHashSet<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            // The prefix match is case-sensitive but the .jar suffix match is not. Jars in
            // subfolders under jarjar/ also match, since only the prefix is checked.
            if (!name.startsWith("META-INF/jarjar/") || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                continue;
            }
            // The nest streams from the parent zip: the declaration is read without extracting
            // anything to disk.
            try (InputStream in = zip.getInputStream(entry);
                 ZipInputStream nested = new ZipInputStream(in)) {
                ZipEntry inner;
                while ((inner = nested.getNextEntry()) != null) {
                    if (isMetadataEntry(inner.getName())) {
                        // Reading from nested stops at the end of the current entry, so only this
                        // declaration's text is parsed.
                        Reader reader = new InputStreamReader(nested, StandardCharsets.UTF_8);
                        ids.addAll(parse(TomlFormat.instance().createParser().parse(reader)));
                        break; // one declaration per nest
                    }
                }
            } catch (Exception e) {
                // An unreadable nest is skipped.
            }
        }
        return ids;
    }

    private static boolean isMetadataEntry(String name) {
        for (String candidate : METADATA_ENTRIES) {
            // This is an exact, case-sensitive match on the full entry path inside the nested jar.
            if (candidate.equals(name)) return true;
        }
        return false;
    }

    private static Set<String> parseRequiredDependencies(UnmodifiableConfig config) {
        Object dependencies = config.get("dependencies");
        // The dependencies table is keyed by the owning mod id, and each value is a list of
        // dependency tables; other shapes give no requirements.
        if (!(dependencies instanceof UnmodifiableConfig byMod)) return Set.of();

        Set<String> required = new LinkedHashSet<>();
        for (UnmodifiableConfig.Entry owner : byMod.entrySet()) {
            if (!(owner.getValue() instanceof List<?> list)) continue;
            for (Object element : list) {
                if (!(element instanceof UnmodifiableConfig dependency) || !isRequired(dependency)) continue;
                Object modId = dependency.get("modId");
                if (!(modId instanceof String text) || text.isBlank()) continue;
                // Ids are trimmed and lowercased the same way parse does, so required and provided
                // ids compare directly.
                String id = text.trim().toLowerCase(Locale.ROOT);
                if (!BUILT_IN.contains(id)) required.add(id);
            }
        }
        return required;
    }

    private static boolean isRequired(UnmodifiableConfig dependency) {
        Object type = dependency.get("type");
        // A type string takes precedence over the boolean. Only "required" counts; any other
        // value, such as "optional", does not.
        if (type instanceof String text) return "required".equalsIgnoreCase(text.trim());
        Object legacy = dependency.get("mandatory"); // boolean form of the same flag
        // With neither field present, the dependency counts as required.
        return legacy instanceof Boolean flag ? flag : true;
    }

    private static Set<String> parse(UnmodifiableConfig config) {
        Object mods = config.get("mods");
        if (!(mods instanceof List<?> list)) return Set.of();
        Set<String> ids = new LinkedHashSet<>();
        for (Object element : list) {
            // Ids are trimmed and lowercased, and blank or non-string modId values are skipped.
            if (element instanceof UnmodifiableConfig modConfig) {
                Object id = modConfig.get("modId");
                if (id instanceof String text && !text.isBlank()) ids.add(text.trim().toLowerCase(Locale.ROOT));
                continue;
            }
            if (element instanceof Config legacyConfig) {
                Object id = legacyConfig.get("modId");
                if (id instanceof String text && !text.isBlank()) ids.add(text.trim().toLowerCase(Locale.ROOT));
            }
        }
        return ids;
    }
}
