package com.peldefen.synccursecraft.util;

import java.util.Locale;

/**
 * Which names may be used for a jar inside {@code mods/}: a plain {@code .jar} file name, never a
 * path. The bootstrap jar checks plans with the same rule; the mod keeps its own copy because that
 * jar may be absent and loads in an earlier layer.
 */
public final class SafeNames {

    private static final int MAX_LENGTH = 200;

    private static final String[] RESERVED_WINDOWS_NAMES = {
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    };

    private SafeNames() {}

    /**
     * True for a non-blank name of at most 200 characters that ends in {@code .jar}, holds no path
     * separator, colon, "..", control or Windows-reserved character, does not start with a dot or
     * end in a dot or space, and is not a Windows device name.
     */
    public static boolean isSafeJarName(String name) {
        if (name == null || name.isBlank() || name.length() > MAX_LENGTH) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".jar")) return false;
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) return false;
        if (name.contains("..") || name.charAt(0) == '.') return false;
        char last = name.charAt(name.length() - 1);
        if (last == ' ' || last == '.') return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || "<>\"|?*".indexOf(c) >= 0) return false;
        }
        String stem = lower.substring(0, lower.length() - ".jar".length());
        for (String reserved : RESERVED_WINDOWS_NAMES) {
            if (stem.equals(reserved)) return false;
        }
        return true;
    }
}
