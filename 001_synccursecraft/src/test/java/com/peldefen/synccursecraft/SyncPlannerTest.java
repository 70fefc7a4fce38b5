/*
 * Feeds SyncPlanner.plan a manifest, a SyncState of jars the mod manages and a real folder of
 * jars, and checks the four lists of the resulting SyncDiff for the LOW and HIGH profiles. It also
 * checks that ModIdReader reads required dependencies from a jar's older mods.toml declaration.
 * The jars come from TestJars.mod, and the mod helper gives each manifest entry the SHA-1 and size
 * of its jar on disk.
 */
package com.peldefen.synccursecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldefen.synccursecraft.manifest.ModCategory;
import com.peldefen.synccursecraft.manifest.ModSide;
import com.peldefen.synccursecraft.manifest.ResolvedManifest;
import com.peldefen.synccursecraft.manifest.ResolvedMod;
import com.peldefen.synccursecraft.manifest.SyncProfile;
import com.peldefen.synccursecraft.staging.ForeignJar;
import com.peldefen.synccursecraft.staging.ManagedJar;
import com.peldefen.synccursecraft.staging.SyncPlanner;
import com.peldefen.synccursecraft.staging.SyncState;
import com.peldefen.synccursecraft.util.Hashing;
import com.peldefen.synccursecraft.util.ModIdReader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a sync downloads, keeps and removes, and what a mod it brings requires. */
class SyncPlannerTest {

    @Test
    void downloadsWhatIsMissingOrAlteredAndRemovesWhatLeftTheProfileOrDuplicatesAMod(@TempDir Path mods) throws Exception {
        // a.jar is managed and unchanged, so it stays up to date.
        ResolvedMod kept = mod(TestJars.mod(mods, "a.jar", "amod"), ModCategory.REQUIRED);
        ResolvedMod altered = mod(TestJars.mod(mods, "b.jar", "bmod"), ModCategory.REQUIRED);
        // b.jar is overwritten after its hash was taken, so its SHA-1 no longer matches and it
        // must be downloaded again.
        Files.writeString(mods.resolve("b.jar"), "tampered");
        // c.jar is never written, so it is missing; its hash is forty '1' digits and its size 0.
        ResolvedMod missing = new ResolvedMod("c.jar", "c.jar", ModCategory.REQUIRED, ModSide.BOTH, "1".repeat(40), 0,
                "https://edge.forgecdn.net/files/1/2/c.jar", "cmod");
        ResolvedMod optional = mod(TestJars.mod(mods, "e.jar", "emod"), ModCategory.OPTIONAL_CLIENT);
        ResolvedMod adopted = mod(TestJars.mod(mods, "g.jar", "gmod"), ModCategory.REQUIRED);
        // d.jar is managed but absent from the manifest, so it is removed in both profiles.
        TestJars.mod(mods, "d.jar", "dmod");
        // f-copy.jar is not managed but declares cmod, the mod id of the missing c.jar, so it
        // counts as a foreign duplicate to remove.
        TestJars.mod(mods, "f-copy.jar", "cmod");
        ResolvedManifest manifest = new ResolvedManifest(1, "Pack", "1", List.of(kept, altered, missing, optional, adopted));
        SyncState state = new SyncState();
        for (String name : List.of("a.jar", "b.jar", "d.jar", "e.jar")) {
            // State records a.jar, b.jar, d.jar and e.jar as managed, with no hash and size 0;
            // g.jar stays unmanaged.
            state.managed.add(new ManagedJar(name, null, 0));
        }

        SyncPlanner.SyncDiff low = SyncPlanner.plan(manifest, SyncProfile.LOW, state, mods);
        assertEquals(List.of(altered, missing), low.toDownload());
        // g.jar is not in the state, yet its hash matches, so it is adopted as up to date rather
        // than downloaded.
        assertEquals(List.of(kept, adopted), low.upToDate());
        // e.jar is optional_client, outside the LOW profile, so LOW removes it.
        assertEquals(List.of("d.jar", "e.jar"), low.toRemove().stream().map(jar -> jar.fileName).toList());
        assertEquals(List.of(new ForeignJar("f-copy.jar", "cmod")), low.foreignToRemove());

        SyncPlanner.SyncDiff high = SyncPlanner.plan(manifest, SyncProfile.HIGH, state, mods);
        assertEquals(List.of(kept, optional, adopted), high.upToDate());
        // In HIGH, e.jar belongs to the profile, so only d.jar is left to remove.
        assertEquals(List.of("d.jar"), high.toRemove().stream().map(jar -> jar.fileName).toList());
    }

    @Test
    void aModRequiresOnlyTheDependenciesItsOlderDeclarationMarksMandatory(@TempDir Path mods) throws Exception {
        Path jar = mods.resolve("old.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("META-INF/mods.toml"));
            // The older META-INF/mods.toml form marks dependencies with mandatory = true/false,
            // unlike the type = "required" lines TestJars writes.
            zip.write(("[[mods]]\nmodId = \"old\"\n[[dependencies.old]]\nmodId = \"lib\"\nmandatory = true\n"
                    + "[[dependencies.old]]\nmodId = \"extra\"\nmandatory = false\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Set.of("lib"), ModIdReader.inspect(jar).required());
    }

    /**
     * The mod id is the file's first letter plus "mod", e.g. "a.jar" gives "amod", matching the id
     * the tests give TestJars.mod.
     */
    private static ResolvedMod mod(Path jar, ModCategory category) throws Exception {
        String name = jar.getFileName().toString();
        return new ResolvedMod(name, name, category, ModSide.BOTH, Hashing.sha1Hex(jar), Files.size(jar),
                "https://cdn.modrinth.com/data/P/versions/V/" + name, name.charAt(0) + "mod");
    }
}
