/*
 * Describes one recipe card of fixed width and height, drawn with its top-left corner at 0,0. The
 * default draw paints the background, then each item with its count and durability decorations.
 * The default tooltip looks first at explicit regions and then at 16 by 16 item slots. Item, Fluid
 * and Tooltip copy their stacks and lists when built, so later changes by the caller do not reach
 * them.
 */
package zone.moddev.mc.lib.gui.client.recipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import zone.moddev.mc.lib.gui.layout.Rect;

public interface RecipePresentation {
    int width();

    int height();

    void drawBackground(GuiGraphics graphics);

    List<Item> items();

    default List<Fluid> fluids() {
        return List.of();
    }

    default List<Tooltip> tooltips() {
        return List.of();
    }

    default void draw(GuiGraphics graphics) {

        drawBackground(graphics);
        for (var item : items()) {
            graphics.renderItem(item.stack(), item.x(), item.y());
            graphics.renderItemDecorations(Minecraft.getInstance().font, item.stack(), item.x(), item.y());
        }
        // Fluids are not drawn here.
    }

    default List<Component> tooltip(double x, double y) {

        // Explicit tooltip regions take precedence over item slots.
        for (var area : tooltips()) {
            if (area.bounds().contains(x, y)) {
                // The first matching region wins, so overlapping regions resolve in list order.
                return area.lines();
            }
        }

        // Fall back to the item slot: its name followed by the supplied lines.
        for (var item : items()) {
            // Item slots are treated as 16 by 16 squares at the item's position; the first slot
            // under the pointer supplies the tooltip.
            if (new Rect(item.x(), item.y(), 16, 16).contains(x, y)) {
                var lines = new ArrayList<Component>();
                lines.add(item.stack().getHoverName());
                lines.addAll(item.tooltip());
                return List.copyOf(lines);
            }
        }
        return List.of();
    }

    enum Role {INPUT, OUTPUT, CATALYST, RENDER_ONLY}

    record Item(int x, int y, ItemStack stack, Role role, List<Component> tooltip) {
        public Item {

            stack = stack.copy();
            tooltip = List.copyOf(tooltip);
        }
    }

    record Fluid(FluidStack stack, Role role) {
        public Fluid {
            stack = stack.copy();
        }
    }

    record Tooltip(Rect bounds, List<Component> lines) {
        public Tooltip {
            lines = List.copyOf(lines);
        }
    }
}
