/*
 * Extends the default tank behaviour with an optional drain valve drawn just below the gauge.
 * drainBounds derives the valve rectangle from the gauge bounds, and drawing, hit reporting,
 * clicks and tooltips all recompute it the same way, so they agree. With no drain button,
 * overDrain is false: clicks fall back to the default behaviour and the tooltip is empty. A click
 * on the valve sends a click action only for a filled tank. The valve's opacity and its tooltip
 * hint reflect whether the drain is open.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;

import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.FluidTankElement;

/**
 * Adds the drain button below a tank gauge.
 *
 * <p>The drain is drawn outside the gauge rectangle and reported as an
 * additional hit area with its own click handling and tooltip.
 */
final class FluidTankBehavior extends DefaultElementBehavior {
    private static final int DRAIN_WIDTH = 11;
    private static final int DRAIN_HEIGHT = 10;
    private final FluidTankElement tank;

    FluidTankBehavior(FluidTankElement tank, ElementAccess access) {
        super(access);
        this.tank = tank;
    }

    /**
     * Centres the 11-wide valve under the gauge and hangs it from the gauge's bottom edge. A gauge
     * at x 20 with width 18 gives x 20 + 7/2 = 23.
     */
    private static Rect drainBounds(Rect gauge) {
        return new Rect(
                gauge.x() + (gauge.width() - DRAIN_WIDTH) / 2,
                gauge.bottom(),
                DRAIN_WIDTH,
                DRAIN_HEIGHT);
    }

    static void drawDrain(FluidTankElement tank, ElementRenderers.Context context) {
        if (!tank.drainButton()) {
            return;
        }
        Rect valve = drainBounds(context.bounds());
        boolean open = tank.drainOpen(context.access().state());
        boolean hovered = valve.contains(context.mouseX(), context.mouseY());
        // An open valve is fully opaque, a hovered closed one is drawn at 0.8, and an idle closed
        // one at 0.35.
        float opacity = open ? 1.0F : hovered ? 0.8F : 0.35F;
        GuiGraphics graphics = context.graphics();
        // Flushing first draws anything already batched at full colour, so the tint reaches only
        // the valve. The finally block restores full white even if drawing throws.
        graphics.flush();
        graphics.setColor(1.0F, 1.0F, 1.0F, opacity);
        try {
            ElementDrawing.sprite(graphics, "icon_tank_drain", valve);
        } finally {
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    @Override
    public Optional<Rect> additionalHitBounds() {
        return tank.drainButton() ? Optional.of(drainBounds(access.bounds())) : Optional.empty();
    }

    @Override
    public ElementBehavior.Click mouseClicked(double x, double y, int button) {
        if (!overDrain(x, y)) {
            return super.mouseClicked(x, y, button);
        }
        // Only a filled tank has anything to drain. An empty tank still
        // consumes the click so the drain area has button affordance but does
        // not induce the element's ordinary click action.
        if (button == 0 && access.value() instanceof FluidStack fluid && !fluid.isEmpty()) {
            access.click(ElementActions.CLICK, button, 1);
        }
        return ElementBehavior.Click.CONSUME;
    }

    @Override
    public List<Component> tooltip(int x, int y) {
        if (!overDrain(x, y)) {
            return List.of();
        }
        ElementRenderAccess presentation = access.presentation();
        // The first server tooltip row is reused as the heading; the gold default name is used
        // when the server sent none.
        List<Component> tankRows = presentation.serverTooltip(tank);
        Component name = tankRows.isEmpty()
                ? tank.defaultTankName().copy().withStyle(ChatFormatting.GOLD)
                : tankRows.getFirst();
        if (access.value() instanceof FluidStack fluid && !fluid.isEmpty()) {
            return List.of(
                    name,
                    Component.translatable("screen.mmdlib.tank.contents", fluid.getAmount(), fluid.getHoverName()),
                    Component.translatable(tank.drainOpen(presentation.state())
                                    ? "screen.mmdlib.tank.drain.close"
                                    : "screen.mmdlib.tank.drain.open")
                            .withStyle(ChatFormatting.GRAY));
        }
        return List.of(name, Component.translatable("screen.mmdlib.tank.drain.empty"));
    }

    private boolean overDrain(double x, double y) {
        return tank.drainButton() && drainBounds(access.bounds()).contains(x, y);
    }
}
