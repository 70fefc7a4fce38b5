package com.peldefen.synccursecraft.manifest;

/**
 * Shortens download URLs for the compact manifest.
 *
 * <p>A full URL such as {@code https://mediafilez.forgecdn.net/files/5463/655/OptiFine.jar} is
 * mostly directory structure. The part that identifies a file is its name, which is already in
 * the manifest.
 *
 * <p>So the URL is cut in two: a one byte prefix for where it lives
 * ({@code c} = mediafilez, {@code e} = edge, {@code m} = Modrinth), and what follows the host
 * with the trailing file name removed. On expansion the file name is appended back.
 *
 * <p>The trailing name is only omitted if it really is the file name, so a URL that does not
 * follow the usual pattern is still reproduced exactly rather than silently truncated.
 *
 * <p>Download hosts outside this table are stored in full behind a one byte escape, so the
 * client can tell expanded and non-expanded forms apart.
 */
public final class CompactUrl {

    /** The escape byte for URLs that are not from a known CDN. */
    private static final String LITERAL = "=";

    /** One letter for each host the manifest is known to point at. */
    private static final String[][] PREFIXES = {
        {"c", "https://mediafilez.forgecdn.net/files/"},
        {"e", "https://edge.forgecdn.net/files/"},
        {"m", "https://cdn.modrinth.com/data/"},
    };

    /**
     * Never instantiated; the class only holds static helpers.
     */
    private CompactUrl() {}

    /** Shorten {@code url}, given the file name it will be expanded with. */
    public static String shorten(String url, String fileName) {
        if (url == null) {
            return null;
        }
        // The hosts do not share a prefix, so at most one entry can match.
        for (String[] entry : PREFIXES) {
            if (!url.startsWith(entry[1])) {
                continue;
            }
            String rest = url.substring(entry[1].length());
            // The leading slash makes only a whole last path segment count as the file name. With
            // "OptiFine.jar", a path ending in "xOptiFine.jar" is left whole.
            String suffix = "/" + fileName;
            if (rest.endsWith(suffix)) {
                // Only the name is cut and the slash stays, which is what expand looks for. For
                // example ".../files/5463/655/OptiFine.jar" becomes "c5463/655/".
                rest = rest.substring(0, rest.length() - fileName.length());
            }
            return entry[0] + rest;
        }
        // "=" plus the full URL, so expand returns it byte for byte.
        return LITERAL + url;
    }

    /**
     * Rebuild a URL from its shortened form. A form that is not recognised is returned
     * unchanged rather than mangled.
     */
    public static String expand(String shortened, String fileName) {
        // Null and empty come back unchanged; there is no prefix to read.
        if (shortened == null || shortened.isEmpty()) {
            return shortened;
        }
        String letter = shortened.substring(0, 1);
        String rest = shortened.substring(1);
        if (LITERAL.equals(letter)) {
            return rest;
        }
        for (String[] entry : PREFIXES) {
            if (entry[0].equals(letter)) {
                // A trailing slash means the file name was cut off and belongs back on the end.
                return entry[1] + (rest.endsWith("/") ? rest + fileName : rest);
            }
        }
        // An unknown prefix is returned as it came.
        return shortened;
    }
}
