/*
 * An element for a widget type named by id, with a fixed pixel size and string properties. The
 * widget type's contract is looked up in a WidgetTypes registry. The constructor checks the size
 * and stores a sorted, unmodifiable copy of the properties, so equality, hashing and toString do
 * not depend on the caller's map order or on later changes to it. validate runs the element's own
 * checks, then the contract's. actions() reads the global registry rather than a registry passed
 * in.
 */
package zone.moddev.mc.lib.gui.model.elements;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.WidgetType;
import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.value.ValueType;

/**
 * Registered custom widget.
 */
public class CustomElement implements Element {
	private final Common common;
	private final ResourceLocation type;
	private final int width;
	private final int height;
	private final Map<String, String> properties;

	public CustomElement(Common common, ResourceLocation type, int width, int height,
						 Map<String, String> properties) {
		Objects.requireNonNull(common, "common");
		Objects.requireNonNull(type, "type");
		// Both dimensions must lie in 1..1024, so a width of 0 or a height of 1025 fails.
		if (width < 1 || width > 1024 || height < 1 || height > 1024)
			throw new IllegalArgumentException("Custom widget dimensions must be from 1 to 1024 px");
		// The parameter is reassigned to a TreeMap copy, which orders entries by key and detaches
		// them from the caller's map.
		properties = Collections.unmodifiableSortedMap(new TreeMap<>(properties));
		this.common = common;
		this.type = type;
		this.width = width;
		this.height = height;
		this.properties = properties;
	}

	@Override
	public String toString() {
		JsonObject json = new JsonObject();
		// Properties become a JSON object so their values appear quoted and escaped, in sorted key
		// order.
		properties.forEach(json::addProperty);
		return "CustomElement[common=" + common + ", type=" + type +
			", width=" + width + ", height=" + height + ", properties=" + json + "]";
	}

	@Override
	public int[] measure(TextMeasure text) {
		// The size is fixed and ignores text measurement.
		return new int[]{width, height};
	}

	@Override
	public Set<ValueType<?>> valueKinds(WidgetTypes widgets) {
		// The value kinds come from the registered widget type, not from this element.
		return widgets.require(type).valueKinds();
	}

	@Override
	public String validationName() {
		return type.toString();
	}

	@Override
	public void validate(WidgetTypes widgets) {
		// Element-level checks run before the widget contract is consulted.
		validate();
		WidgetType contract = widgets.require(type);
		// A value binding is meaningful only if the type declares at least one value kind.
		if (common.value().isPresent() && contract.valueKinds().isEmpty())
			throw new IllegalArgumentException("This widget does not accept a value binding");
		// The type's validator receives the whole element, including its properties.
		contract.validator().accept(this);
	}

	@Override
	public List<? extends ElementAction<?>> actions() {
		ArrayList<ElementAction<?>> actions = new ArrayList<>();
		// CLICK always comes first, followed by the type's own actions, all in an immutable list.
		actions.add(ElementActions.CLICK);
		actions.addAll(WidgetTypes.GLOBAL.require(type).actions());
		return List.copyOf(actions);
	}

	@Override
	public Common common() {
		return common;
	}

	public ResourceLocation type() {
		return type;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public Map<String, String> properties() {
		return properties;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		CustomElement other = (CustomElement) object;
		return Objects.equals(common, other.common) && Objects.equals(type, other.type)
			&& Objects.equals(width, other.width) && Objects.equals(height, other.height)
			&& Objects.equals(properties, other.properties);
	}

	@Override
	public int hashCode() {
		// The fields are combined in the same order that equals compares them.
		int hash = 0;
		hash = (31 * hash) + Objects.hashCode(common);
		hash = (31 * hash) + Objects.hashCode(type);
		hash = (31 * hash) + Objects.hashCode(width);
		hash = (31 * hash) + Objects.hashCode(height);
		hash = (31 * hash) + Objects.hashCode(properties);
		return hash;
	}
}
