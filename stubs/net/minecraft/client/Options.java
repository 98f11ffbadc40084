// Stand-in for Minecraft's net.minecraft.client.Options: only the members MMDLib calls, written from its callers.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    /**
     * Reads no saved settings, unlike Minecraft's Options constructor, which loads options.txt.
     */
    public Options() {
        for (int i = 0; i < 9; i++)
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }
}
