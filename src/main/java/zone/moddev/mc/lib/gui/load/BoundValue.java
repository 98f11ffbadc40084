package zone.moddev.mc.lib.gui.load;

import java.lang.invoke.MethodHandle;
import java.math.BigInteger;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;

import zone.moddev.mc.lib.gui.model.ValueRef;
import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypes;

/**
 * The handle always has the shape (Object)Object. ScreenBinder adapts each kind of reference to
 * that shape: instance getters, indexed getters, static methods and provider readers.
 */
public record BoundValue(ValueRef ref, ValueType<?> kind, MethodHandle handle) {
    public BoundValue {
        Objects.requireNonNull(ref);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(handle);
    }

    /** Reads the live value from a block entity. */
    public Object read(Object blockEntity) throws Throwable {
        return handle.invoke(blockEntity);
    }

    /** Reads the live value and converts it to a snapshot; null stays null. */
    public Object snapshot(Object blockEntity, RegistryAccess registries) throws Throwable {
        // A null live value skips kind.snapshot entirely, so snapshot conversions never see null.
        Object value = read(blockEntity);
        return value == null ? null : kind.snapshot(value, registries);
    }

    public static BigInteger whole(Object value) {
        return ValueTypes.whole(value);
    }
}
