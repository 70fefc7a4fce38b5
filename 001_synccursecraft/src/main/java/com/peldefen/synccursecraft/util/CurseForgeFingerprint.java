package com.peldefen.synccursecraft.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * CurseForge fingerprint: MurmurHash2 (32 bits, seed 1) computed over the file bytes WITHOUT
 * whitespace (0x09, 0x0A, 0x0D, 0x20), returned unsigned. It is a check for corrupt or
 * mismatched files, not a security guarantee.
 */
public final class CurseForgeFingerprint {

    private static final int SEED = 1;
    private static final int M = 0x5bd1e995;
    private static final int R = 24;
    private static final int BUFFER_SIZE = 64 * 1024;

    private CurseForgeFingerprint() {}

    /** Computes the unsigned fingerprint of {@code file}, skipping whitespace bytes. */
    public static long of(Path file) throws IOException {
        byte[] data = readWithoutWhitespace(file);
        // murmur2 returns a signed int, which is widened here without sign, e.g. -1 becomes
        // 4294967295.
        return Integer.toUnsignedLong(murmur2(data));
    }

    private static byte[] readWithoutWhitespace(Path file) throws IOException {
        // The whole filtered file is held in memory because the hash mixes in the total length
        // before it processes any byte.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                for (int i = 0; i < read; i++) {
                    byte b = buffer[i];
                    // 0x09 tab, 0x0A \n, 0x0D \r, 0x20 space are removed.
                    if (b == 0x09 || b == 0x0A || b == 0x0D || b == 0x20) continue;
                    out.write(b);
                }
            }
        }
        return out.toByteArray();
    }

    /** 32-bit MurmurHash2. */
    private static int murmur2(byte[] data) {
        int length = data.length;
        // The seed is mixed with the length of the filtered bytes, not with the file size on disk.
        int hash = SEED ^ length;
        int index = 0;

        while (length >= 4) {
            // Four bytes are combined little-endian into one word; the & 0xff stops sign extension
            // of negative bytes.
            int k = (data[index] & 0xff)
                    | ((data[index + 1] & 0xff) << 8)
                    | ((data[index + 2] & 0xff) << 16)
                    | ((data[index + 3] & 0xff) << 24);
            k *= M;
            // The unsigned shifts (>>>) are needed here; a signed >> would give a different hash
            // for any value with the high bit set.
            k ^= k >>> R;
            k *= M;
            hash *= M;
            hash ^= k;
            index += 4;
            length -= 4;
        }

        // This mixes in the 1 to 3 leftover bytes. The fall-through between cases is intended.
        switch (length) {
            case 3: hash ^= (data[index + 2] & 0xff) << 16; /* falls through */
            case 2: hash ^= (data[index + 1] & 0xff) << 8;  /* falls through */
            case 1:
                hash ^= (data[index] & 0xff);
                hash *= M;
                break;
            default:
                break;
        }

        // These final steps spread the last bits across the whole 32-bit word.
        hash ^= hash >>> 13;
        hash *= M;
        hash ^= hash >>> 15;
        return hash;
    }
}
