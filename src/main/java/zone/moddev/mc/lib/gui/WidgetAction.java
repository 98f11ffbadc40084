/*
 * Specialises the element action for custom widgets. The handler receives a widget context with
 * the element already typed as a custom element, and dispatch turns a widget context back into an
 * element context so the base decoding and enabled checks still apply.
 */
package zone.moddev.mc.lib.gui;

import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import zone.moddev.mc.lib.gui.model.elements.CustomElement;
import zone.moddev.mc.lib.gui.runtime.MachineMenu;

/** An {@link ElementAction} whose target is a custom widget. */
public final class WidgetAction<T> extends ElementAction<T> {
	private final BiPredicate<Context, T> widgetHandler;

	public WidgetAction(final ResourceLocation id, final StreamCodec<RegistryFriendlyByteBuf, T> codec,
			final int maxBytes, final BiPredicate<Context, T> handler) {
		// The base handler is wrapped so it rebuilds a widget context by casting the element
		// before calling the widget handler.
		super(id, codec, maxBytes, (context, value) -> handler.test(new Context(context.player(), context.menu(),
				(CustomElement) context.element()), value));
		widgetHandler = Objects.requireNonNull(handler);
	}

	/**
	 * Returns the unwrapped widget handler, not the wrapper given to the base class.
	 */
	public BiPredicate<Context, T> handler() { return widgetHandler; }

	public boolean dispatch(final Context context, final byte[] payload) {
		return super.dispatch(new ElementAction.Context(context.player(), context.menu(), context.widget()), payload);
	}
	public record Context(ServerPlayer player, MachineMenu menu, CustomElement widget) {}
}
