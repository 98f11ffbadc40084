/*
 * Bundles a handler definition, its method handle and the callback built for it, and rejects any
 * null part.
 */
package zone.moddev.mc.lib.api;

import java.lang.invoke.MethodHandle;
import java.util.Objects;

import zone.moddev.mc.lib.common.codecs.EventExtension;
import zone.moddev.mc.lib.common.types.MMDLibEventCallback;

public record ResolvedEventHandler<C>(EventExtension.Handler definition, MethodHandle methodHandle,
                                      MMDLibEventCallback<C> callback) {
    public ResolvedEventHandler {
        Objects.requireNonNull(definition);
        Objects.requireNonNull(methodHandle);
        Objects.requireNonNull(callback);
    }

    /**
     * The event type comes from the callback, not from the definition.
     */
    public MaterialEvent<C> event() {
        return callback.event();
    }

    /**
     * Dispatches through the callback only; the stored method handle is not called here.
     */
    public void invoke(C context) {
        callback.invoke(context);
    }
}
