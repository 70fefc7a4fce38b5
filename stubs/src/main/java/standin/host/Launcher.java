// The stand-in game host's launcher: it does what the game's launcher does, and no more.
//   java -jar synccursecraft-stubs.jar server <gameDir> [port]
//   java -jar synccursecraft-stubs.jar client <gameDir> [playerName]
// It sets the paths and the side, runs the mod-file locator services of the jars in mods/, loads the
// jars in mods/ that carry META-INF/neoforge.mods.toml, constructs their @Mod classes for this side,
// posts RegisterPayloadHandlersEvent on their mod buses and reads their mixin configs; then it runs
// the server or the client.
package standin.host;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.locale.Language;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

public final class Launcher {

    private static final String LOCATOR_SERVICE =
            "META-INF/services/" + IModFileCandidateLocator.class.getName();
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    /** A mixin handler method found through a mod's mixin config. */
    record MixinHandler(Object mixin, Method method, Inject inject) {
    }

    /** What loading the mods left: their buses and their mixin handlers. */
    record Loaded(List<IEventBus> modBuses, List<MixinHandler> mixins) {

        void postOnModBuses(Event event) {
            modBuses.forEach(bus -> bus.post(event));
        }
    }

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");
        if (args.length < 2 || !(args[0].equals("server") || args[0].equals("client"))) {
            System.out.println("usage: server <gameDir> [port] | client <gameDir> [playerName]");
            System.exit(2);
        }
        Path gameDir = Path.of(args[1]);
        if (args[0].equals("server")) {
            Loaded loaded = load(gameDir, Dist.DEDICATED_SERVER);
            new ServerHost(loaded, args.length > 2 ? Integer.parseInt(args[2]) : 25565).run();
        } else {
            load(gameDir, Dist.CLIENT);
            new ClientHost(args.length > 2 ? args[2] : "Player").run();
        }
        System.exit(0);
    }

    /** Steps 1 to 3 of a start: paths and side, locators, mods. */
    public static Loaded load(Path gameDir, Dist dist) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = dist;
        Files.createDirectories(FMLPaths.MODSDIR.get());
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        runLocators(FMLPaths.MODSDIR.get());

        List<Path> jars = jarsIn(FMLPaths.MODSDIR.get());
        URLClassLoader loader = classLoader(jars);
        Thread.currentThread().setContextClassLoader(loader);
        Language.load(loader);
        List<IEventBus> buses = new ArrayList<>();
        List<MixinHandler> mixins = new ArrayList<>();
        for (Path jar : jars) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                String toml = entryText(zip, MODS_TOML);
                if (toml == null) {
                    continue;
                }
                UnmodifiableConfig config = TomlFormat.instance().createParser().parse(toml);
                IEventBus modBus = BusBuilder.builder().build();
                buses.add(modBus);
                for (String className : classNames(zip)) {
                    Class<?> type = Class.forName(className, false, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && Arrays.asList(mod.dist()).contains(dist)) {
                        // Only a public constructor taking exactly (IEventBus, ModContainer) is
                        // used here, and a mod without one fails the load, unlike NeoForge, which
                        // also accepts constructors with other combinations of those parameters
                        // and Dist.
                        type.getConstructor(IEventBus.class, ModContainer.class)
                                .newInstance(modBus, new ModContainer());
                    }
                }
                for (UnmodifiableConfig mixinConfig : config.<List<UnmodifiableConfig>>getOrElse("mixins", List.of())) {
                    mixins.addAll(readMixins(loader, mixinConfig.get("config")));
                }
            }
        }
        buses.forEach(bus -> bus.post(new RegisterPayloadHandlersEvent()));
        return new Loaded(buses, mixins);
    }

    /** Runs the mod-file candidate locators that the jars in {@code modsDir} declare, highest priority first. */
    public static void runLocators(Path modsDir) throws Exception {
        List<Path> jars = jarsIn(modsDir);
        URLClassLoader loader = classLoader(jars);
        List<IModFileCandidateLocator> locators = new ArrayList<>();
        for (Path jar : jars) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                String text = entryText(zip, LOCATOR_SERVICE);
                if (text == null) {
                    continue;
                }
                for (String line : text.split("\n")) {
                    String name = line.replaceAll("#.*", "").strip();
                    if (!name.isEmpty()) {
                        locators.add((IModFileCandidateLocator) Class.forName(name, true, loader)
                                .getDeclaredConstructor().newInstance());
                    }
                }
            }
        }
        locators.sort(Comparator.comparingInt(IModFileCandidateLocator::getPriority).reversed());
        for (IModFileCandidateLocator locator : locators) {
            locator.findCandidates(new ILaunchContext() { }, new IDiscoveryPipeline() { });
        }
    }

    private static List<MixinHandler> readMixins(ClassLoader loader, String configName) throws Exception {
        JsonObject config;
        try (InputStream in = loader.getResourceAsStream(configName)) {
            if (in == null) {
                throw new IOException("Mixin config " + configName + " not found");
            }
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<MixinHandler> handlers = new ArrayList<>();
        String side = FMLEnvironment.dist.isClient() ? "client" : "server";
        for (String key : List.of("mixins", side)) {
            JsonArray names = config.has(key) ? config.getAsJsonArray(key) : new JsonArray();
            for (int i = 0; i < names.size(); i++) {
                Class<?> type = Class.forName(config.get("package").getAsString() + "." + names.get(i).getAsString(),
                        true, loader);
                // Each mixin class is constructed with its no-argument constructor, and its
                // @Inject methods are kept to be called reflectively, unlike SpongePowered Mixin,
                // which merges mixins into the target class's bytecode and never instantiates
                // them.
                Object mixin = type.getDeclaredConstructor().newInstance();
                for (Method method : type.getDeclaredMethods()) {
                    Inject inject = method.getAnnotation(Inject.class);
                    if (inject != null) {
                        method.setAccessible(true);
                        handlers.add(new MixinHandler(mixin, method, inject));
                    }
                }
            }
        }
        return handlers;
    }

    /** Whether a handler injects {@code method} at {@code at}. */
    static boolean injects(MixinHandler handler, String method, String at) {
        return Arrays.stream(handler.inject().method()).anyMatch(name -> name.equals(method) || name.startsWith(method + "("))
                && Arrays.stream(handler.inject().at()).map(At::value).anyMatch(at::equals);
    }

    /** The text of a jar entry, or null when the jar has none. */
    private static String entryText(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> classNames(ZipFile zip) {
        return zip.stream()
                .map(ZipEntry::getName)
                .filter(name -> name.endsWith(".class") && !name.contains("$") && !name.contains("-"))
                .sorted()
                .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                .toList();
    }

    private static List<Path> jarsIn(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().endsWith(".jar"))
                    .sorted()
                    .toList();
        }
    }

    private static URLClassLoader classLoader(List<Path> jars) throws IOException {
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars.get(i).toUri().toURL();
        }
        return new URLClassLoader(urls, Launcher.class.getClassLoader());
    }
}
