/*
 * Turns a material's content plan into deferred NeoForge registrations under one namespace:
 * blocks, items, fluids, fluid types, projectile entity types, armor materials, creative tabs and
 * sounds. The constructor creates one DeferredRegister per registry, attaches each to the mod bus
 * and adds the instance to a static list. The queue methods only hand suppliers to those
 * registers, so objects are built later, when each registry fires. Every queued entry is also
 * recorded in sorted maps keyed by ResourceLocation, which the accessors expose as read-only
 * views. On common setup, the queued block entity handles and tab definitions are verified.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import zone.moddev.mc.lib.api.BlockContext;
import zone.moddev.mc.lib.api.BlockEntityBinding;
import zone.moddev.mc.lib.api.BlockEntityHandle;
import zone.moddev.mc.lib.api.ItemContext;
import zone.moddev.mc.lib.api.MaterialEvents;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.factories.BlockEntityFactories;
import zone.moddev.mc.lib.common.factories.MaterialFactory;
import zone.moddev.mc.lib.common.types.CreativeTabDefinition;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDFluid;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialPart;
import zone.moddev.mc.lib.common.types.SoundDefinition;
import zone.moddev.mc.lib.util.Registries;

public final class RuntimeContentRegistrar {

	/**
	 * Every constructed registrar is appended here; instances() hands out a snapshot copy, so
	 * callers never iterate the live list.
	 */
	private static final List<RuntimeContentRegistrar> INSTANCES = new CopyOnWriteArrayList<>();
	private final String namespace;
	private final MaterialExtensions extensions;
	private final DeferredRegister<Block> blocks;
	private final DeferredRegister<Item> items;
	private final DeferredRegister<Fluid> fluids;
	private final DeferredRegister<FluidType> fluidTypes;
	private final DeferredRegister<EntityType<?>> entities;
	private final DeferredRegister<ArmorMaterial> armor;
	private final DeferredRegister<CreativeModeTab> tabs;
	private final DeferredRegister<SoundEvent> sounds;
	/**
	 * These TreeMaps record what has been queued, keyed by id, so views and copies iterate in
	 * ResourceLocation order rather than queue order.
	 */
	private final Map<ResourceLocation, DeferredHolder<SoundEvent, SoundEvent>> soundEntries = new TreeMap<>();
	private final Map<ResourceLocation, CreativeTabDefinition> tabDefinitions = new TreeMap<>();
	private final Map<ResourceLocation, DeferredHolder<CreativeModeTab, CreativeModeTab>> tabEntries = new TreeMap<>();
	private final Map<ResourceLocation, BlockEntityHandle<?>> blockEntityHandles = new TreeMap<>();
	private final BlockEntityFactories blockEntityFactories;
	private final Map<ResourceLocation, DeferredHolder<Block, ? extends Block>> blockEntries = new TreeMap<>();
	private final Map<ResourceLocation, DeferredHolder<Item, ? extends Item>> itemEntries = new TreeMap<>();
	/**
	 * Keyed by the entity definition's name; ItemContextImpl.projectile() looks an item's
	 * projectile up by the item's own name, so the two must share an id.
	 */
	private final Map<ResourceLocation, DeferredHolder<EntityType<?>, EntityType<MaterialProjectile>>> projectiles = new TreeMap<>();
	/**
	 * Holds block items, plain items and buckets; blockMaterials holds only material blocks, not
	 * fluid liquid blocks.
	 */
	private final Map<ResourceLocation, MMDMaterial> itemMaterials = new TreeMap<>();
	private final Map<ResourceLocation, MMDMaterial> blockMaterials = new TreeMap<>();
	/**
	 * Kept in queue order; fluidFamilies() returns a copy.
	 */
	private final List<FluidFamily> fluidFamilies = new ArrayList<>();

	public RuntimeContentRegistrar(String namespace, MaterialExtensions extensions, IEventBus bus) {
		// Uses the shared block entity factory set from Registries.
		this(namespace, extensions, Registries.BLOCK_ENTITY_FACTORIES, bus);
	}

	public RuntimeContentRegistrar(String namespace, MaterialExtensions extensions,
		BlockEntityFactories blockEntityFactories, IEventBus bus) {
		this.namespace = namespace;
		this.extensions = extensions;
		// Only the factory set is null-checked; a null namespace or bus fails later, on first use.
		this.blockEntityFactories = Objects.requireNonNull(blockEntityFactories);
		blocks = DeferredRegister.create(net.minecraft.core.registries.Registries.BLOCK, namespace);
		items = DeferredRegister.create(net.minecraft.core.registries.Registries.ITEM, namespace);
		fluids = DeferredRegister.create(net.minecraft.core.registries.Registries.FLUID, namespace);
		fluidTypes = DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, namespace);
		entities = DeferredRegister.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, namespace);
		armor = DeferredRegister.create(net.minecraft.core.registries.Registries.ARMOR_MATERIAL, namespace);
		tabs = DeferredRegister.create(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, namespace);
		sounds = DeferredRegister.create(net.minecraft.core.registries.Registries.SOUND_EVENT, namespace);
		// enqueueWork defers the checks to the main thread after common setup, when all deferred
		// holders should be bound; a handle or tab that did not register is reported there.
		bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
			blockEntityHandles.values().forEach(BlockEntityHandle::verifyRegistered);
			tabDefinitions.forEach(CreativeTabs::verify);
		}));
		// Attaching each register to the bus makes it register its queued suppliers when that
		// registry's event fires, so all queueing must happen before then.
		blocks.register(bus);
		items.register(bus);
		fluids.register(bus);
		fluidTypes.register(bus);
		entities.register(bus);
		armor.register(bus);
		tabs.register(bus);
		sounds.register(bus);
		INSTANCES.add(this);
	}

	String namespace() {
		return namespace;
	}

	public static List<RuntimeContentRegistrar> instances() {
		// Immutable snapshot; registrars created afterwards are not included.
		return List.copyOf(INSTANCES);
	}

	public Map<ResourceLocation, DeferredHolder<Item, ? extends Item>> items() {
		// Read-only live view, so entries queued later show up through the same map.
		return Collections.unmodifiableMap(itemEntries);
	}

	public Map<ResourceLocation, DeferredHolder<CreativeModeTab, CreativeModeTab>> creativeTabs() {
		return Collections.unmodifiableMap(tabEntries);
	}

	Map<ResourceLocation, CreativeTabDefinition> creativeTabDefinitions() {
		return Collections.unmodifiableMap(tabDefinitions);
	}

	/**
	 * The id must use this registrar's namespace, its path must not be "materials", and it must
	 * not already be queued; with namespace "mmd", "mmd:tools" is accepted while "other:tools" and
	 * "mmd:materials" throw.
	 */
	public DeferredHolder<CreativeModeTab, CreativeModeTab> queueTab(ResourceLocation id, CreativeTabDefinition definition) {
		Objects.requireNonNull(definition);
		if (!namespace.equals(id.getNamespace())) {
			throw new IllegalArgumentException("Runtime registry namespace differs from " + id);
		}
		if (id.getPath().equals("materials")) {
			throw new IllegalArgumentException(id + " is the registrar's own materials tab; choose another name");
		}
		if (tabEntries.containsKey(id)) {
			throw new IllegalArgumentException("Creative tab already queued: " + id);
		}
		// The tab is only built by CreativeTabs.build when the creative tab registry fires; the
		// maps are filled after register succeeds, so a failed registration leaves them unchanged.
		var holder = tabs.register(id.getPath(), () -> CreativeTabs.build(id, definition));
		tabDefinitions.put(id, definition);
		tabEntries.put(id, holder);
		return holder;
	}

	public Map<ResourceLocation, DeferredHolder<SoundEvent, SoundEvent>> sounds() {
		return Collections.unmodifiableMap(soundEntries);
	}

	/**
	 * Same namespace and duplicate rules as queueTab, without a reserved path; the SoundEvent is
	 * created lazily from the definition.
	 */
	public DeferredHolder<SoundEvent, SoundEvent> queueSound(ResourceLocation id, SoundDefinition definition) {
		Objects.requireNonNull(definition);
		if (!namespace.equals(id.getNamespace())) {
			throw new IllegalArgumentException("Runtime registry namespace differs from " + id);
		}
		if (soundEntries.containsKey(id)) {
			throw new IllegalArgumentException("Sound already queued: " + id);
		}
		var holder = sounds.register(id.getPath(), () -> definition.create(id));
		soundEntries.put(id, holder);
		return holder;
	}

	public Map<ResourceLocation, DeferredHolder<Block, ? extends Block>> blocks() {
		return Collections.unmodifiableMap(blockEntries);
	}

	public Map<ResourceLocation, MMDMaterial> itemMaterials() {
		return Collections.unmodifiableMap(itemMaterials);
	}

	public Map<ResourceLocation, MMDMaterial> blockMaterials() {
		return Collections.unmodifiableMap(blockMaterials);
	}

	public Map<ResourceLocation, DeferredHolder<EntityType<?>, EntityType<MaterialProjectile>>> projectiles() {
		return Collections.unmodifiableMap(projectiles);
	}

	public Map<ResourceLocation, DeferredHolder<BlockEntityType<?>, ? extends BlockEntityType<?>>> blockEntityTypes() {
		// Built fresh on each call and holds only handles whose holder() is present, so it can
		// have fewer entries than blockEntityHandles().
		var entries = new TreeMap<ResourceLocation, DeferredHolder<BlockEntityType<?>, ? extends BlockEntityType<?>>>();
		blockEntityHandles.forEach((id, handle) -> handle.holder().ifPresent(holder -> entries.put(id, holder)));
		return Collections.unmodifiableMap(entries);
	}

	public Map<ResourceLocation, BlockEntityHandle<?>> blockEntityHandles() {
		return Collections.unmodifiableMap(blockEntityHandles);
	}

	public List<FluidFamily> fluidFamilies() {
		return List.copyOf(fluidFamilies);
	}

	public void queue(MaterialFactory.Result result) {
		var material = result.material();
		var plan = result.content();
		// A material without a name throws here, before anything is queued.
		var owner = material.name().orElseThrow();
		if (!namespace.equals(owner.getNamespace())) {
			throw new IllegalArgumentException("Runtime registry namespace differs from " + owner);
		}
		// Kept as a supplier because the repair item is resolved by id from the item registry,
		// which is not filled while queueing; with no repair item the ingredient is
		// Ingredient.EMPTY.
		var repair = (Supplier<Ingredient>) () -> material.runtime().repairItem()
			.map(id -> Ingredient.of(RuntimeProperties.required(BuiltInRegistries.ITEM, id))).orElse(Ingredient.EMPTY);
		// One tier per material, shared by every item this call queues.
		var tier = new MaterialToolTier(
			material,
			TagKey.create(net.minecraft.core.registries.Registries.BLOCK, material.runtime().incorrectBlocks()),
			repair);
		// An armor material is registered only if some ITEM-kind part's implementation reports
		// usesArmorMaterial(); otherwise the holder stays null and ItemContextImpl.armor() throws.
		var needsArmor = plan.items().keySet().stream().filter(part -> part.kind() == MaterialPart.Kind.ITEM)
			.anyMatch(part -> extensions.itemImplementation(part.factory()).usesArmorMaterial());
		var holder = needsArmor ? MaterialArmor.register(armor, material, repair, material.runtime().armorTexture()) : null;
		plan.entities().forEach((part, definition) -> {
			// Only the two built-in projectile factories are accepted here; any other entity
			// factory id throws.
			if (!Set.of("mmdlib:arrow", "mmdlib:bolt").contains(definition.factory().toString())) {
				throw new IllegalArgumentException("Use the registered EntityFactory for custom world entities: " + definition.factory());
			}
			// The EntityType is built when the entity registry fires, using the definition's size,
			// tracking range and update interval, and is registered under this namespace with the
			// definition name's path.
			DeferredHolder<EntityType<?>, EntityType<MaterialProjectile>> type = entities.register(definition.name().getPath(),
				() -> EntityType.Builder.<MaterialProjectile>of(MaterialProjectile::new, definition.category())
					.sized(definition.width(), definition.height())
					.clientTrackingRange(definition.trackingRange())
					.updateInterval(definition.updateInterval())
					.build(definition.name().toString()));
			projectiles.put(definition.name(), type);
		});
		// The material's base block is registered first, the rest by name.
		plan.blocks().entrySet().stream()
			.sorted(Comparator.<Map.Entry<MaterialPart, MMDBlock>>comparingInt(entry ->
					entry.getValue().name().equals(material.runtime().baseBlock()) ? 0 : 1)
				.thenComparing(entry -> entry.getValue().name()))
			.forEach(entry -> {
				var part = entry.getKey();
				var definition = entry.getValue();
				// Validation runs per block, so a failure partway through leaves blocks queued
				// earlier in this call in place.
				var implementation = extensions.blockImplementation(part.factory());
				implementation.validate(part);
				var blockEntity = plan.blockEntities().get(part);
				// A part with a block entity needs an implementation whose block class is an
				// EntityBlock, because the block must be able to create the entity.
				if (blockEntity != null && !EntityBlock.class.isAssignableFrom(implementation.blockClass())) {
					throw new IllegalArgumentException(definition.name() + " has a block entity, but " +
						part.factory() + " does not create an EntityBlock");
				}
				// The pending entry is created before the block so its binding can go into the
				// block's context; the handle itself is made only after the block holder exists,
				// and the binding resolves it lazily.
				PendingBlockEntity<?> pending = blockEntity == null ? null : pending(blockEntityFactories.prepare(blockEntity));
				DeferredHolder<Block, ? extends Block> block = blocks.register(definition.name().getPath(),
					() -> implementation.create(new BlockContextImpl(part, definition, material, extensions.events(),
						pending == null ? null : pending.binding)));
				// Throws on a duplicate id, including ids taken by fluid liquid blocks.
				put(blockEntries, definition.name(), block);
				// Runs right after registration, well before the block supplier is called, so the
				// binding's holder is set by the time a block reads it.
				if (pending != null) pending.queue(block);
				blockMaterials.put(definition.name(), material);
				if (definition.item() != null) {
					// block.get() is called inside the item supplier, so the block is resolved
					// only when the item registry fires.
					DeferredHolder<Item, Item> item = items.register(definition.name().getPath(),
						() -> implementation.createItem(block.get(), new ItemContextImpl(part, definition.item(), material, tier, holder)));
					put(itemEntries, definition.name(), item);
					itemMaterials.put(definition.name(), material);
				}
			});
		plan.items().forEach((part, definition) -> {
			// Block-kind parts already received their block item in the block loop above.
			if (part.kind() == MaterialPart.Kind.BLOCK) return;
			// Event validation runs only for standalone items, before their implementation is
			// looked up.
			extensions.events().validate(definition.events());
			var implementation = extensions.itemImplementation(part.factory());
			implementation.validate(part);
			DeferredHolder<Item, ? extends Item> item = items.register(definition.name().getPath(),
				() -> implementation.create(new ItemContextImpl(part, definition, material, tier, holder)));
			put(itemEntries, definition.name(), item);
			itemMaterials.put(definition.name(), material);
		});
		if (plan.fluid() != null) {
			// At most one fluid family per material; it queues its own registrations.
			fluidFamilies.add(new FluidFamily(plan.fluid(), material));
		}
	}

	/**
	 * An inner class so projectile() can read the registrar's projectiles map at call time.
	 */
	private final class ItemContextImpl implements ItemContext {
		private final MaterialPart part;
		private final MMDItem definition;
		private final MMDMaterial material;
		private final MaterialToolTier tier;
		private final Holder<ArmorMaterial> armor;

		ItemContextImpl(MaterialPart part, MMDItem definition, MMDMaterial material, MaterialToolTier tier,
			Holder<ArmorMaterial> armor) {
			this.part = part;
			this.definition = definition;
			this.material = material;
			this.tier = tier;
			this.armor = armor;
		}

		@Override public MMDMaterial material() {return material;}
		@Override public MMDItem definition() {return definition;}
		@Override public MaterialPart part() {return part;}
		/**
		 * Builds a fresh Properties from the definition on each call.
		 */
		@Override public Item.Properties properties() {return RuntimeProperties.item(definition);}
		@Override public MaterialToolTier tier() {return tier;}
		@Override public Holder<ArmorMaterial> armor() {
			// The holder is null when no ITEM-kind part of the material reported needing armor.
			if (armor == null) throw new IllegalStateException("Armor material not registered; the implementation must report usesArmorMaterial(): " + definition.name());
			return armor;
		}
		@Override public Supplier<EntityType<MaterialProjectile>> projectile() {
			// Looked up by the item's name when called, so a projectile queued under a different
			// name is not found.
			DeferredHolder<EntityType<?>, EntityType<MaterialProjectile>> type = projectiles.get(definition.name());
			if (type == null) throw new IllegalStateException("No projectile registered for " + definition.name());
			return type;
		}
	}

	/**
	 * Links a block entity definition to its block when the block entity needs the block supplier
	 * and the block needs the binding.
	 */
	private final class PendingBlockEntity<E extends BlockEntity> {
		private final BlockEntityFactories.Prepared<E> prepared;
		/**
		 * Set once, by queue(); it stays empty until the block holder exists.
		 */
		private final AtomicReference<BlockEntityHandle<E>> holder = new AtomicReference<>();
		private final BlockEntityBinding<E> binding;

		PendingBlockEntity(BlockEntityFactories.Prepared<E> prepared) {
			this.prepared = prepared;
			// The binding's supplier dereferences the handle only when called; calling it before
			// queue() fails with "Block entity type not queued yet".
			binding = new BlockEntityBinding<>(prepared, () -> Objects.requireNonNull(holder.get(), "Block entity type not queued yet").get());
		}

		void queue(Supplier<? extends Block> block) {
			// The handle receives the block supplier, so the type can name its valid block when it
			// is built; put rejects a second block entity with the same name.
			var handle = new BlockEntityHandle<>(blockEntityFactories, prepared, block);
			holder.set(handle);
			put(blockEntityHandles, prepared.definition().name(), handle);
		}
	}

	/**
	 * A generic helper that captures the wildcard type of the prepared result as E.
	 */
	private <E extends BlockEntity> PendingBlockEntity<E> pending(BlockEntityFactories.Prepared<E> prepared) {
		return new PendingBlockEntity<>(prepared);
	}

	/**
	 * Static, so it carries only the values passed in and no link to the registrar.
	 */
	private static final class BlockContextImpl implements BlockContext {
		private final MaterialPart part;
		private final MMDBlock definition;
		private final MMDMaterial material;
		private final MaterialEvents events;
		private final BlockEntityBinding<?> blockEntity;

		BlockContextImpl(MaterialPart part, MMDBlock definition, MMDMaterial material,
			MaterialEvents events, BlockEntityBinding<?> blockEntity) {
			this.part = part;
			this.definition = definition;
			this.material = material;
			this.events = events;
			this.blockEntity = blockEntity;
		}

		/**
		 * Empty when the block part has no block entity.
		 */
		@Override public Optional<BlockEntityBinding<?>> blockEntity() {return Optional.ofNullable(blockEntity);}
		@Override public MaterialEvents events() {return events;}
		@Override public MMDMaterial material() {return material;}
		@Override public MMDBlock definition() {return definition;}
		@Override public MaterialPart part() {return part;}
		@Override public BlockBehaviour.Properties properties() {return RuntimeProperties.block(definition, material.runtime(), false);}

		/**
		 * A "block_set_type" string in the part's factory JSON object overrides the material
		 * default; {"block_set_type":"oak"} parses to minecraft:oak and selects that set type,
		 * while non-object data falls back to the material's set.
		 */
		@Override public BlockSetType blockSetType() {
			var json = part.factoryData().json();
			return json.isJsonObject() && json.getAsJsonObject().has("block_set_type")
				? setType(ResourceLocation.parse(json.getAsJsonObject().get("block_set_type").getAsString()))
				: materialBlockSetType();
		}

		@Override public BlockSetType materialBlockSetType() {
			return setType(material.runtime().blockSetType());
		}

		@Override public Supplier<BlockState> baseBlock() {
			// The base block is resolved only when the supplier is called, after the block
			// registry is filled.
			return () -> RuntimeProperties.required(BuiltInRegistries.BLOCK, material.runtime().baseBlock()).defaultBlockState();
		}

		/**
		 * Scans all registered BlockSetType values and parses each name as a ResourceLocation, so
		 * names without a namespace match minecraft ids; an unknown id throws.
		 */
		private static BlockSetType setType(ResourceLocation id) {
			return BlockSetType.values().filter(value -> ResourceLocation.parse(value.name()).equals(id))
				.findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown block set type: " + id));
		}
	}

	private static <T> void put(Map<ResourceLocation, T> map, ResourceLocation id, T value) {
		// putIfAbsent keeps the first value and throws on a repeat, so a duplicate never replaces
		// an existing holder.
		if (map.putIfAbsent(id, value) != null) throw new IllegalArgumentException("Duplicate runtime entry: " + id);
	}

	/**
	 * An inner class so its constructor can queue through the registrar's registers and record
	 * block and bucket ids in its maps.
	 */
	public final class FluidFamily {
		public final MMDFluid definition;
		public final DeferredHolder<FluidType, FluidType> type;
		public final DeferredHolder<Fluid, BaseFlowingFluid.Source> source;
		public final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> flowing;
		public final DeferredHolder<Block, LiquidBlock> block;
		public final DeferredHolder<Item, BucketItem> bucket;

		FluidFamily(MMDFluid definition, MMDMaterial material) {
			this.definition = definition;
			// Only the one flowing-fluid implementation is supported; any other factory id throws
			// before anything is queued.
			if (!definition.factory().toString().equals("mmdlib:flowing_fluid")) {
				throw new IllegalArgumentException("Unknown fluid implementation: " + definition.factory());
			}
			// The type properties are read inside the supplier, so the FluidType is built when the
			// fluid type registry fires; the empty anonymous subclass is what gets instantiated.
			this.type = RuntimeContentRegistrar.this.fluidTypes.register(definition.typeId().getPath(), () -> {
				var p = definition.typeProperties();
				return new FluidType(FluidType.Properties.create()
					.density(p.density())
					.viscosity(p.viscosity())
					.temperature(p.temperature())
					.lightLevel(p.lightLevel())
					.motionScale(p.motionScale())
					.canSwim(p.canSwim())
					.canDrown(p.canDrown())
					.canExtinguish(p.canExtinguish())
					.supportsBoating(p.supportsBoating())
					.canHydrate(p.canHydrate())
					.canConvertToSource(definition.flowProperties().canConvertToSource())) {};
			});
			// Source and flowing each build their own Properties, which point at each other
			// through suppliers, so neither needs the other to exist first.
			this.source = RuntimeContentRegistrar.this.fluids.register(definition.sourceId().getPath(), () -> new BaseFlowingFluid.Source(properties()));
			this.flowing = RuntimeContentRegistrar.this.fluids.register(definition.flowingId().getPath(), () -> new BaseFlowingFluid.Flowing(properties()));
			// Block and bucket are optional and null when the definition has none; each calls
			// source.get() only when its own registry fires.
			this.block = definition.block() == null ? null : RuntimeContentRegistrar.this.blocks.register(definition.blockId().getPath(),
				() -> new LiquidBlock(source.get(), RuntimeProperties.block(definition.block(), material.runtime(), true)));
			this.bucket = definition.bucket() == null ? null : RuntimeContentRegistrar.this.items.register(definition.bucketId().getPath(),
				() -> new BucketItem(source.get(), RuntimeProperties.item(definition.bucket())));
			// The liquid block is listed in blockEntries but not in blockMaterials; the bucket is
			// recorded in both item maps.
			if (block != null) put(blockEntries, definition.blockId(), block);
			if (bucket != null) {
				put(itemEntries, definition.bucketId(), bucket);
				itemMaterials.put(definition.bucketId(), material);
			}
		}

		/**
		 * Called only from the source and flowing suppliers, after the constructor has assigned
		 * block and bucket, so both null checks see their final values.
		 */
		private BaseFlowingFluid.Properties properties() {
			var flow = definition.flowProperties();
			// The type holder itself serves as the FluidType supplier; the numeric flow settings
			// are copied directly from the definition.
			BaseFlowingFluid.Properties properties = new BaseFlowingFluid.Properties(type, () -> source.get(), () -> flowing.get())
				.slopeFindDistance(flow.slopeFindDistance()).levelDecreasePerBlock(flow.levelDecreasePerBlock())
				.tickRate(flow.tickRate()).explosionResistance(flow.explosionResistance());
			if (block != null) properties.block(block);
			if (bucket != null) properties.bucket(bucket);
			return properties;
		}
	}
}
