/*
 * Collects the settings of a fluid template in an immutable key-to-value map and turns them, bound
 * to one material, into an MMDFluid with an optional source block and bucket item. Every setter
 * goes through with, which copies the current map, changes one entry and returns a fresh builder.
 * Because of this, a builder such as the shared INSTANCE never changes and can be forked into many
 * variants. Getters fall back to defaults when a key was never set. build needs a name and a
 * material, derives the registry name from both unless one was set, then builds the block and
 * bucket through BlockBuilder and ItemBuilder before assembling the fluid.
 */
package zone.moddev.mc.lib.common.builders;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDFluid;
import zone.moddev.mc.lib.common.types.MMDItem;

public final class FluidBuilder extends Builder<MMDFluid, FluidBuilder> {
	/**
	 * Empty starting point returned by create; no setter alters it, because each call yields a new
	 * builder.
	 */
	public static final FluidBuilder INSTANCE = new FluidBuilder(Map.of());

	private final Map<Key, Object> values;
	/**
	 * Map.copyOf gives an immutable copy and rejects null values, so no stored entry is null and a
	 * missing key is the only way to reach a getter's fallback.
	 */
	private FluidBuilder(Map<Key, Object> values) { this.values = Map.copyOf(values); }

	private enum Key {
		NAME, REGISTRY_NAME, MATERIAL, PARENT, TYPE, FLOW, APPEARANCE, HAS_BLOCK, BLOCK,
		HAS_BUCKET, BUCKET, EVENTS, FACTORY, FACTORY_DATA
	}

	public static FluidBuilder create() { return INSTANCE; }

	@SuppressWarnings("unchecked")
	private <T> T value(Key key, T fallback) { return (T) this.values.getOrDefault(key, fallback); }

	/**
	 * Copies every current entry into a new EnumMap, replaces the one key and wraps the result in
	 * a new builder, leaving this builder untouched; a null value throws NullPointerException
	 * here.
	 */
	private FluidBuilder with(Key key, Object value) {
		EnumMap<Key, Object> next = new EnumMap<>(Key.class);
		next.putAll(this.values);
		next.put(key, Objects.requireNonNull(value));
		return new FluidBuilder(next);
	}

	@Override public FluidBuilder setName(ResourceLocation name) { return this.with(Key.NAME, name); }
	@Override public FluidBuilder setName(String name) { return this.setName(ResourceLocation.parse(name)); }
	public ResourceLocation getTemplateName() { return this.value(Key.NAME, null); }
	public ResourceLocation getMaterialName() { return this.value(Key.MATERIAL, null); }
	public FluidBuilder forMaterial(ResourceLocation name) { return this.with(Key.MATERIAL, name); }
	public FluidBuilder forMaterial(String name) { return this.forMaterial(ResourceLocation.parse(name)); }
	public FluidBuilder setRegistryName(ResourceLocation name) { return this.with(Key.REGISTRY_NAME, name); }

	/**
	 * An explicitly set registry name wins. Otherwise the name takes the material's namespace and
	 * the path material path, underscore, template path: material mmd:copper and template
	 * mmd:molten give mmd:copper_molten. With either name missing the result is null.
	 */
	@Override public ResourceLocation getRegistryName() {
		if (this.values.containsKey(Key.REGISTRY_NAME)) return this.value(Key.REGISTRY_NAME, null);
		var template = this.getTemplateName(); var material = this.getMaterialName();
		return template == null || material == null ? null : ResourceLocation.fromNamespaceAndPath(
				material.getNamespace(), material.getPath() + "_" + template.getPath());
	}

	@Override public FluidBuilder setParent(ResourceLocation parent) { return this.with(Key.PARENT, parent); }
	public FluidBuilder setFactory(ResourceLocation factory) { return this.with(Key.FACTORY, factory); }
	public FluidBuilder setFactoryData(FactoryData data) { return this.with(Key.FACTORY_DATA, data); }
	public FluidBuilder setTypeProperties(MMDFluid.TypeProperties properties) { return this.with(Key.TYPE, properties); }
	public FluidBuilder setFlowProperties(MMDFluid.FlowProperties properties) { return this.with(Key.FLOW, properties); }
	public FluidBuilder setAppearance(MMDFluid.Appearance appearance) { return this.with(Key.APPEARANCE, appearance); }

	/**
	 * Return the stored type, flow and appearance records, or their DEFAULT constants when none
	 * was set.
	 */
	public MMDFluid.TypeProperties getTypeProperties() { return this.value(Key.TYPE, MMDFluid.TypeProperties.DEFAULT); }
	public MMDFluid.FlowProperties getFlowProperties() { return this.value(Key.FLOW, MMDFluid.FlowProperties.DEFAULT); }
	public MMDFluid.Appearance getAppearance() { return this.value(Key.APPEARANCE, MMDFluid.Appearance.DEFAULT); }
	/**
	 * Each single-field setter reads the current record or its DEFAULT, rebuilds it with only that
	 * field replaced and stores it under the same key. For example, create().setDensity(3000)
	 * stores TypeProperties.DEFAULT with density 3000. A later setTypeProperties replaces the
	 * whole record and discards earlier single-field changes.
	 */
	public FluidBuilder setDensity(int density) { var old = this.getTypeProperties(); return this.setTypeProperties(new MMDFluid.TypeProperties(density, old.viscosity(), old.temperature(), old.lightLevel(), old.motionScale(), old.canSwim(), old.canDrown(), old.canExtinguish(), old.supportsBoating(), old.canHydrate())); }
	public FluidBuilder setViscosity(int viscosity) { var old = this.getTypeProperties(); return this.setTypeProperties(new MMDFluid.TypeProperties(old.density(), viscosity, old.temperature(), old.lightLevel(), old.motionScale(), old.canSwim(), old.canDrown(), old.canExtinguish(), old.supportsBoating(), old.canHydrate())); }
	public FluidBuilder setTemperature(int temperature) { var old = this.getTypeProperties(); return this.setTypeProperties(new MMDFluid.TypeProperties(old.density(), old.viscosity(), temperature, old.lightLevel(), old.motionScale(), old.canSwim(), old.canDrown(), old.canExtinguish(), old.supportsBoating(), old.canHydrate())); }
	public FluidBuilder setLightLevel(int level) { var old = this.getTypeProperties(); return this.setTypeProperties(new MMDFluid.TypeProperties(old.density(), old.viscosity(), old.temperature(), level, old.motionScale(), old.canSwim(), old.canDrown(), old.canExtinguish(), old.supportsBoating(), old.canHydrate())); }
	public FluidBuilder setMotionScale(double scale) { var old = this.getTypeProperties(); return this.setTypeProperties(new MMDFluid.TypeProperties(old.density(), old.viscosity(), old.temperature(), old.lightLevel(), scale, old.canSwim(), old.canDrown(), old.canExtinguish(), old.supportsBoating(), old.canHydrate())); }
	public FluidBuilder setCanSwim(boolean canSwim) { var old = this.getTypeProperties(); return this.setTypeProperties(new MMDFluid.TypeProperties(old.density(), old.viscosity(), old.temperature(), old.lightLevel(), old.motionScale(), canSwim, old.canDrown(), old.canExtinguish(), old.supportsBoating(), old.canHydrate())); }
	public FluidBuilder setCanDrown(boolean canDrown) { var old = this.getTypeProperties(); return this.setTypeProperties(new MMDFluid.TypeProperties(old.density(), old.viscosity(), old.temperature(), old.lightLevel(), old.motionScale(), old.canSwim(), canDrown, old.canExtinguish(), old.supportsBoating(), old.canHydrate())); }
	public FluidBuilder setCanExtinguish(boolean canExtinguish) { var old = this.getTypeProperties(); return this.setTypeProperties(new MMDFluid.TypeProperties(old.density(), old.viscosity(), old.temperature(), old.lightLevel(), old.motionScale(), old.canSwim(), old.canDrown(), canExtinguish, old.supportsBoating(), old.canHydrate())); }
	public FluidBuilder setSupportsBoating(boolean supportsBoating) { var old = this.getTypeProperties(); return this.setTypeProperties(new MMDFluid.TypeProperties(old.density(), old.viscosity(), old.temperature(), old.lightLevel(), old.motionScale(), old.canSwim(), old.canDrown(), old.canExtinguish(), supportsBoating, old.canHydrate())); }
	public FluidBuilder setCanHydrate(boolean canHydrate) { var old = this.getTypeProperties(); return this.setTypeProperties(new MMDFluid.TypeProperties(old.density(), old.viscosity(), old.temperature(), old.lightLevel(), old.motionScale(), old.canSwim(), old.canDrown(), old.canExtinguish(), old.supportsBoating(), canHydrate)); }
	/**
	 * Flow setters follow the same read, rebuild and store pattern on the FlowProperties record.
	 */
	public FluidBuilder setSlopeFindDistance(int distance) { var old = this.getFlowProperties(); return this.setFlowProperties(new MMDFluid.FlowProperties(distance, old.levelDecreasePerBlock(), old.tickRate(), old.explosionResistance(), old.canConvertToSource())); }
	public FluidBuilder setLevelDecreasePerBlock(int decrease) { var old = this.getFlowProperties(); return this.setFlowProperties(new MMDFluid.FlowProperties(old.slopeFindDistance(), decrease, old.tickRate(), old.explosionResistance(), old.canConvertToSource())); }
	public FluidBuilder setTickRate(int tickRate) { var old = this.getFlowProperties(); return this.setFlowProperties(new MMDFluid.FlowProperties(old.slopeFindDistance(), old.levelDecreasePerBlock(), tickRate, old.explosionResistance(), old.canConvertToSource())); }
	public FluidBuilder setExplosionResistance(float resistance) { var old = this.getFlowProperties(); return this.setFlowProperties(new MMDFluid.FlowProperties(old.slopeFindDistance(), old.levelDecreasePerBlock(), old.tickRate(), resistance, old.canConvertToSource())); }
	public FluidBuilder setCanConvertToSource(boolean convertToSource) { var old = this.getFlowProperties(); return this.setFlowProperties(new MMDFluid.FlowProperties(old.slopeFindDistance(), old.levelDecreasePerBlock(), old.tickRate(), old.explosionResistance(), convertToSource)); }
	/**
	 * Appearance setters follow the same pattern; setTextures replaces the still and flowing
	 * textures together and keeps overlay and tint.
	 */
	public FluidBuilder setTextures(ResourceLocation still, ResourceLocation flowing) { var old = this.getAppearance(); return this.setAppearance(new MMDFluid.Appearance(still, flowing, old.overlay(), old.tint())); }
	public FluidBuilder setOverlay(Optional<ResourceLocation> overlay) { var old = this.getAppearance(); return this.setAppearance(new MMDFluid.Appearance(old.still(), old.flowing(), overlay, old.tint())); }
	public FluidBuilder setTintColor(int argb) { var old = this.getAppearance(); return this.setAppearance(new MMDFluid.Appearance(old.still(), old.flowing(), old.overlay(), argb)); }

	/**
	 * With no flag stored, build creates both a block and a bucket. setHasBlock(false) or
	 * setHasBucket(false) suppresses them even when a template is stored.
	 */
	public FluidBuilder setHasBlock(boolean hasBlock) { return this.with(Key.HAS_BLOCK, hasBlock); }
	/**
	 * Storing a template also turns its flag on, so setHasBlock(false) takes effect only if it
	 * comes after setBlockTemplate.
	 */
	public FluidBuilder setBlockTemplate(BlockBuilder builder) { return this.with(Key.BLOCK, builder).setHasBlock(true); }
	public FluidBuilder setHasBucket(boolean hasBucket) { return this.with(Key.HAS_BUCKET, hasBucket); }
	public FluidBuilder setBucketTemplate(ItemBuilder builder) { return this.with(Key.BUCKET, builder).setHasBucket(true); }

	@Override
	public FluidBuilder setEventMap(Map<String, ResourceLocation> eventMap) {
		// Every event name must be non-blank and every action non-null. The map is then copied so
		// that later changes to the caller's map do not reach the builder.
		eventMap.forEach((event, action) -> { if (event.isBlank()) throw new IllegalArgumentException("Blank event name"); Objects.requireNonNull(action); });
		return this.with(Key.EVENTS, Map.copyOf(eventMap));
	}

	/**
	 * Binds a material and builds in one step; the returned builder is discarded, so this
	 * builder's own material is unchanged.
	 */
	public MMDFluid buildFor(ResourceLocation materialName) { return this.forMaterial(materialName).build(); }

	@Override
	public MMDFluid build() {
		// Both checks come first because the registry name and the bucket name below are derived
		// from the template and material names.
		if (this.getTemplateName() == null) throw new IllegalStateException("Fluid template needs a name");
		if (this.getMaterialName() == null) throw new IllegalStateException("Fluid template must be bound to a material");
		// Uses the stored block template or a default with hardness 100 and collision and
		// occlusion turned off. Either way, its name, material and registry name are overwritten
		// with the fluid's and it gets no block item. The default builder expression is evaluated
		// even when a template is stored.
		MMDBlock block = this.value(Key.HAS_BLOCK, true) ? this.value(Key.BLOCK,
				BlockBuilder.create().setHardness(100).setCollision(false).setOcclusion(false))
				.setName(this.getTemplateName()).forMaterial(this.getMaterialName())
				.setRegistryName(this.getRegistryName()).setHasItem(false).build() : null;
		// The bucket's template name keeps the template namespace and appends _bucket to the path,
		// e.g. mmd:molten gives mmd:molten_bucket.
		var bucketName = ResourceLocation.fromNamespaceAndPath(this.getTemplateName().getNamespace(),
				this.getTemplateName().getPath() + "_bucket");
		// The bucket's registry name is the fluid's registry name plus _bucket,
		// mmd:copper_molten_bucket in the example above. Its stack size is forced to 1 whatever
		// the bucket template set.
		MMDItem bucket = this.value(Key.HAS_BUCKET, true) ? this.value(Key.BUCKET, ItemBuilder.create())
				.setName(bucketName).forMaterial(this.getMaterialName())
				.setRegistryName(ResourceLocation.fromNamespaceAndPath(
						this.getRegistryName().getNamespace(),
						this.getRegistryName().getPath() + "_bucket"))
				.setMaxStackSize(1).build() : null;
		// An unset parent stays null. Events default to an empty map, the factory to
		// mmdlib:flowing_fluid and factory data to FactoryData.EMPTY.
		return new MMDFluid(getRegistryName(), getTemplateName(), getMaterialName(), this.value(Key.PARENT, null),
				getTypeProperties(), getFlowProperties(), getAppearance(), block, bucket,
				this.value(Key.EVENTS, Map.of()), this.value(Key.FACTORY, ResourceLocation.parse("mmdlib:flowing_fluid")),
				this.value(Key.FACTORY_DATA, FactoryData.EMPTY));
	}
}
