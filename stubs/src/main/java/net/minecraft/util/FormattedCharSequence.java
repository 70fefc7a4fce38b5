// Stand-in for Minecraft's laid-out text line: with no pixels, just its characters.
package net.minecraft.util;

public record FormattedCharSequence(String text) {

    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("");
}
