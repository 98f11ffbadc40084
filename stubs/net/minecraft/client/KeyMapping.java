// Stand-in for Minecraft's net.minecraft.client.KeyMapping: only the members MMDLib calls, written from its callers.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final String category;
    private final int key;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
    }

    /** Whether the pressed key (GLFW key code) is the bound key. */
    public boolean matches(int keysym, int scancode) {
        return keysym == key;
    }
}
