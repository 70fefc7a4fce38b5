package com.peldefen.synccursecraft.util;

import com.peldefen.synccursecraft.core.Edition;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The only hosts SyncCurseCraft is allowed to download from.
 *
 * <p>A host is allowed when it ends with one of the current edition's allowed suffixes, or equals
 * that suffix without its first character. The URL must be {@code https} with an actual host.
 */
public final class HostAllowList {

    private HostAllowList() {}

    /** Whether a URL string points to an allowed HTTPS host. */
    public static boolean isAllowed(String url) {
        if (url == null || url.isBlank()) return false;
        try {
            return isAllowed(new URI(url));
        } catch (URISyntaxException error) {
            return false;
        }
    }

    /** Whether a parsed URI points to an allowed HTTPS host. */
    public static boolean isAllowed(URI uri) {
        // Only https is accepted, in any letter case; http and every other scheme are refused.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        // A URI with no host part, such as one without an authority, gives a null host here.
        if (host == null || host.isBlank()) return false;
        // Lowercasing with Locale.ROOT makes the match ignore case under any default locale.
        host = host.toLowerCase(Locale.ROOT);
        // For example, with the suffix ".base.tld", "cdn.base.tld" and "base.tld" pass but
        // "otherbase.tld" does not, thanks to the leading dot.
        for (String suffix : Edition.current().allowedHostSuffixes()) {
            // A suffix like ".base.tld" matches any subdomain; its remainder matches the bare domain.
            if (host.endsWith(suffix) || host.equals(suffix.substring(1))) return true;
        }
        return false;
    }

    /** Human-readable list of allowed suffixes, for validation messages. */
    public static String describe() {
        return String.join(", ", Edition.current().allowedHostSuffixes());
    }
}
