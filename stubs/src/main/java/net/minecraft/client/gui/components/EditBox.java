// Stand-in for the game's text field.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {

    private String value = "";
    private int maxLength = 32;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Sets the text, cut to the maximum length. */
    public void setValue(String text) {
        // No filter is checked and no responder is called here, unlike the game's EditBox.
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected String describe() {
        String shown = value.isEmpty() && hint != null ? "(" + hint.getString() + ")" : "\"" + value + "\"";
        return "[" + getMessage().getString() + ": " + shown + "]";
    }
}
