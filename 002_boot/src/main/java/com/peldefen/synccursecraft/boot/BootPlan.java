package com.peldefen.synccursecraft.boot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * {@code plan.txt}: las operaciones que el boot fase aplica sobre {@code /mods/}.
 * <p>
 * Línea por operación, campos tabulados:
 * <pre>
 *   INSTALL&lt;TAB&gt;&lt;nombre en staging&gt;&lt;TAB&gt;&lt;nombre en /mods/&gt;
 *   REMOVE&lt;TAB&gt;&lt;nombre en /mods/&gt;
 * </pre>
 * <p>
 * Un archivo que trae entradas de servicio de las categorías de abajo no se instala durante el arranque:
 * sigue en staging y se instala al cerrarse el juego.
 */
final class BootPlan {

    /**
     * Starts with a dot and lacks ".jar", so isSafeJarName rejects it and no plan line can name
     * the staging folder itself.
     */
    static final String STAGING_DIR_NAME = ".scc-staging";
    static final String PLAN_NAME = "plan.txt";

    private static final String[] RESERVED_WINDOWS_NAMES = {
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    };

    private static final int MAX_LENGTH = 200;

    private BootPlan() {
    }

    /**
     * Una operación del plan.
     * Para REMOVE {@code stagedName} queda vacío.
     */
    record Op(boolean install, String stagedName, String targetName) {
    }

    /**
     * Entradas de servicio que el lanzador / NeoForge leen en la fase temprana del arranque.
     * Un archivo que traiga alguna de ellas no se instala con el juego en marcha.
     */
    private static final String[] SERVICE_LAYER_ENTRIES = {
            // Transformaciones de código.
            "META-INF/services/cpw.mods.modlauncher.api.ITransformationService",
            // El descubrimiento de archivos de mod.
            "META-INF/services/net.neoforged.neoforgespi.locating.IModFileCandidateLocator",
            "META-INF/services/net.neoforged.neoforgespi.locating.IDependencyLocator",
            "META-INF/services/net.neoforged.neoforgespi.locating.IModFileReader",
            // La ventana temprana.
            "META-INF/services/net.neoforged.neoforgespi.earlywindow.GraphicsBootstrapper",
            "META-INF/services/net.neoforged.neoforgespi.earlywindow.ImmediateWindowProvider"
    };

    /**
     * Si {@code jar} trae entradas de servicio que tienen que cargar antes del aparato de mods.
     */
    static boolean isServiceLayerJar(Path jar) {
        // try-with-resources closes the zip even on an early true return.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (String entry : SERVICE_LAYER_ENTRIES) {
                if (zip.getEntry(entry) != null) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Un archivo ilegible se trata como un jar sin entradas de servicio.
            return false;
        }
    }

    static String write(List<Op> ops) {
        // The header starts with '#', so read() skips it and a written plan reads back to the same
        // operations.
        StringBuilder out = new StringBuilder("# SyncCurseCraft staging plan v1").append('\n');
        for (Op op : ops) {
            if (op.install()) {
                out.append("INSTALL\t").append(op.stagedName()).append('\t').append(op.targetName()).append('\n');
            } else {
                out.append("REMOVE\t").append(op.targetName()).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Parsea el plan. Ignora líneas malformadas o con nombre inseguro, y se queda con lo bueno.
     * Devuelve una lista vacía si el texto es nulo.
     */
    static List<Op> read(String content) {
        List<Op> ops = new ArrayList<>();
        if (content == null) {
            return ops;
        }
        for (String rawLine : content.split("\n")) {
            // strip() also drops the '\r' of CRLF line endings, so a plan edited on Windows still
            // parses.
            String line = rawLine.strip();
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            // A line with any other field count or an unknown keyword matches neither branch and
            // is dropped.
            String[] parts = line.split("\t");
            if (parts.length == 3 && parts[0].equals("INSTALL")
                    && isSafeJarName(parts[1]) && isSafeJarName(parts[2])) {
                ops.add(new Op(true, parts[1], parts[2]));
            } else if (parts.length == 2 && parts[0].equals("REMOVE") && isSafeJarName(parts[1])) {
                // An empty stagedName never passes isSafeJarName, so code that checks stagedName
                // before resolving it skips REMOVE operations.
                ops.add(new Op(false, "", parts[1]));
            }
            // Línea desconocida: se descarta sin más.
        }
        return ops;
    }

    /**
     * Si {@code name} es el nombre de un mod seguro, only a plain .jar file basename.
     * Rules out every form of path traversal and the Windows reserved device names.
     */
    static boolean isSafeJarName(String name) {
        // Every branch below returns false on the first failed rule. Only a name that passes all
        // of them is used to build a path.
        if (name == null || name.isBlank() || name.length() > MAX_LENGTH) {
            return false;
        }
        // Locale.ROOT keeps the ".jar" and device-name checks independent of the default locale.
        String lower = name.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".jar")) {
            return false;
        }
        // Path separators, "..", and names starting with a dot.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
            return false;
        }
        // contains("..") also rejects names such as "a..b.jar", not only "." and "..".
        if (name.equals(".") || name.equals("..") || name.contains("..")) {
            return false;
        }
        if (name.charAt(0) == '.') {
            return false;
        }
        // Trailing space or dot, control characters and Windows-reserved characters.
        char last = name.charAt(name.length() - 1);
        if (last == ' ' || last == '.') {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Rejecting control characters also rules out tab, CR and LF, so any accepted name is
            // written back by write() without breaking the tab-separated, one-line-per-operation
            // format.
            if (c < 0x20 || c == 0x7f) {
                return false;
            }
            if (c == '<' || c == '>' || c == '"' || c == '|' || c == '?' || c == '*') {
                return false;
            }
        }
        // Reserved device names, ignoring the extension ("CON.jar" is also reserved).
        String stem = lower.substring(0, lower.length() - ".jar".length());
        for (String reserved : RESERVED_WINDOWS_NAMES) {
            if (stem.equals(reserved)) {
                return false;
            }
        }
        return true;
    }
}
