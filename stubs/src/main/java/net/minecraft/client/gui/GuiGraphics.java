// Stand-in for the game's drawing context. No pixels: each drawn string, filled box and widget
// becomes one line of text, in drawing order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {

    private final List<String> lines = new ArrayList<>();

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        lines.add(text.getString());
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        lines.add(text.text());
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        lines.add(String.format("[fill %d,%d %d,%d #%08X]", minX, minY, maxX, maxY, color));
    }

    /** A widget's own line: its label and state. */
    public void widget(String description) {
        lines.add(description);
    }

    public List<String> lines() {
        return lines;
    }
}
