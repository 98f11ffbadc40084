/*
 * A gauge that takes its stored and capacity figures from the host's energy buffer, so value and
 * max must not be configured. A length of -1 means fill: the gauge measures at the minimum length
 * of 8, stretches on both axes, and reports its orientation as the fill direction. Any other
 * length is fixed. When Common gives no tooltip, a built-in template with value and max
 * placeholders is used.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.Objects;
import java.util.Optional;

import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.ElementSnapshot;
import zone.moddev.mc.lib.gui.model.Orientation;
import zone.moddev.mc.lib.gui.model.ResourceBinding;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;

/**
 * Energy gauge. A length of -1 makes the gauge stretch to fill the available space.
 */
public class EnergyGaugeElement implements Element {
	private final Common common;
	private final Orientation orientation;
	private final int length;
	private final int color;

	private static final Text TOOLTIP =
			new Text("screen.mmdlib.energy", Optional.of("{value} / {max} FE"));

	public EnergyGaugeElement(Common common, Orientation orientation, int length, int color) {
		Objects.requireNonNull(common);
		Objects.requireNonNull(orientation);
		// -1 is the only negative allowed. Lengths 0 to 7, or -2, are rejected.
		if (length != -1 && length < 8)
			throw new IllegalArgumentException("Energy gauge length must be at least 8");
		this.common = common;
		this.orientation = orientation;
		this.length = length;
		this.color = color;
	}

	public boolean fills() { return length == -1; }

	@Override
	public void validate() {
		Element.super.validate();
		// Configured getters would compete with the buffer readings.
		if (common.value().isPresent() || common.max().isPresent())
			throw new IllegalArgumentException(
					"An energy gauge owns its values; expose screenEnergy storage");
	}

	@Override
	public Optional<ResourceBinding> resourceBinding() {
		return Optional.of(new ResourceBinding("energy", 0));
	}

	@Override
	public Optional<ElementSnapshot> snapshot(ScreenHost host) {
		EnergyBuffer storage = host.screenEnergy();
		// A missing buffer fails only when a snapshot is taken, not during validate().
		if (storage == null) throw new IllegalArgumentException("Energy gauge requires energy storage");
		// The stored energy is the value and the capacity is the max.
		return Optional.of(new ElementSnapshot(
			storage.stored(), storage.capacity()));
	}

	@Override
	public Optional<Text> tooltipText() {
		// A tooltip from Common replaces the default template.
		return common.tooltip().or(() -> Optional.of(TOOLTIP));
	}

	@Override
	public int[] measure(TextMeasure text) {
		// A fill gauge uses the minimum length of 8 here and grows through the stretch flags.
		return ElementLayouts.oriented(orientation, 18, fills() ? 8 : length);
	}

	@Override public boolean stretchX() { return fills(); }
	@Override public boolean stretchY() { return fills(); }
	/**
	 * Only fill gauges report a direction to fill in.
	 */
	@Override public Optional<Orientation> fillOrientation() {
		return fills() ? Optional.of(orientation()) : Optional.empty();
	}

	@Override
	public Common common() {
		return common;
	}

	public Orientation orientation() {
		return orientation;
	}

	public int length() {
		return length;
	}

	public int color() {
		return color;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		EnergyGaugeElement other = (EnergyGaugeElement) object;
		return Objects.equals(common, other.common) && Objects.equals(orientation, other.orientation) && Objects.equals(length, other.length) && Objects.equals(color, other.color);
	}

	@Override
	public int hashCode() {
		int hash = 0;
		hash = (31 * hash) + Objects.hashCode(common);
		hash = (31 * hash) + Objects.hashCode(orientation);
		// The fields are hashed in the same order that equals compares them.
		hash = (31 * hash) + Objects.hashCode(length);
		hash = (31 * hash) + Objects.hashCode(color);
		return hash;
	}

	@Override
	public String toString() {
		return "EnergyGaugeElement[common=" + common + ", orientation=" + orientation +
			", length=" + length + ", color=" + color + "]";
	}
}
