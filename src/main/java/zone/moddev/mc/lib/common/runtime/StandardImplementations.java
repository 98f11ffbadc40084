/*
 * Registers the library's built-in item and block implementations with a MaterialExtensions API,
 * each under an "mmdlib" id. install is the only entry point: most entries go through the item and
 * block helpers, which wrap a constructor lambda in an ItemFactory or BlockFactory record with a
 * no-op validator. Entries that must check part data or supply their own block item build the
 * records directly. Both records refuse the context-free create, so instances are only built from
 * an ItemContext or BlockContext. validate runs the part checker given at registration.
 */
package zone.moddev.mc.lib.common.runtime;

import com.google.gson.JsonElement;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WeightedPressurePlateBlock;
import net.minecraft.world.level.block.state.properties.WoodType;

import zone.moddev.mc.lib.api.BlockContext;
import zone.moddev.mc.lib.api.BlockImplementation;
import zone.moddev.mc.lib.api.ItemContext;
import zone.moddev.mc.lib.api.ItemImplementation;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialPart;

public final class StandardImplementations {
	private StandardImplementations() {
	}

	/**
	 * The lambdas are only stored here and run later when the API calls create with a context, so
	 * nothing is constructed during install.
	 */
	public static void install(MaterialExtensions api) {
		item(api, "pickaxe", StandardItems.Pickaxe.class,
				c -> new StandardItems.Pickaxe(c.tier(), c.properties()));
		item(api, "axe", StandardItems.Axe.class,
				c -> new StandardItems.Axe(c.tier(), c.properties()));
		item(api, "shovel", StandardItems.Shovel.class,
				c -> new StandardItems.Shovel(c.tier(), c.properties()));
		item(api, "hoe", StandardItems.Hoe.class,
				c -> new StandardItems.Hoe(c.tier(), c.properties()));
		item(api, "sword", StandardItems.Sword.class,
				c -> new StandardItems.Sword(c.tier(), c.properties()));
		item(api, "scythe", ScytheItem.class,
				c -> new ScytheItem(c.material(), c.tier(), c.properties()));
		// ToolSettings::of doubles as the validator; its result is discarded, so validation is
		// whatever of does with the part, and the same lookup runs again when the tool is created.
		api.registerItemImplementation(id("tool"), new ItemFactory<>(
				StandardItems.Tool.class,
				c -> new StandardItems.Tool(
						c.tier(),
						StandardItems.ToolSettings.of(c.part()),
						c.properties()
				),
				false,
				StandardItems.ToolSettings::of
		));
		// The slot is decoded from the factory_data field "slot" with getOrThrow both in the
		// validator and at creation, so a missing or undecodable slot fails at validation before
		// any item is built.
		api.registerItemImplementation(id("armor"), new ItemFactory<>(
				StandardItems.Armor.class,
				c -> new StandardItems.Armor(
						c.material(),
						c.armor(),
						c.factoryData().decode(ArmorItem.Type.CODEC.fieldOf("slot").codec())
								.getOrThrow(),
						tinted(c)
				),
				true,
				p -> p.factoryData().decode(ArmorItem.Type.CODEC.fieldOf("slot").codec())
						.getOrThrow()
		));
		// Flagged as using the armor material like armor, but it reads no part data, so its
		// validator does nothing.
		api.registerItemImplementation(id("horse_armor"), new ItemFactory<>(
				StandardItems.HorseArmor.class,
				c -> new StandardItems.HorseArmor(c.material(), c.armor(), tinted(c)),
				true,
				p -> {
				}
		));
		// The repair ingredient is passed as a method reference, so the tier is asked for it only
		// when the item needs it; durability equals the tier's use count.
		item(api, "bow", StandardItems.Bow.class,
				c -> new StandardItems.Bow(
						c.material(),
						c.tier()::getRepairIngredient,
						c.properties().durability(c.tier().getUses())
				));
		item(api, "crossbow", StandardItems.Crossbow.class,
				c -> new StandardItems.Crossbow(
						c.material(),
						c.tier()::getRepairIngredient,
						c.properties().durability(c.tier().getUses())
				));
		// Shield durability comes from the "shield_durability" stat, defaulting to 168 times
		// material strength truncated and raised to at least 1. For example, strength 2.5 gives
		// 420, and strength 0.001 truncates to 0 and becomes 1.
		item(api, "shield", StandardItems.Shield.class,
				c -> new StandardItems.Shield(
						c.material(),
						c.tier()::getRepairIngredient,
						c.properties().durability(new MaterialStats(c.material())
								.integer(
										"shield_durability",
										Math.max(1, (int) (168D *
												c.material().properties()
														.strength())),
										1
								))
				));
		item(api, "shears", StandardItems.Shears.class,
				c -> new StandardItems.Shears(
						c.material(),
						c.tier()::getRepairIngredient,
						c.properties().durability(c.tier().getUses())
				));
		item(api, "fishing_rod", StandardItems.FishingRod.class,
				c -> new StandardItems.FishingRod(
						c.material(),
						c.tier()::getRepairIngredient,
						c.properties().durability(c.tier().getUses())
				));
		// Burn time is looked up per part, as "fuel_" plus the template id path (a template
		// "nugget" reads "fuel_nugget"), falling back to the material's "item_burn_time", which
		// itself defaults to 0.
		item(api, "basic_item", StandardItems.Fuel.class, c -> {
			MaterialStats stats = new MaterialStats(c.material());
			return new StandardItems.Fuel(
					c.material(),
					stats.integer(
							"fuel_" + c.part().templateId().getPath(),
							stats.integer("item_burn_time", 0, 0),
							0
					),
					c.definition().useTime(),
					c.definition().useAnim(),
					c.properties()
			);
		});
		// Arrows and bolts share one class and differ only in the projectile the context supplies.
		item(api, "arrow", MaterialAmmoItem.class,
				c -> new MaterialAmmoItem(c.material(), c.projectile(), c.properties()));
		item(api, "bolt", MaterialAmmoItem.class,
				c -> new MaterialAmmoItem(c.material(), c.projectile(), c.properties()));

		// Settings.of yields an optional: when the part has redstone settings a RedstoneBlock is
		// built, otherwise a plain block with hooks; a null item function leaves the default block
		// item.
		api.registerBlockImplementation(id("block"), new BlockFactory<>(
				Block.class,
				c -> RedstoneBlock.Settings.of(c.part())
						.<Block>map(s -> new RedstoneBlock(
								c.properties(), s, c.events(), c.definition(), c.material()))
						.orElseGet(() -> new StandardBlocks.Plain(
								c.properties(),
								new BlockHooks(c.events(), c.definition(), c.material())
						)),
				RedstoneBlock.Settings::of,
				null
		));
		// ConstantInt.of(0) means the ore drops no experience.
		block(api, "ore", DropExperienceBlock.class,
				c -> new DropExperienceBlock(ConstantInt.of(0), c.properties()));
		block(api, "plate", PlateBlock.class,
				c -> new PlateBlock(c.properties().noOcclusion()));
		block(api, "bars", IronBarsBlock.class,
				c -> new IronBarsBlock(c.properties().noOcclusion().dynamicShape()));
		block(api, "bookshelf", StandardBlocks.Bookshelf.class,
				c -> new StandardBlocks.Bookshelf(c.properties()));
		// 20 is the number of ticks the button stays pressed, one second at the normal tick rate.
		block(api, "button", ButtonBlock.class,
				c -> new ButtonBlock(c.blockSetType(), 20, c.properties().noCollission()));
		block(api, "slab", SlabBlock.class,
				c -> new SlabBlock(c.properties()));
		block(api, "double_slab", CompatibilityDoubleSlabBlock.class,
				c -> new CompatibilityDoubleSlabBlock(c.properties()));
		// AIR as content makes this an empty pot.
		block(api, "flower_pot", FlowerPotBlock.class,
				c -> new FlowerPotBlock(Blocks.AIR, c.properties().noOcclusion()));
		block(api, "ladder", LadderBlock.class,
				c -> new LadderBlock(c.properties().noOcclusion()));
		block(api, "lever", LeverBlock.class,
				c -> new LeverBlock(c.properties().noCollission()));
		// Parts with detection settings get a detecting plate; others get the vanilla plate with
		// the same block set type.
		api.registerBlockImplementation(id("pressure_plate"), new BlockFactory<>(
				PressurePlateBlock.class,
				c -> StandardBlocks.Detects.of(c.part())
						.<PressurePlateBlock>map(d -> new StandardBlocks.DetectorPressurePlate(
								c.blockSetType(), d, c.properties()))
						.orElseGet(() -> new PressurePlateBlock(c.blockSetType(), c.properties())),
				StandardBlocks.Detects::of,
				null
		));
		// maxWeight runs once as the validator and again at creation, so a bad value fails before
		// the block is built.
		api.registerBlockImplementation(
				id("weighted_pressure_plate"),
				new BlockFactory<>(
						WeightedPressurePlateBlock.class,
						c -> new WeightedPressurePlateBlock(
								maxWeight(c.part()),
								c.blockSetType(),
								c.properties()
						),
						StandardImplementations::maxWeight,
						null
				)
		);
		block(api, "stairs", StairBlock.class,
				c -> new StairBlock(c.baseBlock().get(), c.properties()));
		block(api, "trapdoor", TrapDoorBlock.class, c -> new TrapDoorBlock(
				c.materialBlockSetType(),
				c.properties().noOcclusion().dynamicShape()
		));
		block(api, "tripwire_hook", TripWireHookBlock.class,
				c -> new TripWireHookBlock(c.properties().noCollission()));
		block(api, "wall", WallBlock.class,
				c -> new WallBlock(c.properties()));
		block(api, "fence", FenceBlock.class,
				c -> new FenceBlock(c.properties()));
		// Every gate uses the oak wood type, whatever its material.
		block(api, "fence_gate", FenceGateBlock.class,
				c -> new FenceGateBlock(WoodType.OAK, c.properties()));
		block(api, "anvil", MaterialAnvilBlock.class,
				c -> new MaterialAnvilBlock(c.properties()));
		// Validation rejects parts that do not need a block entity; creation additionally needs
		// one queued in the context and throws IllegalStateException if none is present.
		api.registerBlockImplementation(id("machine"), new BlockFactory<>(
				machineClass(),
				c -> c.blockEntity().orElseThrow(() -> new IllegalStateException(
						"No block entity queued for " + c.definition().name()
				)).newBlock(c.properties()),
				p -> {
					if (!p.needsBlockEntity()) {
						throw new IllegalArgumentException(
								"mmdlib:machine needs part.block_entity: " + p
						);
					}
				},
				null
		));
		// DoubleHighBlockItem places both door halves; without it the default block item would be
		// used.
		api.registerBlockImplementation(id("door"), new BlockFactory<>(
				DoorBlock.class,
				c -> new DoorBlock(
						c.materialBlockSetType(),
						c.properties().noOcclusion().dynamicShape()
				),
				p -> {
				},
				(b, c) -> new DoubleHighBlockItem(b, c.properties())
		));
	}

	// Class literals cannot carry the wildcard type argument, so it is cast in.
	@SuppressWarnings( { "unchecked", "raw" } ) private static Class<MaterialEntityBlock<?>> machineClass() {
		// A direct cast between these two parameterized Class types does not compile, so it passes
		// through Class<?> first.
		return (Class<MaterialEntityBlock<?>>) (Class<?>) MaterialEntityBlock.class;
	}

	/**
	 * Reads factory_data.max_weight, which must be a JSON object field in the range 1 to 1024
	 * inclusive. For example, 15 is returned, while 0, 2000 or a missing field throws
	 * IllegalArgumentException.
	 */
	private static int maxWeight(MaterialPart part) {
		JsonElement data = part.factoryData().json();
		if (!(data.isJsonObject() &&
				data.getAsJsonObject().has("max_weight"))) {
			throw new IllegalArgumentException(
					"Weighted pressure plate needs factory_data.max_weight: " + part
			);
		}
		int result = data.getAsJsonObject().get("max_weight").getAsInt();
		if (result < 1 || result > 1024) {
			throw new IllegalArgumentException("max_weight must be 1-1024: " + part);
		}
		return result;
	}

	/**
	 * Changes and returns the context's own properties object rather than a copy.
	 */
	private static Item.Properties tinted(ItemContext context) {
		var result = context.properties();
		if (context.material().runtime().tintedArmor()) {
			// Masking with 16777215 (0xFFFFFF) keeps only the low 24 RGB bits, so a color
			// 0x80FF0000 becomes 0xFF0000; false hides the color in the tooltip.
			result.component(
					DataComponents.DYED_COLOR,
					new DyedItemColor(context.material().properties().color() & 16777215, false)
			);
		}
		return result;
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("mmdlib", path);
	}

	/**
	 * Registers a non-armor item whose parts need no validation.
	 */
	private static <I extends Item> void item(
			MaterialExtensions api,
			String path,
			Class<I> type,
			Function<ItemContext, I> factory
	) {
		api.registerItemImplementation(id(path), new ItemFactory<>(
				type,
				factory,
				false,
				p -> {
				}
		));
	}

	/**
	 * Registers a block with no part validation and the default block item.
	 */
	private static <B extends Block> void block(
			MaterialExtensions api,
			String path,
			Class<B> type,
			Function<BlockContext, B> factory
	) {
		api.registerBlockImplementation(id(path), new BlockFactory<>(
				type,
				factory,
				p -> {
				},
				null
		));
	}

	/**
	 * Holds what install supplies per id; usesArmorMaterial marks implementations built from the
	 * material's armor settings.
	 */
	private record ItemFactory<I extends Item>(
			Class<I> itemClass,
			Function<ItemContext, I> factory,
			boolean usesArmorMaterial,
			Consumer<MaterialPart> validator
	) implements ItemImplementation<I> {
		/**
		 * Building from a bare material and definition is refused; the runtime registrar must call
		 * the context overload.
		 */
		@Override
		public I create(MMDMaterial material, MMDItem definition) {
			throw new IllegalStateException(
					"Created by the runtime registrar with an ItemContext: " + definition.name()
			);
		}

		@Override
		public I create(ItemContext context) {
			return factory.apply(context);
		}

		@Override
		public void validate(MaterialPart part) {
			validator.accept(part);
		}
	}

	private record BlockFactory<B extends Block>(
			Class<B> blockClass,
			Function<BlockContext, B> factory,
			Consumer<MaterialPart> validator,
			BiFunction<Block, ItemContext, Item> item
	) implements BlockImplementation<B> {
		/**
		 * Refused for the same reason as the item factory: only the BlockContext overload builds
		 * blocks.
		 */
		@Override
		public B create(MMDMaterial material, MMDBlock definition) {
			throw new IllegalStateException(
					"Created by the runtime registrar with a BlockContext: " + definition.name()
			);
		}

		@Override
		public B create(BlockContext context) {
			return factory.apply(context);
		}

		@Override
		public void validate(MaterialPart part) {
			validator.accept(part);
		}

		/**
		 * A null item function falls back to the interface's default block item; only door
		 * supplies its own.
		 */
		@Override
		public Item createItem(Block block, ItemContext context) {
			return item == null ?
					BlockImplementation.super.createItem(block, context) :
					item.apply(block, context);
		}
	}
}
