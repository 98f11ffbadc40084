package zone.moddev.mc.lib.gui.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.automation.FilterControl;
import zone.moddev.mc.lib.api.automation.FilterWidgetType;
import zone.moddev.mc.lib.gui.layout.Rect;

/**
 * Client renderer registry for data declared with {@link FilterWidgetType}.
 */
public final class FilterWidgets {
    /** Runtime context passed to a custom filter renderer. */
    public record Access<T>(
            Supplier<Rect> bounds,
            Supplier<CompoundTag> configuration,
            BooleanSupplier pending,
            Consumer<T> submit) {}

    /** A custom filter renderer; interaction hooks default to doing nothing. */
    public interface Instance {
        void render(GuiGraphics graphics, Rect bounds, CompoundTag configuration, int mouseX, int mouseY);

        /**
         * The default is null, so callers must accept a null tooltip.
         */
        default Component tooltip() {
            return null;
        }

        default boolean click(double mouseX, double mouseY, int button) {
            return false;
        }

        default boolean key(int key, int scan, int modifiers) {
            return false;
        }

        default boolean character(char value, int modifiers) {
            return false;
        }

        default boolean drag(double mouseX, double mouseY, int button, double dragX, double dragY) {
            return false;
        }

        default boolean release(double mouseX, double mouseY, int button) {
            return false;
        }

        default boolean scroll(double mouseX, double mouseY, double delta) {
            return false;
        }

        /** Receives focus changes for the control. */
        default void focus(boolean focused) {}

        /** Cancels any interaction in progress. */
        default void cancel() {}

        /** Called when the control is removed. */
        default void removed() {}
    }

    /**
     * The type parameter is erased here: submit takes values that have already been encoded to
     * strings.
     */
    private interface Factory {
        Instance create(Supplier<Rect> bounds, Supplier<CompoundTag> configuration,
                BooleanSupplier pending, Consumer<String> submit);
    }

    /**
     * Keyed by type id, so two types with equal ids count as the same renderer.
     */
    private static final Map<ResourceLocation, Factory> FACTORIES = new HashMap<>();

    /**
     * Registers one renderer or editor for {@code type}.
     *
     * <p>Typed values submitted by the renderer are encoded with the type
     * before being passed on. Registering a second renderer for the same type
     * throws {@link IllegalArgumentException}.
     */
    public static <T> void register(FilterWidgetType<T> type,
            Function<Access<T>, Instance> factory) {
        // putIfAbsent keeps the first factory, so a failed second registration leaves the existing
        // one in place. Each created instance gets its own Access, whose submit encodes with this
        // type.
        if (FACTORIES.putIfAbsent(type.id(), (bounds, configuration, pending, submit) -> factory.apply(
                new Access<>(
                        bounds,
                        configuration,
                        pending,
                        value -> submit.accept(type.encode(value))))) != null) {
            throw new IllegalArgumentException("Duplicate filter renderer: " + type.id());
        }
    }

    static Instance create(FilterControl.Custom control, Supplier<Rect> bounds,
            Supplier<CompoundTag> configuration, BooleanSupplier pending, Consumer<String> submit) {
        // Gives null when no renderer is registered for the control's type; callers must handle
        // that.
        Factory factory = FACTORIES.get(control.type().id());
        return factory == null
                ? null
                : factory.create(bounds, configuration, pending, submit);
    }

    /**
     * Static registry only; never instantiated.
     */
    private FilterWidgets() {}
}
