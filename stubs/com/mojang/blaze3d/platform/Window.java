// Stand-in for Mojang's libraries's com.mojang.blaze3d.platform.Window: only the members MMDLib calls, written from its callers.
package com.mojang.blaze3d.platform;

/** The game window; without a display it only holds its GUI-scaled size, which a host may set. */
public final class Window {
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        setGuiScaledSize(guiScaledWidth, guiScaledHeight);
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
    }
}
