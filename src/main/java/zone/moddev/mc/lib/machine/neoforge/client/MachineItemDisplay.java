/*
 * Draws an item taken from a machine variable flat against the face the machine points toward. The
 * value may be an ItemStack, drawn as a copy with count one, or an item id string; any other value
 * or an unknown id draws nothing. MachineEntityDisplays uses it as the item layer of its combined
 * block renderer.
 */
package zone.moddev.mc.lib.machine.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.machine.definition.ItemDisplay;
import zone.moddev.mc.lib.machine.neoforge.DefinedMachineEntity;

final class MachineItemDisplay implements BlockEntityRenderer<DefinedMachineEntity> {
    private final ItemDisplay display;

    MachineItemDisplay(ItemDisplay display) {
        this.display = display;
    }

    static ItemStack item(Object value) {
        if (value instanceof ItemStack stack) return stack.copyWithCount(1);
        // Empty strings, unparsable ids and ids missing from the item registry all give
        // ItemStack.EMPTY. For example, "minecraft:stick" gives a new one-item stick stack.
        if (value instanceof String name && !name.isEmpty()) {
            ResourceLocation id = ResourceLocation.tryParse(name);
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                return new ItemStack(BuiltInRegistries.ITEM.get(id));
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void render(DefinedMachineEntity machine, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        ItemStack stack = item(display.variable().read(machine));
        if (stack.isEmpty()) return;
        Direction facing = machine.facing();
        // The light passed in is replaced by light sampled from the block the face points into.
        // Without a level, the passed value is kept.
        if (machine.getLevel() != null) {
            light = LevelRenderer.getLightColor(
                    machine.getLevel(), machine.getBlockPos().relative(facing));
        }
        pose.pushPose();
        try {
            var offset = display.offset(facing);
            pose.translate(offset.x, offset.y, offset.z);
            // Vertical faces are tipped 90 degrees about X, with DOWN also turned 180 degrees
            // about Y. Horizontal faces turn by the negative of toYRot; for example, EAST (270)
            // turns -270 degrees.
            if (facing.getAxis().isVertical()) {
                pose.mulPose(Axis.YP.rotationDegrees(facing == Direction.UP ? 0.0F : 180.0F));
                pose.mulPose(Axis.XP.rotationDegrees(facing == Direction.UP ? -90.0F : 90.0F));
            } else {
                pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
            }
            // Width and height scale the item across the face, and the 0.001 depth flattens the
            // GUI-context model into a thin layer on the surface.
            pose.scale(display.width(), display.height(), 0.001F);
            Minecraft.getInstance().getItemRenderer().renderStatic(
                    stack, ItemDisplayContext.GUI, light, overlay, pose, buffers,
                    machine.getLevel(), 0);
        } finally {
            pose.popPose();
        }
    }
}
