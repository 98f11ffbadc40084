/*
 * Binds a consumer to one material event and calls it with that event's context.
 */
package zone.moddev.mc.lib.common.types;

import java.util.Objects;
import java.util.function.Consumer;

import zone.moddev.mc.lib.api.MaterialEvent;

public final class MMDLibEventCallback<C> {
    private final MaterialEvent<C> event;
    private final Consumer<? super C> callback;

    public MMDLibEventCallback(MaterialEvent<C> event, Consumer<? super C> callback) {
        this.event = Objects.requireNonNull(event);
        this.callback = Objects.requireNonNull(callback);
    }

    public MaterialEvent<C> event() {
        return event;
    }

    public void invoke(C context) {
        callback.accept(event.contextType().cast(Objects.requireNonNull(context)));
    }

    /**
     * Rejects any event not equal to the bound one, then casts the untyped context and passes it
     * to invoke, which also rejects null.
     */
    public void invokeChecked(MaterialEvent<?> expected, Object context) {
        if (!event.equals(expected)) {
            throw new IllegalArgumentException("Callback belongs to event " + event.name());
        }
        invoke(event.contextType().cast(context));
    }
}
