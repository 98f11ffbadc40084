/*
 * Shows and edits side configuration for a list of groups, with six relative faces per group.
 * MODES syncs a flat list of mode ordinals laid out group by group, DISABLED_FACES syncs one
 * six-bit mask per group, and CYCLE_FACE reads a click option as group × 6 + face and cycles that
 * face on the host's SideConfig. Both lists and the click option depend on the order of groups.
 * face gives the pixel bounds of each face button.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.capabilities.FaceMask;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.api.capabilities.SideConfig;
import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.sync.ElementSync;
import zone.moddev.mc.lib.gui.sync.SynchronizedElement;

/**
 * Synchronized side-configuration view and relative-face editor that cycles the mode of each group's faces.
 */
public class SideConfigElement implements SynchronizedElement {
	private final Common common;
	private final List<String> groups;
	/**
	 * Each mode is written as one byte and read back unsigned; the read cap of 4092 equals 682 ×
	 * 6, the group limit times six faces. The sampler walks groups and then RelativeFace order, so
	 * group 1, face 2 sits at index 8. A group missing from the host, or a machine that is not a
	 * ScreenHost, yields 0 for each of its faces. Validation requires exactly groups × 6 entries,
	 * each 0 to 3.
	 */
	public static final ElementSync<List<Integer>> MODES = ElementSync.field(
			ResourceLocation.parse("mmdlib:side_modes"),
			StreamCodec.<RegistryFriendlyByteBuf, List<Integer>>of((buffer, modes) -> {
				buffer.writeVarInt(modes.size());
				for (Integer mode : modes) buffer.writeByte(mode);
			}, buffer -> {
				int count = buffer.readVarInt();
				if (count < 0 || count > 4092) throw new IllegalArgumentException("Too many side modes");
				var modes = new ArrayList<Integer>(count);
				for (int i = 0; i < count; i++) modes.add((int) buffer.readUnsignedByte());
				return List.copyOf(modes);
			}),
			4096,
			element -> Collections.nCopies(((SideConfigElement) element).groups.size() * 6, 0))
			.validate((element, modes) -> modes.size() == ((SideConfigElement) element).groups.size() * 6 &&
					modes.stream().allMatch(mode -> mode >= 0 && mode <= 3))
			.sample((source, previous) -> {
				SideConfigElement config = (SideConfigElement) source.element();
				var modes = new ArrayList<Integer>();
				var sides = source.machine() instanceof ScreenHost host ? host.screenSides() : Map.<String, SideConfig>of();
				for (String group : config.groups)
					for (RelativeFace face : RelativeFace.values())
						modes.add(sides.get(group) == null ? 0 : sides.get(group).get(face).ordinal());
				return List.copyOf(modes);
			})
			.build();

	/**
	 * One mask per group with six bits, one per face; 63 = (1 << 6) - 1 has every bit set. It is
	 * both the default and the sampled value for a group the host lacks. The read cap of 682
	 * matches the group limit in validate.
	 */
	public static final ElementSync<List<Integer>> DISABLED_FACES = ElementSync.field(
			ResourceLocation.parse("mmdlib:side_unavailable"),
			StreamCodec.<RegistryFriendlyByteBuf, List<Integer>>of((buffer, masks) -> {
				buffer.writeVarInt(masks.size());
				for (Integer mask : masks) buffer.writeByte(mask);
			}, buffer -> {
				int count = buffer.readVarInt();
				if (count < 0 || count > 682) throw new IllegalArgumentException("Face policy count");
				var masks = new ArrayList<Integer>();
				for (int i = 0; i < count; i++) masks.add(FaceMask.checked(buffer.readUnsignedByte()));
				return List.copyOf(masks);
			}),
			1024,
			element -> Collections.nCopies(((SideConfigElement) element).groups.size(), (1 << 6) - 1))
			.validate((element, masks) -> masks.size() == ((SideConfigElement) element).groups.size() &&
					masks.stream().allMatch(mask -> mask >= 0 && mask <= (1 << 6) - 1))
			.sample((source, previous) -> {
				SideConfigElement config = (SideConfigElement) source.element();
				var sides = source.machine() instanceof ScreenHost host ? host.screenSides() : Map.<String, SideConfig>of();
				return config.groups.stream()
						.map(g -> sides.containsKey(g) ? sides.get(g).disabledFaceMask() : (1 << 6) - 1)
						.toList();
			})
			.build();

	public static final ElementAction<ElementActions.Click> CYCLE_FACE = new ElementAction<>(
			ResourceLocation.parse("mmdlib:side_face"),
			ElementActions.Click.CODEC,
			8,
			(context, click) -> {
				SideConfigElement element = (SideConfigElement) context.element();
				// Decodes the option, for example 14 gives group 2 and face slot 2; nothing is
				// indexed until the next check has ruled out a negative option and an out-of-range
				// group.
				int groupIndex = click.option() / 6;
				int faceSlot = click.option() % 6;
				if (click.option() < 0 || groupIndex >= element.groups.size() ||
						!(context.menu().blockEntity instanceof ScreenHost)) return false;
				var host = (ScreenHost) context.menu().blockEntity;
				SideConfig config = host.screenSides().get(element.groups.get(groupIndex));
				// A group with no SideConfig, or a face that the config reports as unavailable,
				// rejects the click without a change.
				if (config == null || !config.faceAvailable(RelativeFace.values()[faceSlot])) return false;
				// This changes the host's config directly; MODES picks it up the next time it
				// samples host.screenSides().
				config.cycle(RelativeFace.values()[faceSlot]);
				return true;
			});

	@Override
	public List<ElementSync<?>> synchronizedValues() {
		return List.of(MODES, DISABLED_FACES);
	}

	public SideConfigElement(Common common, List<String> groups) {
		// Stores an unmodifiable copy; List.copyOf throws on null elements.
		groups = List.copyOf(groups);
		this.common = common;
		this.groups = groups;
	}

	@Override
	public int[] measure(TextMeasure text) {
		// The 64 by 88 size fits the face grid: the third column ends at 2 × 22 + 20 = 64, and the
		// third row ends at 20 + 44 + 20 = 84.
		return new int[]{64, 88};
	}

	/**
	 * Bounds of a face button, laid out as a cross on a 22-pixel grid below a 20-pixel header.
	 */
	public Rect face(Rect bounds, int slot) {
		// Each entry is a column and row for a slot. For example, slot 3 at column 2, row 1 is
		// placed at x + 44, y + 42.
		int[][] cells = {{1, 1}, {2, 2}, {0, 1}, {2, 1}, {1, 0}, {1, 2}};
		return new Rect(bounds.x() + cells[slot][0] * 22, bounds.y() + 20 + cells[slot][1] * 22, 20, 20);
	}

	@Override
	public void validate() {
		SynchronizedElement.super.validate();
		// The 682-group cap keeps both synced lists inside their codec read limits.
		if (groups.isEmpty()) throw new IllegalArgumentException("side-config needs groups");
		if (groups.size() > 682)
			throw new IllegalArgumentException("Too many side-config groups");
	}

	@Override
	public void validateScreen(Screen screen) {
		// Each group name must match an element on the screen.
		for (String group : groups)
			if (screen.find(group).isEmpty())
				throw new IllegalArgumentException("side-config group names no element: " + group);
	}

	@Override
	public List<? extends ElementAction<?>> actions() {
		// The generic CLICK action is offered next to CYCLE_FACE.
		return List.of(ElementActions.CLICK, CYCLE_FACE);
	}

	@Override
	public Optional<ElementAction<ElementActions.Click>> legacyAction(int id) {
		// Legacy action id 3 maps to CYCLE_FACE; any other id goes to the default lookup.
		return id == 3 ? Optional.of(CYCLE_FACE) : SynchronizedElement.super.legacyAction(id);
	}

	@Override
	public Common common() {
		return common;
	}

	public List<String> groups() {
		return groups;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
        var that = (SideConfigElement) obj;
        return Objects.equals(this.common, that.common) &&
                Objects.equals(this.groups, that.groups);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal elements hash alike.
		int hash = 0;
		hash = 31 * hash + Objects.hashCode(common);
		hash = 31 * hash + Objects.hashCode(groups);
		return hash;
	}

	@Override
	public String toString() {
		return "SideConfigElement[" +
				"common=" + common + ", " +
				"groups=" + groups + ']';
	}

}
