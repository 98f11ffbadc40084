package zone.moddev.mc.lib.util;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;

public class methods  {
    private methods() {}

    /**
     * Generates a random resource location.
     *
     * <b>Don't use where performance is needed.</b>
     * This is relatively inefficient and random resource locations should generally not be used.
     *
     *
     *
     * @return A random resource location.
     */
    public static ResourceLocation makeRandomName() {
        Random r = new Random();
        // resource location paths only allow lowercase letters, digits and _-./
        String valid = "abcdefghijklmnopqrstuvwxyz0123456789_-./";
        StringBuilder k = new StringBuilder();
        // Sixteen characters drawn from the 40 allowed path characters. Uniqueness is not checked.
        for (int i = 0; i < 16; i ++) {
            k.append(valid.charAt(r.nextInt(valid.length())));
        }
        // With no colon in the string, parse puts the path in the default minecraft namespace.
        return ResourceLocation.parse(k.toString());
    }
}
