/*
 * Shows an entity snapshot held in a processor variable. The snapshot is synchronized through the
 * shared ENTITY field, which samples each element by calling read() with the machine as a
 * ScreenHost. It is carried as a compound tag and defaults to EntitySnapshot.EMPTY. The
 * constructor rejects value and max getters and sizes outside 1..1024. The variable's type is
 * checked through checked() against the declared default, the live host and every sampled read.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.entity.EntitySnapshot;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.ProcessorVariable;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.sync.ElementSync;
import zone.moddev.mc.lib.gui.sync.SynchronizedElement;
import zone.moddev.mc.lib.machine.feature.Processor;

/** Entity portrait whose snapshot is read from a processor variable and synchronized to the client. */
public class EntityPortraitElement implements SynchronizedElement {
	/**
	 * The sampler casts the element and the machine without checking. It relies on
	 * validateHostType() having required a ScreenHost owner, and on only portrait elements using
	 * this field.
	 */
	public static final ElementSync<EntitySnapshot>
		ENTITY = ElementSync.field(
			ResourceLocation.parse("mmdlib:entity_portrait"),
			ByteBufCodecs.COMPOUND_TAG.<net.minecraft.network.RegistryFriendlyByteBuf>cast().map(
				EntitySnapshot::new,
				EntitySnapshot::data),
			65536, element -> EntitySnapshot.EMPTY)
		.sample(source -> ((EntityPortraitElement) source.element())
			.read((ScreenHost) source.machine()))
		.immutable().build();

	private final Common common;
	private final ProcessorVariable variable;
	private final int width;
	private final int height;
	private final Optional<Text> emptyText;

	public EntityPortraitElement(Common common, String variable, int width, int height,
		Optional<Text> emptyText) {
		this.common = Objects.requireNonNull(common);
		this.variable = ProcessorVariable.parse(variable);
		// Each dimension must be 1 to 1024, so 0 or 1025 fails.
		if (width < 1 || width > 1024 || height < 1 || height > 1024)
			throw new IllegalArgumentException("Portrait dimensions must be 1..1024 pixels");
		this.width = width;
		this.height = height;
		this.emptyText = Objects.requireNonNull(emptyText);
		// Unlike the other elements, this check happens at construction rather than in validate().
		if (common.value().isPresent() || common.max().isPresent())
			throw new IllegalArgumentException("Entity portrait uses variable, not value/max getters");
	}

	@Override public Common common() { return common; }
	public ProcessorVariable variable() { return variable; }
	public Optional<Text> emptyText() { return emptyText; }
	@Override public int[] measure(TextMeasure measure) { return new int[]{width, height}; }
	/**
	 * The snapshot is the only synchronized value.
	 */
	@Override public List<ElementSync<?>> synchronizedValues() {
		return List.of(ENTITY);
	}

	private EntitySnapshot checked(Object value) {
		// Any other type, including null, throws an error naming the variable.
		if (value instanceof EntitySnapshot data) return data;
		throw new IllegalArgumentException("Entity portrait variable must be EntitySnapshot: " + variable);
	}

	public EntitySnapshot read(
		ScreenHost host) {
		return checked(variable.read(host));
	}

	@Override public void validateDefinition(
		Map<String, Processor<?>> processors) {
		// Checks that the declared default already holds a snapshot.
		checked(variable.defaultValue(processors));
	}

	@Override public void validateHostType(Class<?> owner) {
		if (!ScreenHost.class.isAssignableFrom(owner))
			throw new IllegalArgumentException("Entity portrait requires a ScreenHost");
	}

	@Override public void validateHost(ScreenHost host) {
		// A live read confirms the host exposes the variable with the right type.
		read(host);
	}

	@Override public boolean equals(Object other) {
		// Equality requires the exact same class and compares all five fields.
		if (other == null || other.getClass() != getClass()) return false;
		EntityPortraitElement portrait = (EntityPortraitElement) other;
		return common.equals(portrait.common) && variable.equals(portrait.variable)
			&& width == portrait.width && height == portrait.height
			&& emptyText.equals(portrait.emptyText);
	}
	@Override public int hashCode() {
		return Objects.hash(common, variable, width, height, emptyText);
	}
	@Override public String toString() {
		return "EntityPortraitElement[common=" + common + ",variable=" + variable
			+ ",width=" + width + ",height=" + height + ",emptyText=" + emptyText + "]";
	}
}
