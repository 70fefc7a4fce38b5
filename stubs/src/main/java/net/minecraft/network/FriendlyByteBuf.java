// Stand-in for Minecraft's packet buffer: VarInts and length-capped UTF-8 strings over a byte array.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Reads and writes use separate storage here, so bytes written cannot be read back from the
     * same buffer; the game's buffer wraps one Netty ByteBuf for both.
     */
    private final byte[] in;
    private int readIndex;

    /** A buffer to write into. */
    public FriendlyByteBuf() {
        this.in = new byte[0];
    }

    /** A buffer to read from. */
    public FriendlyByteBuf(byte[] data) {
        this.in = data;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** Writes a string of at most {@code maxLength} characters, and throws on a longer one. */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(bytes.length);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    /** Reads a string, and throws when it is longer than {@code maxLength} characters. */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3 || length > in.length - readIndex) {
            throw new IllegalStateException("The received encoded string buffer length is not valid: " + length);
        }
        String value = new String(Arrays.copyOfRange(in, readIndex, readIndex + length), StandardCharsets.UTF_8);
        readIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    private byte readByte() {
        if (readIndex >= in.length) {
            throw new IndexOutOfBoundsException("Read past the end of the buffer");
        }
        return in[readIndex++];
    }
}
