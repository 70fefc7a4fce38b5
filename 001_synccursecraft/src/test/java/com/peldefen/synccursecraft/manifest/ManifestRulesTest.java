/*
 * Checks ServerManifest.parse defaults and per-entry validation messages, the round trip of
 * ResolvedManifest through its compact JSON, and PingChannel.attach with a manifest too big for
 * the ping. The failure helper wraps entries in a version 1 manifest and returns the
 * ManifestException message, so each case only varies the mods array.
 */
package com.peldefen.synccursecraft.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldefen.synccursecraft.network.PingChannel;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The server manifest's rules, the compact form the client receives, and the ping carrier's limit. */
class ManifestRulesTest {

    /**
     * A minimal entry with no source, which parsing treats as CurseForge.
     */
    private static final String CF = "{\"projectId\": 1, \"fileId\": 2, \"fileName\": \"a.jar\"}";

    @Test
    void parsingFillsTheDefaultsAndChecksEachSourcesFields() {
        // Pack name, version and loader fall back to "Servidor", "0" and "neoforge", and the
        // entry's display name to its file name.
        ServerManifest manifest = ServerManifest.parse("{\"manifestVersion\": 1, \"mods\": [" + CF + "]}");
        ModEntry entry = manifest.mods().get(0);
        assertEquals(List.of("Servidor", "0", "neoforge"), List.of(manifest.packName(), manifest.packVersion(), manifest.loader()));
        assertEquals(List.of(ModSource.CURSEFORGE, "a.jar", ModCategory.REQUIRED, ModSide.BOTH),
                List.of(entry.source(), entry.displayName(), entry.category(), entry.side()));

        // Each message names the failing entry by its index in mods.
        assertEquals("mods[0]: a CurseForge entry needs 'projectId' and 'fileId'.",
                failure("{\"fileName\": \"a.jar\", \"projectId\": 1}"));
        assertEquals("mods[0]: a Modrinth entry needs 'versionId'.", failure("{\"source\": \"modrinth\", \"fileName\": \"a.jar\"}"));
        assertEquals("mods[0]: a 'direct' entry needs 'fallbackUrl'.", failure("{\"source\": \"direct\", \"fileName\": \"a.jar\"}"));
        assertEquals("mods[0]: 'sha1' should be a 40 character hexadecimal hash.",
                failure("{\"projectId\": 1, \"fileId\": 2, \"fileName\": \"a.jar\", \"sha1\": \"abc\"}"));
        assertTrue(failure("{\"projectId\": 1, \"fileId\": 2, \"fileName\": \"a.jar\", \"category\": \"extra\"}")
                .startsWith("Unknown category: 'extra'"));
        // The second entry's "A.JAR" clashes with "a.jar", so file names are compared ignoring
        // case, and the message quotes the later spelling.
        assertEquals("mods[1]: duplicate 'fileName': A.JAR",
                failure(CF + ", {\"projectId\": 3, \"fileId\": 4, \"fileName\": \"A.JAR\"}"));
        // Only manifestVersion 1 is accepted.
        assertTrue(assertThrows(ManifestException.class, () -> ServerManifest.parse("{\"manifestVersion\": 2, \"mods\": []}"))
                .getMessage().startsWith("manifest.json: 'manifestVersion' es 2"));
    }

    @Test
    void theCompactFormShortensKnownCdnUrlsAndReadsBackTheSameManifest() {
        // b.jar and c.jar use the constructor without a mod id.
        ResolvedManifest manifest = new ResolvedManifest(1, "Pack", "3", List.of(
                new ResolvedMod("a.jar", "A", ModCategory.REQUIRED, ModSide.BOTH, "f".repeat(40), 10,
                        "https://mediafilez.forgecdn.net/files/5463/655/a.jar", "amod"),
                new ResolvedMod("b.jar", "b.jar", ModCategory.OPTIONAL_CLIENT, ModSide.CLIENT, null, 0,
                        "https://cdn.modrinth.com/data/P/versions/V/other.jar"),
                new ResolvedMod("c.jar", "c.jar", ModCategory.REQUIRED, ModSide.BOTH, null, 0,
                        "https://files.forgecdn.net/c.jar")));
        String compact = manifest.toCompactJson();
        // Worked example: the forgecdn URL /files/5463/655/a.jar becomes "c5463/655/", dropping
        // the host and the trailing file name, which equals the entry's a.jar.
        assertTrue(compact.contains("\"u\":\"c5463/655/\""), compact);
        // The Modrinth URL keeps its file name because other.jar differs from b.jar.
        assertTrue(compact.contains("\"u\":\"mP/versions/V/other.jar\""), compact);
        assertTrue(compact.contains("\"u\":\"\\u003dhttps://files.forgecdn.net/c.jar\""), compact);
        ResolvedManifest read = ResolvedManifest.fromCompactJson(compact);
        // Reading the compact form back must give an equal manifest.
        assertEquals(manifest, read);

        assertTrue(assertThrows(ManifestException.class, () -> ResolvedManifest.fromCompactJson("{\"v\": 2, \"m\": []}"))
                .getMessage().startsWith("The server speaks protocol v2 and this client speaks v1."));
        // A file name that steps into a parent folder is rejected when the client reads the
        // manifest.
        assertThrows(ManifestException.class, () -> ResolvedManifest.fromCompactJson(
                "{\"v\": 1, \"m\": [{\"f\": \"../x.jar\", \"c\": 0, \"s\": 0, \"u\": \"c1/2/\"}]}"));
    }

    @Test
    void thePingLeavesTheDescriptionAloneWhenTheManifestIsOverItsLimit() {
        Component motd = Component.literal("A Minecraft Server");
        // 2000 entries with long names, 40-digit hashes and URLs make the compact manifest exceed
        // the ping's limit.
        List<ResolvedMod> many = java.util.stream.IntStream.range(0, 2000).mapToObj(i -> new ResolvedMod(
                "mod-" + i + "-" + Integer.toHexString(i * 7919) + ".jar", "Mod " + i, ModCategory.REQUIRED, ModSide.BOTH,
                String.format("%040x", (long) i * 104729), 1000 + i, "https://edge.forgecdn.net/files/" + i + "/x.jar")).toList();
        // assertSame demands the very same description object, not an equal copy.
        assertSame(motd, PingChannel.attach(motd, new ResolvedManifest(1, "Big", "1", many)));
    }

    private static String failure(String entries) {
        return assertThrows(ManifestException.class,
                () -> ServerManifest.parse("{\"manifestVersion\": 1, \"mods\": [" + entries + "]}")).getMessage();
    }
}
