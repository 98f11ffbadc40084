/*
 * Three rules, serialized by their lowercase names, that answer allows(running): always, only
 * while not running, or never.
 */
package zone.moddev.mc.lib.machine.internals;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum SwapRule implements StringRepresentable {
    ALWAYS("always"),
    WHEN_IDLE("when_idle"),
    NEVER("never");

    /**
     * Decoding and encoding both use getSerializedName, so the constructor strings are the data
     * format.
     */
    public static final Codec<SwapRule> CODEC = StringRepresentable.fromEnum(SwapRule::values);

    private final String name;

    SwapRule(final String name) {
        this.name = name;
    }

    public boolean allows(final boolean running) {
        return switch (this) {
            case ALWAYS -> true;
            case WHEN_IDLE -> !running;
            case NEVER -> false;
        };
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
