/*
 * Hooks every machine definition into client registration so a machine holding a captured entity
 * can show it in three ways: as a block entity renderer, as a custom item renderer, and as an item
 * property that switches the item model. Each hook builds a Binding from the definition, which
 * turns the display's variable into a stack reader and an optional snapshot policy. Renderers turn
 * snapshots into living entities through their own preview caches. Every cache is tracked weakly
 * in CACHES and cleared when models are rebaked or the player logs out, so previews are rebuilt
 * afterwards.
 */
package zone.moddev.mc.lib.machine.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import zone.moddev.mc.lib.api.entity.EntityPreviewCache;
import zone.moddev.mc.lib.api.entity.EntitySnapshot;
import zone.moddev.mc.lib.api.entity.EntitySnapshotPolicy;
import zone.moddev.mc.lib.gui.client.EntityDisplayRendering;
import zone.moddev.mc.lib.gui.client.EntityPreviewPolicies;
import zone.moddev.mc.lib.machine.definition.EntityDisplay;
import zone.moddev.mc.lib.machine.definition.MachineDefinition;
import zone.moddev.mc.lib.machine.feature.PortableVariable;
import zone.moddev.mc.lib.machine.feature.Processor;
import zone.moddev.mc.lib.machine.neoforge.DefinedMachineEntity;
import zone.moddev.mc.lib.machine.neoforge.MachineContent;

/** Client-only renderers and dynamic item properties for in-place entity displays. */
@EventBusSubscriber(modid = "mmdlib", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MachineEntityDisplays {
    /**
     * Weak references to each cache made by Binding.cache; the renderers hold the only strong
     * references, and clear prunes entries whose cache has been collected.
     */
    private static final List<WeakReference<EntityPreviewCache<?>>> CACHES = new ArrayList<>();

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // FMLClientSetupEvent handlers run in parallel, so ItemProperties registration is deferred
        // to the main thread with enqueueWork.
        event.enqueueWork(() -> MachineContent.definitions().values().forEach(definition -> {
            EntityDisplay display = definition.behavior().entityDisplay();
            // Only definitions with an entity display that names an item property get one; it
            // yields 1.0 when the stack's bound snapshot is not empty and 0.0 otherwise, so a
            // model override can tell filled stacks from empty ones.
            if (display == null || display.itemProperty() == null) {
                return;
            }
            // Binding.of expects the processor named by the display variable to exist in
            // processorSchemas; its result is not null-checked.
            Binding binding = Binding.of(definition);
            ItemProperties.register(
                    MachineContent.item(definition.id()),
                    display.itemProperty(),
                    (stack, level, entity, seed) -> binding.read(stack).isEmpty() ? 0.0F : 1.0F);
        }));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (MachineDefinition definition : MachineContent.definitions().values()) {
            EntityDisplay entity = definition.behavior().entityDisplay();
            zone.moddev.mc.lib.machine.definition.ItemDisplay item = definition.behavior().itemDisplay();
            // Definitions that neither draw an entity in the block nor show an item are skipped;
            // otherwise one renderer is registered that draws both layers.
            if ((entity == null || !entity.block()) && item == null) {
                continue;
            }
            // The factory builds new sub-renderers each time it runs, so each BlockDisplay gets
            // its own cache recorded in CACHES.
            event.registerBlockEntityRenderer(MachineContent.entityType(definition.id()), context -> {
                BlockEntityRenderer<DefinedMachineEntity> entityRenderer = entity != null && entity.block()
                        ? new BlockDisplay(Binding.of(definition))
                        : null;
                BlockEntityRenderer<DefinedMachineEntity> itemRenderer = item == null
                        ? null
                        : new MachineItemDisplay(item);
                // The entity layer is drawn before the item layer, and both use the same pose
                // stack, buffers and light.
                return (machine, partialTick, pose, buffers, light, overlay) -> {
                    if (entityRenderer != null) {
                        entityRenderer.render(machine, partialTick, pose, buffers, light, overlay);
                    }
                    if (itemRenderer != null) {
                        itemRenderer.render(machine, partialTick, pose, buffers, light, overlay);
                    }
                };
            });
        }
    }

    @SubscribeEvent
    public static void items(RegisterClientExtensionsEvent event) {
        for (MachineDefinition definition : MachineContent.definitions().values()) {
            if (definition.behavior().entityDisplay() == null || !definition.behavior().entityDisplay().item()) {
                continue;
            }
            Binding binding = Binding.of(definition);
            event.registerItem(new IClientItemExtensions() {
                // Built lazily on the first getCustomRenderer call and then reused, so its
                // constructor's Minecraft lookups happen at render time and one preview cache
                // serves every stack of this item.
                private ItemDisplay renderer;

                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    if (renderer == null) {
                        renderer = new ItemDisplay(binding);
                    }
                    return renderer;
                }
            }, MachineContent.item(definition.id()));
        }
    }

    @SubscribeEvent
    public static void models(ModelEvent.ModifyBakingResult event) {
        // Clearing is queued on the client thread with execute, so previews built before the
        // rebake are discarded.
        Minecraft.getInstance().execute(MachineEntityDisplays::clear);
        for (MachineDefinition definition : MachineContent.definitions().values()) {
            // The inventory models of item-displaying machines are wrapped in
            // EntityDisplayItemModel. If no model was baked for that id, computeIfPresent leaves
            // the map as it is. ItemDisplay.renderByItem unwraps the model again to draw the base
            // geometry.
            if (definition.behavior().entityDisplay() != null && definition.behavior().entityDisplay().item()) {
                event.getModels().computeIfPresent(
                        ModelResourceLocation.inventory(definition.id()),
                        (id, model) -> new EntityDisplayItemModel(model));
            }
        }
    }

    /**
     * In one pass, each live cache is emptied and each reference whose cache was garbage-collected
     * is removed.
     */
    private static void clear() {
        CACHES.removeIf(reference -> {
            EntityPreviewCache<?> cache = reference.get();
            if (cache == null) return true;
            cache.clear();
            return false;
        });
    }

    /**
     * This has no bus argument, so it subscribes on the game bus, where LoggingOut is posted,
     * rather than the mod bus used by the outer class.
     */
    @EventBusSubscriber(modid = "mmdlib", value = Dist.CLIENT)
    public static final class WorldLifecycle {
        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            clear();
        }
    }

    /**
     * Ties a definition's entity display to the portable variable it names. When the processor has
     * no such variable, reader is null and policy is empty, so read always returns
     * EntitySnapshot.EMPTY.
     */
    private record Binding(
            EntityDisplay display,
            PortableVariable<?>.Reader reader,
            Optional<EntitySnapshotPolicy<?>> policy) {
        static Binding of(MachineDefinition definition) {
            EntityDisplay display = definition.behavior().entityDisplay();
            Processor<?> processor = definition.processorSchemas().get(display.variable().processor());
            PortableVariable<?> reference = processor.portableVariable(display.variable().name()).orElse(null);
            return new Binding(
                    display,
                    reference == null ? null : reference.reader(64),
                    reference == null ? Optional.empty() : reference.entityPolicy());
        }

        EntitySnapshot read(ItemStack stack) {
            // A missing reader or a value that is not an EntitySnapshot gives EMPTY, so callers
            // never receive null.
            return reader == null || !(reader.read(stack) instanceof EntitySnapshot snapshot)
                    ? EntitySnapshot.EMPTY
                    : snapshot;
        }

        /**
         * Each call makes a new cache whose entities are built by EntityPreviewPolicies.create
         * with this binding's policy, and records it in CACHES so logout and model rebakes can
         * clear it.
         */
        EntityPreviewCache<LivingEntity> cache() {
            EntityPreviewCache<LivingEntity> cache = new EntityPreviewCache<>(64,
                    (snapshot, level) -> EntityPreviewPolicies.create(snapshot, level, policy));
            CACHES.add(new WeakReference<>(cache));
            return cache;
        }
    }

    private static final class BlockDisplay implements BlockEntityRenderer<DefinedMachineEntity> {
        private final Binding binding;
        private final EntityPreviewCache<LivingEntity> cache;

        BlockDisplay(Binding binding) {
            this.binding = binding;
            this.cache = binding.cache();
        }

        @Override
        public void render(DefinedMachineEntity machine, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light, int overlay) {
            EntityDisplay display = binding.display();
            // In the world the snapshot is read from the machine itself through
            // display.variable(), not from a stack. Nothing is drawn for any other value, or when
            // the cache yields no entity.
            if (!(display.variable().read(machine) instanceof EntitySnapshot snapshot)) return;
            LivingEntity entity = cache.get(machine.getLevel(), snapshot);
            if (entity == null) return;

            Direction facing = machine.facing();
            var offset = display.offset(facing);
            // The entity's world position is the block position plus the facing-dependent offset.
            // For example, a block at (10, 64, 5) with offset (0.5, 1.0, 0.5) gives (10.5, 65.0,
            // 5.5). The pose translation below uses only the offset, because block entity
            // renderers draw relative to the block origin.
            entity.setPos(
                    machine.getBlockPos().getX() + offset.x,
                    machine.getBlockPos().getY() + offset.y,
                    machine.getBlockPos().getZ() + offset.z);
            pose.pushPose();
            try {
                pose.translate(offset.x, offset.y, offset.z);
                // UP and DOWN facings tip the model 90 degrees about X, and UP also turns it 180
                // degrees about Y. Horizontal facings are handled by the yaw passed to render,
                // which is facing.toYRot() plus display.yaw(). For example, EAST (270) with a
                // display yaw of 10 gives 280, while vertical facings start from 180.
                if (facing.getAxis().isVertical()) {
                    pose.mulPose(Axis.YP.rotationDegrees(facing == Direction.UP ? 180.0F : 0.0F));
                    pose.mulPose(Axis.XP.rotationDegrees(facing == Direction.UP ? 90.0F : -90.0F));
                }
                EntityDisplayRendering.render(entity, pose, buffers, light, partialTick,
                        display.width(), display.height(),
                        (facing.getAxis().isVertical() ? 180.0F : facing.toYRot()) + display.yaw());
            } finally {
                // Popping in finally keeps the shared pose stack balanced even if entity rendering
                // throws.
                pose.popPose();
            }
        }
    }

    private static final class ItemDisplay extends BlockEntityWithoutLevelRenderer {
        private final Binding binding;
        private final EntityPreviewCache<LivingEntity> cache;

        ItemDisplay(Binding binding) {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
            this.binding = binding;
            this.cache = binding.cache();
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                MultiBufferSource buffers, int light, int overlay) {
            Minecraft minecraft = Minecraft.getInstance();
            var items = minecraft.getItemRenderer();
            // The wrapped model is unwrapped to its geometry, so the plain item model is drawn
            // first, underneath the entity.
            var model = items.getModel(stack, minecraft.level, null, 0);
            if (model instanceof EntityDisplayItemModel wrapped) {
                model = wrapped.geometry();
            }
            // Each render pass and render type is drawn through a foil buffer, so the stack keeps
            // its enchantment glint when hasFoil is true.
            for (var pass : model.getRenderPasses(stack, true)) {
                for (var type : pass.getRenderTypes(stack, true)) {
                    items.renderModelLists(pass, stack, light, overlay, pose,
                            ItemRenderer.getFoilBufferDirect(buffers, type, true, stack.hasFoil()));
                }
            }
            // renderByItem gets no partial tick, so it is taken from the game timer. The entity is
            // placed at the display's fixed x/y/z and turned by itemYaw, because a held stack has
            // no facing.
            LivingEntity entity = cache.get(minecraft.level, binding.read(stack));
            if (entity == null) return;
            EntityDisplay display = binding.display();
            pose.pushPose();
            try {
                pose.translate(display.x(), display.y(), display.z());
                EntityDisplayRendering.render(entity, pose, buffers, light,
                        minecraft.getTimer().getGameTimeDeltaPartialTick(false),
                        display.width(), display.height(), display.itemYaw());
            } finally {
                pose.popPose();
            }
        }
    }
}
