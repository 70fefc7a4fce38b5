package com.peldefen.synccursecraft.client.gui;

import com.peldefen.synccursecraft.client.UpdateChecker;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Boton que, si hay una actualizacion disponible, dibuja un punto de aviso en su esquina y muestra
 * un tooltip descriptivo.
 */
public final class SyncButton extends Button {

    public SyncButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
        if (!UpdateChecker.updateAvailable()) {
            // Cleared every frame so a tooltip from an earlier update state does not linger.
            setTooltip(null);
            return;
        }

        setTooltip(Tooltip.create(Component.translatable("synccursecraft.update.available")));

        // Punto de aviso en la esquina superior derecha, dibujado a mano.
        int right = getX() + getWidth();
        int top = getY();
        // Border box of 8x8 px that extends 1 px past the top-right corner; the fill is 6x6 inside
        // it and the shine a 2x2 spot at its top-left.
        graphics.fill(right - DOT_SIZE - 2, top - 1, right + 1, top + DOT_SIZE + 2, BORDER);
        graphics.fill(right - DOT_SIZE - 1, top, right, top + DOT_SIZE + 1, FILL);
        graphics.fill(right - DOT_SIZE - 1, top, right - DOT_SIZE + 1, top + 2, SHINE);
    }

    private static final int DOT_SIZE = 5;
    private static final int BORDER = 0xFF1B3A1B;   // verde oscuro
    private static final int FILL = 0xFF4CD137;     // verde brillante
    private static final int SHINE = 0xFF9BFF8A;    // reflejo
}
