package com.peldefen.synccursecraft.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Compactly encodes and decodes the manifest text as gzip-compressed Base64. */
public final class Blobs {

    private Blobs() {}

    /** Text to gzip-compressed Base64 without padding. */
    public static String encode(String text) {
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        // The initial capacity guesses a third of the input size, with a minimum of 64 bytes; the
        // buffer grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 3));
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            // Closing the gzip stream through try-with-resources writes the gzip trailer before
            // out is read below.
            gzip.write(raw);
        } catch (IOException e) {
            // ByteArrayOutputStream cannot fail; the checked exception is only the API shape.
            throw new UncheckedIOException("No se pudo comprimir el manifiesto.", e);
        }
        // Padding is omitted on encode; the standard Base64 decoder still accepts unpadded input.
        return Base64.getEncoder().withoutPadding().encodeToString(out.toByteArray());
    }

    /**
     * Inverse of {@link #encode}. Returns {@code null} for null/blank input, invalid Base64 or a
     * corrupt gzip stream.
     */
    public static String decode(String blob) {
        if (blob == null || blob.isBlank()) return null;
        try {
            byte[] compressed = Base64.getDecoder().decode(blob);
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException | IOException e) {
            // Any malformed blob is reported as null instead of throwing.
            return null;
        }
    }
}
