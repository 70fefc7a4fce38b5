// Stand-in for Minecraft's translation table: every assets/*/lang/en_us.json a class loader sees.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Language {

    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    private Language() {
    }

    /** Adds the translations found through {@code loader}; the launcher calls it with the mods' loader. */
    public static synchronized void load(ClassLoader loader) {
        loaded = true;
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : jar.stream().toList()) {
                        if (isLangFile(entry.getName())) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                read(in);
                            }
                        }
                    }
                } else {
                    Path dir = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.toList()) {
                            if (isLangFile("assets/" + dir.relativize(file).toString().replace('\\', '/'))) {
                                try (InputStream in = Files.newInputStream(file)) {
                                    read(in);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text for a key, or the key itself when no file has it, as in the game. */
    public static String getOrDefault(String key) {
        // The game reaches this as an instance method through Language.getInstance(); here it is
        // static and loads on first use.
        if (!loaded) {
            load(Language.class.getClassLoader());
        }
        return TABLE.getOrDefault(key, key);
    }

    private static boolean isLangFile(String name) {
        // Only en_us files are read here; the game's client language also loads the chosen
        // language on top of en_us.
        return name.matches("assets/[^/]+/lang/en_us\\.json");
    }

    private static void read(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            json.entrySet().forEach(entry -> TABLE.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }
}
