// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only the members MMDLib calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A single-line text field with a real value, cursor and length limit; drawing does nothing. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    private void insertText(String text) {
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        if (next.length() > maxLength) {
            int room = maxLength - value.length();
            if (room <= 0) return;
            text = text.substring(0, room);
            next = value.substring(0, cursor) + text + value.substring(cursor);
        }
        value = next;
        cursor += text.length();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only cursor movement and single-character deletes are handled; the game's field also
        // handles shift-selection, word deletes with control, and the select-all, copy, cut and
        // paste shortcuts, which return false here.
        if (!active || !isFocused()) return false;
        switch (keyCode) {
            case 259 -> { // backspace
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case 261 -> { // delete
                if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1);
            }
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The game's field measures from its scroll position and only subtracts the 4-pixel inset
        // when it has a border; this stub always measures from the start of the value and always
        // subtracts 4.
        int offset = (int) Math.floor(mouseX) - getX() - 4;
        cursor = font.plainSubstrByWidth(value, Math.max(0, offset)).length();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
