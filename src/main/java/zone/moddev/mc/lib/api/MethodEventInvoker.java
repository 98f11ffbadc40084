/*
 * Strategy for invoking an event-handler method handle with a context.
 */
package zone.moddev.mc.lib.api;

import java.lang.invoke.MethodHandle;

@FunctionalInterface
public interface MethodEventInvoker<C> {
    void invoke(MethodHandle method, C context) throws Throwable;
}
