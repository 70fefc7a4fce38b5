package com.peldefen.synccursecraft;

import com.peldefen.synccursecraft.util.Hashing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.web.WebApiServer;

/** Small real mod jars, manifests naming them, and the stand-in web APIs serving them. */
final class TestJars {

    private TestJars() {
    }

    /** A mod jar declaring {@code modId} and requiring {@code requires}. */
    static Path mod(Path dir, String fileName, String modId, String... requires) throws IOException {
        StringBuilder toml = new StringBuilder("modLoader = \"javafml\"\nloaderVersion = \"[4,)\"\nlicense = \"MIT\"\n")
                .append("[[mods]]\nmodId = \"").append(modId).append("\"\nversion = \"1.0\"\n");
        for (String dependency : requires) {
            toml.append("[[dependencies.").append(modId).append("]]\nmodId = \"").append(dependency)
                    .append("\"\ntype = \"required\"\n");
        }
        Path jar = Files.createDirectories(dir).resolve(fileName);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("META-INF/neoforge.mods.toml"));
            zip.write(toml.toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(modId + ".txt"));
            zip.write(fileName.getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    /**
     * The web APIs on port 443, serving the jars of {@code dir} described by {@code catalog}, the
     * JSON array of the stand-in's catalog.json.
     */
    static WebApiServer webApis(Path dir, String catalog) throws Exception {
        Files.writeString(dir.resolve("catalog.json"), catalog);
        return WebApiServer.start(dir, GameProcess.STUBS.resolve("web-api.p12"), 443);
    }

    /** A manifest entry that downloads {@code jar} from the Modrinth CDN path of project and version. */
    static String direct(Path jar, String modId, String project, String version, String category) throws IOException {
        String fileName = jar.getFileName().toString();
        return "{\"source\": \"direct\", \"fileName\": \"" + fileName + "\", \"modId\": \"" + modId
                + "\", \"category\": \"" + category + "\", \"sha1\": \"" + Hashing.sha1Hex(jar)
                + "\", \"fallbackUrl\": \"https://cdn.modrinth.com/data/" + project + "/versions/" + version + "/"
                + fileName + "\"}";
    }

    /** Writes config/synccursecraft/manifest.json of a game directory. */
    static void manifest(Path gameDir, String packName, String... entries) throws IOException {
        Path file = Files.createDirectories(gameDir.resolve("config/synccursecraft")).resolve("manifest.json");
        Files.writeString(file, "{\"manifestVersion\": 1, \"packName\": \"" + packName
                + "\", \"packVersion\": \"7\", \"mods\": [" + String.join(", ", entries) + "]}");
    }
}
