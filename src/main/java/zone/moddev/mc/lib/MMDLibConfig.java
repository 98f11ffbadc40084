/*
 * Defines the server config spec registered by the mod constructor, with a crackhammer section and
 * an inventory section.
 */
package zone.moddev.mc.lib;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class MMDLibConfig {
    public static final ModConfigSpec SERVER_SPEC;
    /**
     * Accepts 1 to 99, default 8; a value outside that range is rejected by the spec.
     */
    public static final ModConfigSpec.IntValue CRACKHAMMER_CRUSH_COUNT;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CONTAINER_SLOTS;

    static {
        var builder = new ModConfigSpec.Builder();
        builder.push("crackhammer");
        CRACKHAMMER_CRUSH_COUNT = builder
                .comment("Items crushed from a dropped stack per right-click, at 1 durability each. Sneaking crushes the whole stack.")
                .defineInRange("crush_count", 8, 1, 99);
        builder.pop();
        builder.push("inventory");
        // Defaults to `back` and `backpack`, and a new list entry defaults to `back`. Each entry
        // must be a non-blank string of at most 64 characters.
        CONTAINER_SLOTS = builder
                .comment("Curios slot types eligible for the machine's container drawer.")
                .defineListAllowEmpty("container_slots", List.of("back", "backpack"), () -> "back",
                        value -> value instanceof String name && !name.isBlank() && name.length() <= 64);
        builder.pop();
        // Built after both sections are popped, so the spec holds both groups.
        SERVER_SPEC = builder.build();
    }

    private MMDLibConfig() {
    }
}
