// Stand-in for Minecraft's text style: a colour and the shift-click insertion text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {

    public static final Style EMPTY = new Style(null, null);

    private final ChatFormatting color;
    private final String insertion;

    private Style(ChatFormatting color, String insertion) {
        this.color = color;
        this.insertion = insertion;
    }

    public Style withInsertion(String insertion) {
        return new Style(color, insertion);
    }

    /**
     * Every format becomes the colour here; the game keeps bold and the like as flags.
     */
    public Style applyFormat(ChatFormatting format) {
        return new Style(format, insertion);
    }

    public String getInsertion() {
        return insertion;
    }

    public ChatFormatting getColor() {
        return color;
    }
}
