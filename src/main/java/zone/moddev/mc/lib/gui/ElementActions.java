/*
 * Holds the built-in click action. A click packs button, modifier bits and an option index into at
 * most four bytes. On the server it goes first to the element's own interaction, then to the
 * element's configured click handlers, which are dispatched as material GUI click events.
 */
package zone.moddev.mc.lib.gui;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.runtime.ScreenClick;

/** Built-in element protocols. */
public final class ElementActions {
	private ElementActions() {}

	public record Click(int button, int modifiers, int option) {
		public static final StreamCodec<RegistryFriendlyByteBuf, Click> CODEC = StreamCodec.of(
				(b, v) -> {b.writeByte(v.button()); b.writeByte(v.modifiers()); b.writeVarInt(v.option());},
				b -> new Click(b.readUnsignedByte(), b.readUnsignedByte(), b.readVarInt()));
		/**
		 * Runs on construction and on decode, so out-of-range values from the wire throw and
		 * dispatch refuses them.
		 */
		public Click {
			if (button < 0 || button > 1 || modifiers < 0 || modifiers > 7
					|| option < 0 || option > 4095) throw new IllegalArgumentException("Click outside protocol limits");
		}
	}

	public static final ElementAction<Click> CLICK = new ElementAction<>(ResourceLocation.parse("mmdlib:click"),
			Click.CODEC, 8, (context, payload) -> {
				final Element element = context.element();
				if (!element.validClickOption(payload.option())) return false;
				// Modifier bits 1, 2 and 4 are unpacked into the three click flags in that order.
				final ScreenClick click = new ScreenClick(context.player(), context.menu(), element, payload.button(),
						(payload.modifiers() & 1) != 0, (payload.modifiers() & 2) != 0,
						(payload.modifiers() & 4) != 0, payload.option());
				// The element's own interaction takes precedence, and configured handlers run only
				// when it declines.
				if (element.interact(click)) return true;
				final Common.Clicks clicks = element.common().clicks();
				final Optional<ResourceLocation> normal = payload.button() == 0 ? clicks.click() : clicks.rightClick();
				final Optional<ResourceLocation> shift = payload.button() == 0 ? clicks.shiftClick() : clicks.shiftRightClick();
				// A shift click falls back to the plain handler, so shift-left with only a click
				// handler set dispatches that handler.
				final Optional<ResourceLocation> selected = click.shift() ? shift.or(() -> normal) : normal;
				selected.ifPresent(handler -> MaterialExtensions.GLOBAL.events().dispatch(
						handler, MaterialEventTypes.GUI_CLICK, click));
				// The action reports success only when a handler was found to dispatch.
				return selected.isPresent();
			});
}
