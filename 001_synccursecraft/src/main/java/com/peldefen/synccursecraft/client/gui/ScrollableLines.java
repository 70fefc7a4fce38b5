package com.peldefen.synccursecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Lista de lineas (ya envueltas a ancho fijo) que se muestra con scroll y centrada. Las pantallas
 * la usan para mostrar avisos y mensajes largos sin salirse de sus limites.
 */
final class ScrollableLines {

    private static final int LINE_HEIGHT = 10;
    private static final int SCROLL_STEP = 3;

    private final List<Line> lines = new ArrayList<>();
    /**
     * Index of the first visible line, kept within 0 to size - visible.
     */
    private int scroll;

    private record Line(FormattedCharSequence text, int color) {
    }

    void clear() {
        this.lines.clear();
    }

    boolean isEmpty() {
        return this.lines.isEmpty();
    }

    /** Anade un mensaje, envuelto a {@code maxWidth}. */
    void add(Font font, Component text, int maxWidth, int color) {
        // One message may wrap into several lines, and each takes LINE_HEIGHT.
        for (FormattedCharSequence wrapped : font.split(text, maxWidth)) {
            this.lines.add(new Line(wrapped, color));
        }
    }

    /** Anade una linea vacia, para separar bloques. */
    void gap() {
        this.lines.add(new Line(FormattedCharSequence.EMPTY, 0));
    }

    /**
     * Pinta las lineas visibles centradas en {@code centerX}, empezando en {@code top} y sin rebasar
     * {@code height}. Si no caben, deja una marca de la posicion.
     */
    void render(GuiGraphics graphics, Font font, int centerX, int top, int height) {
        // Always at least one row, e.g. a height of 95 shows 9 rows.
        int visible = Math.max(1, height / LINE_HEIGHT);
        // Clamped here too, because the list may have shrunk since the last scroll.
        clampScroll(visible);

        int y = top;
        for (int i = this.scroll; i < this.lines.size() && i < this.scroll + visible; i++) {
            Line line = this.lines.get(i);
            graphics.drawCenteredString(font, line.text(), centerX, y, line.color());
            y += LINE_HEIGHT;
        }

        // The position hint is drawn just under the last row, outside the given height, with
        // 1-based numbers.
        if (this.lines.size() > visible) {
            Component hint = Component.translatable("synccursecraft.scroll.hint",
                    this.scroll + 1, Math.min(this.scroll + visible, this.lines.size()), this.lines.size());
            graphics.drawCenteredString(font, hint.copy().withStyle(ChatFormatting.DARK_GRAY),
                    centerX, top + visible * LINE_HEIGHT, 0xFFFFFF);
        }
    }

    /** Avanza/retrocede el scroll con la rueda. Devuelve si consumio el evento. */
    boolean scroll(double delta, int height) {
        int visible = Math.max(1, height / LINE_HEIGHT);
        // Returns false when everything fits, so the screen can handle the event.
        if (this.lines.size() <= visible) {
            return false;
        }
        // Positive delta (wheel up) moves towards the start, always 3 lines per event whatever its
        // magnitude.
        this.scroll -= (int) Math.signum(delta) * SCROLL_STEP;
        clampScroll(visible);
        return true;
    }

    private void clampScroll(int visible) {
        // Math.max keeps the upper bound non-negative, since Math.clamp throws when min exceeds
        // max.
        this.scroll = Math.clamp(this.scroll, 0, Math.max(0, this.lines.size() - visible));
    }
}
