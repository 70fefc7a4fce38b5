// Stand-in for a screen widget: bounds, label, active/visible and tooltip. Rendering it draws its
// own content, then its line of text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {

    public boolean active = true;
    public boolean visible = true;
    private final int x;
    private final int y;
    private final int width;
    private Component message;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.message = message;
    }

    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        renderWidget(graphics, mouseX, mouseY, partialTick);
        graphics.widget(describe() + (active ? "" : " (inactive)")
                + (tooltip == null ? "" : " {tooltip: " + tooltip.message().getString() + "}"));
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** The widget's line, without its state. */
    protected String describe() {
        return "[" + message.getString() + "]";
    }

    /** What a click on the widget does. */
    public void onClick() {
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }
}
