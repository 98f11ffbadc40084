/*
 * Sets up client-side rendering for content that each RuntimeContentRegistrar instance creates at
 * runtime. The class handles mod-bus events on the client only. Color handlers tint items and
 * blocks with their material's color, and every projectile type gets an arrow renderer. Client
 * extensions supply fluid textures and tint, plus a shield renderer that draws the vanilla shield
 * model. Client setup then assigns render layers and copies vanilla item property functions onto
 * bows, crossbows, fishing rods and shields. The handlers share no state other than the
 * registrars' own maps.
 */
package zone.moddev.mc.lib.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import zone.moddev.mc.lib.common.runtime.MaterialProjectile;
import zone.moddev.mc.lib.common.runtime.RuntimeContentRegistrar;
import zone.moddev.mc.lib.common.types.MMDFluid;
import zone.moddev.mc.lib.common.types.MMDMaterial;

/**
 * The bus and dist settings register the static handlers on the mod event bus, and only on the
 * client dist.
 */
@EventBusSubscriber(modid = "mmdlib", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RuntimeContentClient {

    /**
     * The class only holds static event handlers, so it is never instantiated.
     */
    private RuntimeContentClient() {
    }

    @SubscribeEvent
    public static void items(RegisterColorHandlersEvent.Item event) {
        for (RuntimeContentRegistrar registrar : RuntimeContentRegistrar.instances()) {
            registrar.itemMaterials().forEach((id, material) -> {
                // This relies on every id in itemMaterials() also being a key in items(). A
                // missing holder would fail here.
                Item item = registrar.items().get(id).get();
                // Buckets are skipped even when their material is tinted.
                if (item instanceof BucketItem || !material.runtime().tinted()) {
                    return;
                }
                event.register((stack, layer) -> layer == 0 ? material.properties().color() : 0xffffffff, item);
            });
        }
    }

    @SubscribeEvent
    public static void blocks(RegisterColorHandlersEvent.Block event) {
        for (RuntimeContentRegistrar registrar : RuntimeContentRegistrar.instances()) {
            registrar.blockMaterials().forEach((id, material) -> {
                if (material.runtime().tinted()) {
                    event.register((state, level, pos, tint) -> material.properties().color(), registrar.blocks().get(id).get());
                }
            });
        }
    }

    @SubscribeEvent
    public static void entities(EntityRenderersEvent.RegisterRenderers event) {
        for (RuntimeContentRegistrar registrar : RuntimeContentRegistrar.instances()) {
            // Each projectile type gets its own anonymous ArrowRenderer subclass, whose only
            // change is the texture.
            registrar.projectiles().values().forEach(type -> event.registerEntityRenderer(
                    type.get(),
                    context -> new ArrowRenderer<MaterialProjectile>(context) {
                        @Override
                        public ResourceLocation getTextureLocation(MaterialProjectile entity) {
                            // All material projectiles share the vanilla arrow texture.
                            return ResourceLocation.parse("minecraft:textures/entity/projectiles/arrow.png");
                        }
                    }
            ));
        }
    }

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        for (RuntimeContentRegistrar registrar : RuntimeContentRegistrar.instances()) {
            // Each fluid family gets one client extension, which serves textures and tint straight
            // from its definition's appearance.
            for (RuntimeContentRegistrar.FluidFamily family : registrar.fluidFamilies()) {
                MMDFluid.Appearance appearance = family.definition.appearance();
                event.registerFluidType(new IClientFluidTypeExtensions() {
                    @Override
                    public ResourceLocation getStillTexture() {
                        return appearance.still();
                    }

                    @Override
                    public ResourceLocation getFlowingTexture() {
                        return appearance.flowing();
                    }

                    @Override
                    public ResourceLocation getOverlayTexture() {
                        // When the appearance has no overlay, null is returned.
                        return appearance.overlay().orElse(null);
                    }

                    @Override
                    public int getTintColor() {
                        return appearance.tint();
                    }
                }, family.type.get());
            }

            registrar.items().values().forEach(holder -> {
                MMDMaterial owner = registrar.itemMaterials().get(holder.getId());
                // Only shields get the custom renderer. Among them, a shield with a material entry
                // needs that material to be tinted. A shield with no entry in itemMaterials (owner
                // null) always gets the renderer.
                if (!(holder.get() instanceof ShieldItem) || owner != null && !owner.runtime().tinted()) {
                    return;
                }
                event.registerItem(new IClientItemExtensions() {
                    // Created lazily on the first getCustomRenderer call, then reused by this
                    // extension instance. Each shield item has its own extension, so each shield
                    // item has its own renderer.
                    private BlockEntityWithoutLevelRenderer renderer;

                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        if (renderer == null) {
                            Minecraft minecraft = Minecraft.getInstance();
                            // Draws the vanilla shield model, carrying over the stack's components
                            renderer = new BlockEntityWithoutLevelRenderer(
                                    minecraft.getBlockEntityRenderDispatcher(),
                                    minecraft.getEntityModels()) {
                                @Override
                                public void renderByItem(
                                        ItemStack stack,
                                        ItemDisplayContext context,
                                        PoseStack pose,
                                        MultiBufferSource buffers,
                                        int light,
                                        int overlay
                                ) {
                                    // A vanilla shield stack receives the runtime stack's
                                    // component patch, so whatever the components carry is drawn
                                    // by the vanilla shield model.
                                    ItemStack vanilla = new ItemStack(Items.SHIELD);
                                    vanilla.applyComponents(stack.getComponentsPatch());
                                    // The actual drawing is delegated to the item renderer's
                                    // built-in block-entity renderer.
                                    Minecraft.getInstance().getItemRenderer()
                                            .getBlockEntityRenderer()
                                            .renderByItem(vanilla, context, pose, buffers, light, overlay);
                                }
                            };
                        }
                        return renderer;
                    }
                }, holder.get());
            });
        }
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            for (RuntimeContentRegistrar registrar : RuntimeContentRegistrar.instances()) {
                registrar.blocks().values().forEach(holder -> {
                    Block block = holder.get();
                    // Liquid blocks are skipped because their fluids get layers below. Blocks
                    // whose default state occludes keep the default solid layer. Every other block
                    // gets the cutout layer.
                    if (block instanceof LiquidBlock || block.defaultBlockState().canOcclude()) {
                        return;
                    }
                    ItemBlockRenderTypes.setRenderLayer(block, RenderType.cutout());
                });

                for (RuntimeContentRegistrar.FluidFamily family : registrar.fluidFamilies()) {
                    // Both the source and the flowing fluid render translucent.
                    ItemBlockRenderTypes.setRenderLayer(family.source.get(), RenderType.translucent());
                    ItemBlockRenderTypes.setRenderLayer(family.flowing.get(), RenderType.translucent());
                }

                registrar.items().values().forEach(holder -> {
                    Item item = holder.get();
                    // The checks are independent ifs rather than else-ifs, so an item matching
                    // several types gets every matching set of properties.
                    if (item instanceof BowItem) {
                        copyProperties(item, Items.BOW, "pull", "pulling");
                    }
                    if (item instanceof CrossbowItem) {
                        copyProperties(item, Items.CROSSBOW, "pull", "pulling", "charged", "firework");
                    }
                    if (item instanceof FishingRodItem) {
                        copyProperties(item, Items.FISHING_ROD, "cast");
                    }
                    if (item instanceof ShieldItem) {
                        copyProperties(item, Items.SHIELD, "blocking");
                    }
                });
            }
        });
    }

    /**
     * Copies vanilla item properties onto target by name. Each name becomes a minecraft-namespace
     * id, and the property is looked up through a fresh stack of the vanilla item. Only clamped
     * functions are re-registered, because that is the type register accepts. A name vanilla lacks
     * yields no function, fails the instanceof check and is skipped.
     */
    private static void copyProperties(Item target, Item vanilla, String... names) {
        for (String name : names) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
            ItemPropertyFunction property = ItemProperties.getProperty(new ItemStack(vanilla), id);
            if (property instanceof ClampedItemPropertyFunction clamped) {
                ItemProperties.register(target, id, clamped);
            }
        }
    }
}
