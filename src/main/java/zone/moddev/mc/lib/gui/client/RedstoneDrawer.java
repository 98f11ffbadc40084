/*
 * Draws a side drawer for configuring the redstone behaviour of each of a machine's six faces, and
 * turns clicks, drags, scrolls and Escape into numbered requests to the menu's redstone component.
 * The drawing path always calls layout() first to get fresh tab and body bounds. It then draws the
 * face grid, the controls for the selected face's mode and an info panel. The tooltip is rebuilt
 * during each render and shown later by tooltip(). The range slider edits local preview bounds
 * only; the change is sent once, on mouse release. Wrapped text is cached and rebuilt when the
 * model revision, the shown values, the language or the font changes.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.api.redstone.RedstoneControl;
import zone.moddev.mc.lib.api.redstone.RedstoneOutput;
import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.RedstoneLayout;
import zone.moddev.mc.lib.gui.layout.SideDrawerLayout;
import zone.moddev.mc.lib.gui.runtime.RedstoneMenu;
import zone.moddev.mc.lib.gui.runtime.component.BuiltinMenuComponents;

public final class RedstoneDrawer extends Drawer {
    /**
     * Holds all face state (mode, bounds, source, inversion, signals, revision); every change goes
     * through its send(kind, face, column, value).
     */
    private final RedstoneMenu model;
    private final FaceConfigRenderer faces = new FaceConfigRenderer();
    /**
     * Indexed by the face number 0..5 used in every loop and layout call below.
     */
    private static final RelativeFace[] FACES = RelativeFace.values();
    private static final ResourceLocation DISABLED = ResourceLocation.parse("mmdlib:side_mode_disabled");
    private static final ResourceLocation BETWEEN = ResourceLocation.parse("mmdlib:icon_redstone_between");
    private static final ResourceLocation OUTSIDE = ResourceLocation.parse("mmdlib:icon_redstone_outside");
    private static final ResourceLocation REVERT = ResourceLocation.parse("mmdlib:icon_redstone_revert");
    private static final ResourceLocation REVERT_ON = ResourceLocation.parse("mmdlib:icon_redstone_revert_on");
    private static final ResourceLocation RUNNING = ResourceLocation.parse("mmdlib:icon_redstone_running");
    private static final ResourceLocation PAUSED = ResourceLocation.parse("mmdlib:icon_redstone_paused");
    private Language textLanguage;
    private Font textFont;
    /**
     * Cache keys for infoLines(); -1 forces the first call to build the lines.
     */
    private long infoRevision = -1;
    private int infoFace = -1;
    private int infoLow;
    private int infoHigh;
    private int infoSignal;
    /**
     * Source index the cached output name was built for; -2 differs from every index, including
     * -1, so the first EMIT render always builds it.
     */
    private int nameSource = -2;
    private List<FormattedCharSequence> cachedInfo = List.of();
    private List<FormattedCharSequence> cachedName = List.of();
    private Component outputName = Component.empty();
    private Rect tab;
    private Rect body;
    private List<Component> tooltip = List.of();
    private boolean handled;
    private static final float INFO_SCALE = 0.75F;
    private static final float SIGNAL_SCALE = 0.625F;
    /**
     * Pixels the area below the face grid is scrolled by; layout() keeps it between zero and the
     * overflow height.
     */
    private int editorScroll;
    /**
     * -1 means no drag; 0 is the lower handle and 1 the upper.
     */
    private int sliderHandle = -1;
    private int sliderFace;
    /**
     * Bounds shown while dragging, committed only by release().
     */
    private int previewLow;
    private int previewHigh;
    /**
     * Model revision when the drag began; any later revision cancels the drag in layout() and
     * blocks the send in release().
     */
    private long sliderRevision;

    public RedstoneDrawer(MachineScreen screen, DrawerDefinition metadata) {
        super(screen, metadata, IconSprite.item(() -> new ItemStack(Items.REDSTONE)), 0xC78181);
        model = screen.getMenu().components().get(BuiltinMenuComponents.REDSTONE);
    }

    /**
     * Called before every use of tab or body, so bounds always match the current open state and
     * content height. Example of the clamp: content 160 px in a 120 px body allows scroll 0..40.
     */
    void layout() {
        if (sliderHandle >= 0 && (!model.faceAvailable(sliderFace) || model.revision() != sliderRevision))
            sliderHandle = -1;
        tab = super.tabBounds();
        if (!model.open()) return;
        var height = contentHeight();
        body = contentBounds(112, height, SideDrawerLayout.HeightLimit.SCREEN);
        editorScroll = Math.clamp(editorScroll, 0, Math.max(0, height - body.height()));
    }

    /**
     * RedstoneLayout rectangles are relative to the drawer body; this moves them to screen space
     * without scrolling, as the face grid uses.
     */
    private Rect at(Rect rect) {
        return rect.offset(body.x(), body.y());
    }

    /**
     * Like at(), but shifted by the scroll, for controls below the grid.
     */
    private Rect controlAt(Rect rect) {
        return at(rect).offset(0, -editorScroll);
    }

    /**
     * While a handle is held, the preview bounds replace the model's stored ones.
     */
    private int low() {
        return sliderHandle >= 0 ? previewLow : model.lower(model.selected());
    }

    private int high() {
        return sliderHandle >= 0 ? previewHigh : model.upper(model.selected());
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("screen.mmdlib.redstone." + key, args);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my) {
        layout();
        tooltip = List.of();
        drawFrame(g, tab, body, model.open());
        if (tab.contains(mx, my)) tooltip = List.of(text("title"));
        if (!model.open()) return;
        g.enableScissor(body.x(), body.y(), body.right(), body.bottom());
        for (var face = 0; face < 6; face++) {
            var r = at(RedstoneLayout.face(face));
            var mode = model.mode(face);
            if (!model.faceAvailable(face)) {
                FaceConfigRenderer.unavailable(g, r);
                if (r.contains(mx, my)) tooltip = List.of(
                        Component.translatable("screen.mmdlib.face." + FACES[face].getSerializedName()),
                        Component.translatable("screen.mmdlib.face.unavailable"));
                continue;
            }
            // Returns the neighbour description, reused as the second tooltip line.
            var neighbour = faces.render(g, r,
                    screen.getMenu().blockEntity, model.control.world(face),
                    mode == RedstoneControl.Mode.READ, mode == RedstoneControl.Mode.EMIT);
            if (mode == RedstoneControl.Mode.IGNORE) {
                g.pose().pushPose();
                // Raised in z so the disabled badge draws above the face render.
                g.pose().translate(0, 0, 200);
                g.blitSprite(DISABLED, r.x() + 1, r.y() + 1, 7, 7);
                g.pose().popPose();
            }
            if (mode != RedstoneControl.Mode.IGNORE) {
                var font = Minecraft.getInstance().font;
                var input = mode == RedstoneControl.Mode.READ;
                var strength = Integer.toString(input ? model.incoming(face) : model.outgoing(face));
                // Right-aligns the scaled number: a width of 12 becomes 7.5 px at 0.625, so x =
                // right - 9.5.
                var x = r.right() - font.width(strength) * SIGNAL_SCALE - 2;
                // Incoming strength goes at the bottom of the face, outgoing at the top.
                var y = input ? r.bottom() - 6 : r.y() + 2;

                g.pose().pushPose();
                g.pose().translate(x, y, 210);
                g.pose().scale(SIGNAL_SCALE, SIGNAL_SCALE, 1);
                // Four dark copies offset by one unit form an outline behind the coloured number
                // drawn last.
                g.drawString(font, strength, -1, 0, 0xFF182018, false);
                g.drawString(font, strength, 1, 0, 0xFF182018, false);
                g.drawString(font, strength, 0, -1, 0xFF182018, false);
                g.drawString(font, strength, 0, 1, 0xFF182018, false);
                g.drawString(font, strength, 0, 0, input ? 0xFFA6FF54 : 0xFFFFC36B, false);
                g.pose().popPose();

            }
            if (r.contains(mx, my)) tooltip = List.of(
                    Component.translatable("screen.mmdlib.face." + FACES[face].getSerializedName()),
                    neighbour,
                    text("mode." + mode.name().toLowerCase(Locale.ROOT)),
                    text("strength", model.incoming(face), model.outgoing(face)),
                    text("face.tip"));
        }
        // White frame around the selected face, drawn above the face renders.
        if (model.faceAvailable(model.selected())) {
            var selectedFace = at(RedstoneLayout.face(model.selected()));
            g.pose().pushPose();
            g.pose().translate(0, 0, 210);
            g.renderOutline(selectedFace.x() - 1, selectedFace.y() - 1,
                    selectedFace.width() + 2, selectedFace.height() + 2, 0xFFEEEEEE);
            g.pose().popPose();
        }
        renderControls(g, mx, my);
        renderInfo(g);
        g.disableScissor();
    }

    /**
     * Y offset from the body top at which the info panel starts. It is taller for READ because of
     * the toggle and the range bar.
     */
    private int settingsHeight() {
        return switch (model.mode(model.selected())) {
            case READ -> 115;
            case EMIT -> 102;
            default -> 74;
        };
    }

    private Component explanation() {
        var face = model.selected();
        if (!model.faceAvailable(face)) return Component.translatable("screen.mmdlib.face.unavailable");
        return switch (model.mode(face)) {
            case READ -> rangeExplanation()
                    .copy().append("\n").append(text("info.input", model.incoming(face)));
            case EMIT -> {
                var group = model.source(face);
                // A source index outside the output list counts as unconfigured.
                MutableComponent message = group >= 0 && group < model.control.outputs().size()
                        ? model.control.outputs().get(group).description().copy()
                        .append(model.inverted(face) ? text("source.reverted").copy().withStyle(ChatFormatting.DARK_RED) : Component.empty())
                        : text("info.unconfigured").copy();
                yield message.append("\n").append(text("info.output", model.outgoing(face)));
            }
            default -> text("info.ignore");
        };
    }

    /**
     * The order of checks decides the wording. Equal bounds come first, so 0..0 reads as "for 0"
     * rather than "at or below 0". Then the full 0..15 range, then an open end at 0 or 15.
     * Example: 0..5 gives at_or_below 5, or above 5 when outside is set.
     */
    private Component rangeExplanation() {
        var lower = low();
        var upper = high();
        var outside = model.outside(model.selected());
        if (lower == upper) return text(outside ? "info.except" : "info.for", lower);
        if (lower == 0 && upper == 15) return text(outside ? "info.never" : "info.always");
        if (lower == 0) return text(outside ? "info.above" : "info.at_or_below", upper);
        if (upper == 15) return text(outside ? "info.below" : "info.at_or_above", lower);
        return text(outside ? "info.outside" : "info.between", lower, upper);
    }

    /**
     * Any change of language or font instance drops both text caches, because wrapped lines depend
     * on them.
     */
    private void checkTextResources() {
        var language = Language.getInstance();
        var font = Minecraft.getInstance().font;
        if (language == textLanguage && font == textFont) return;
        textLanguage = language; textFont = font; infoRevision = -1; nameSource = -2;
    }

    /**
     * The cache key includes low()/high(), so the panel text follows the slider preview while
     * dragging.
     */
    private List<FormattedCharSequence> infoLines() {
        checkTextResources();
        var face = model.selected();
        var lower = low();
        var upper = high();
        var signal = switch (model.mode(face)) {
            case READ -> model.incoming(face);
            case EMIT -> model.outgoing(face);
            default -> 0;
        };
        if (infoRevision == model.revision() && infoFace == face && infoLow == lower
                && infoHigh == upper && infoSignal == signal) return cachedInfo;
        infoRevision = model.revision(); infoFace = face;
        infoLow = lower; infoHigh = upper; infoSignal = signal;
        var font = textFont;
        var lines = new ArrayList<FormattedCharSequence>();
        // Lines are wrapped at 125 font units; at INFO_SCALE that is about 94 px on screen, inside
        // the 102 px panel after its 4 px inset.
        if (model.faceAvailable(face)) lines.addAll(font.split(Component.translatable(
                        "screen.mmdlib.face." + FACES[model.selected()].getSerializedName())
                .withStyle(ChatFormatting.BOLD), 125));
        lines.addAll(font.split(explanation(), 125));
        return cachedInfo = List.copyOf(lines);
    }
    private int contentHeight() {
        // Example: READ with four info lines gives 115 + 32 + 13 = 160 px. This reads infoLines(),
        // so it also refreshes that cache.
        return settingsHeight() + infoLines().size() * 8 + 13;
    }

    private void renderInfo(GuiGraphics g) {
        // The first 73 px of the body hold the face grid; a body no taller has no room for the
        // panel.
        if (body.height() <= 73) return;
        var lines = infoLines();
        var x = body.x() + 5;
        var y = body.y() + settingsHeight() - editorScroll;
        var width = 102;
        // 8 px per line plus a 4 px margin above and below.
        var height = lines.size() * 8 + 8;
        // Restricts drawing to the area below the grid, so scrolled content never covers the
        // faces.
        g.enableScissor(body.x(), body.y() + 73, body.right(), body.bottom());
        g.fill(x, y, x + width, y + height, 0xFFD4BD62);
        g.renderOutline(x, y, width, height, 0xFF89752F);
        g.pose().pushPose();
        g.pose().translate(x + 4, y + 4, 0);
        g.pose().scale(INFO_SCALE, INFO_SCALE, 1);
        for (var i = 0; i < lines.size(); i++)
            g.drawString(Minecraft.getInstance().font, lines.get(i), 0, Math.round((i * 8) / INFO_SCALE), 0xFF3B3219, false);
        g.pose().popPose();
        g.disableScissor();
    }

    private void renderControls(GuiGraphics g, int mx, int my) {
        // Unavailable faces show no controls, only the unavailable text in the info panel.
        if (!model.faceAvailable(model.selected())) return;
        if (body.height() <= 73) return;
        g.enableScissor(body.x(), body.y() + 73, body.right(), body.bottom());
        var face = model.selected();
        if (model.mode(face) == RedstoneControl.Mode.READ) {
            var toggle = controlAt(RedstoneLayout.intervalMode());
            flat(g, toggle, mx, my);
            g.renderOutline(toggle.x(), toggle.y(), toggle.width(), toggle.height(), 0xFF715353);
            g.blitSprite(model.outside(face) ? OUTSIDE : BETWEEN,
                    toggle.x() + (toggle.width() - 32) / 2, toggle.y() + 2, 32, 12);
            if (toggle.contains(mx, my)) tooltip = List.of(text(model.outside(face) ? "outside" : "between"), text("interval.tip"));
            var bar = controlAt(RedstoneLayout.bar());
            // Splits the bar into 16 segments with rounded edges. For a 100 px bar, value 3 spans
            // round(18.75) = 19 to 25. Values the current range accepts are green.
            for (var value = 0; value < 16; value++) {
                var selected = RedstoneControl.matches(value, low(), high(), model.outside(face));
                g.fill(bar.x() + Math.round(value * bar.width() / 16F), bar.y(),
                        bar.x() + Math.round((value + 1) * bar.width() / 16F), bar.bottom(),
                        selected ? 0xFF30B84C : 0xFF654C4C);
            }
            // The lower bound's handle sits above the bar and the upper bound's below it, matching
            // the hit test in click().
            handle(g, bar, low(), true);
            handle(g, bar, high(), false);
            if (controlAt(RedstoneLayout.range()).contains(mx, my))
                tooltip = List.of(text("range.tip"), text("range.values", low(), high()));
        } else if (model.mode(face) == RedstoneControl.Mode.EMIT) {
            var revert = controlAt(RedstoneLayout.revert());
            flat(g, revert, mx, my);
            g.renderOutline(revert.x(), revert.y(), revert.width(), revert.height(),
                    model.inverted(face) ? 0xFFFFDF75 : 0xFF715353);
            g.blitSprite(model.inverted(face) ? REVERT_ON : REVERT,
                    revert.x() + 2, revert.y() + 2, 14, 14);
            if (revert.contains(mx, my))
                tooltip = List.of(text(model.inverted(face) ? "revert.on" : "revert.off"));
            var r = controlAt(RedstoneLayout.group());
            flat(g, r, mx, my);
            var index = model.source(face);
            RedstoneOutput group = index >= 0 && index < model.control.outputs().size()
                    ? model.control.outputs().get(index) : null;
            // Uses the output's sprite if it has one, otherwise a swatch of its colour made
            // opaque.
            if (group != null && group.sprite().isPresent())
                g.blitSprite(group.sprite().get(), r.x() + 2, r.y() + 2, 14, 14);
            else
                g.fill(r.x() + 3, r.y() + 3, r.x() + 13, r.bottom() - 3,
                        group == null ? 0xFF777777 : 0xFF000000 | group.colour());
            checkTextResources();
            // Rebuilt only when the source index changes or checkTextResources() resets
            // nameSource. The wrap width is divided by the scale so the drawn text spans r.width()
            // - 20 px.
            if (nameSource != index) {
                nameSource = index;
                outputName = group == null ? text("choose_group") : group.name();
                cachedName = textFont.split(outputName, (int) ((r.width() - 20) / SIGNAL_SCALE));
            }
            var font = textFont;
            var nameLines = cachedName;
            g.pose().pushPose();
            g.pose().translate(r.x() + 17, r.y() + (nameLines.size() > 1 ? 3 : 6), 0);
            g.pose().scale(SIGNAL_SCALE, SIGNAL_SCALE, 1);
            for (var line = 0; line < Math.min(2, nameLines.size()); line++)
                g.drawString(font, nameLines.get(line), 0, line * 10, 0xFF302820, false);
            g.pose().popPose();
            if (r.contains(mx, my)) tooltip = List.of(outputName, text("control.tip"));
        }
        g.disableScissor();
    }

    /**
     * Draws a 5 px block with a 1 px pointer toward the bar and a centred value label. It is
     * highlighted while this handle is being dragged.
     */
    private void handle(GuiGraphics g, Rect bar, int value, boolean lower) {
        var x = RedstoneLayout.signalX(bar, value);
        var y = lower ? bar.y() - 5 : bar.bottom() + 1;
        var colour = sliderHandle == (lower ? 0 : 1) ? 0xFFFFE395 : 0xFFE8D6AC;
        g.fill(x - 2, y, x + 3, y + 4, colour);
        g.fill(x, lower ? y + 4 : y - 1, x + 1, lower ? y + 5 : y, colour);
        var text = Integer.toString(value);
        var width = Minecraft.getInstance().font.width(text) * INFO_SCALE;
        smallText(g, Component.literal(text), x - width / 2F,
                lower ? bar.y() - 14 : bar.bottom() + 7, INFO_SCALE, 0xFF302820);
    }

    private void flat(GuiGraphics g, Rect r, int mx, int my) {
        g.fill(r.x(), r.y(), r.right(), r.bottom(), r.contains(mx, my) ? 0xFFD4AAAA : 0xFFBF9191);
    }

    private void smallText(GuiGraphics g, Component text, float x, float y, float scale, int colour) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(Minecraft.getInstance().font, text, 0, 0, colour, false);
        g.pose().popPose();
    }

    /**
     * Shows whatever render() chose for the last mouse position.
     */
    @Override public void tooltip(GuiGraphics g, int x, int y) {
        if (!tooltip.isEmpty()) g.renderComponentTooltip(Minecraft.getInstance().font, tooltip, x, y);
    }

    /**
     * Lays out first because callers may query bounds before the first render.
     */
    @Override public Rect tabBounds() {
        layout();
        return tab;
    }

    @Override public boolean open() {
        return model.open();
    }

    @Override public boolean pending() {
        return model.pending();
    }

    /**
     * Requests closing only when open and no request is waiting.
     */
    @Override public void close() {
        if (open() && !pending()) model.send(0, model.selected(), 0, 0);
    }

    @Override public Selection selection() {
        return new Selection("", model.selected());
    }

    /**
     * Returns false while a request is pending. When closed, it sends kind 0 and returns false.
     * Otherwise it reselects the saved face if it is available and not already selected.
     */
    @Override public boolean restore(Selection selection) {
        if (pending()) return false;
        if (!open()) {
            model.send(0, 0, 0, 0);
            return false;
        }
        if (model.faceAvailable(selection.offset()) && model.selected() != selection.offset())
            model.send(1, selection.offset(), 0, 0);
        activated();
        return true;
    }

    @Override public void resized() {
        // Screen coordinates change on resize, so an active drag would map to wrong values.
        sliderHandle = -1;
        handled = false;
    }

    @Override protected void drawIcon(GuiGraphics g, Rect tab) {
        super.drawIcon(g, tab);
        // Adds a paused or running badge at the icon's bottom-right corner when the model reports
        // watching.
        if (model.watching()) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            g.blitSprite(model.paused() ? PAUSED : RUNNING, tab.right() - 9, tab.bottom() - 9, 7, 7);
            g.pose().popPose();
        }
    }

    @Override
    public List<Rect> exclusions() {
        layout();
        // When open, the rail joining tab and body and the body itself are excluded, instead of
        // just the tab.
        return model.open() ? List.of(SideDrawerLayout.rail(tab, body), body) : List.of(tab);
    }

    @Override public boolean contains(double x, double y) {
        layout();
        return tab.contains(x, y) || model.open() && (body.contains(x, y)
                || SideDrawerLayout.rail(tab, body).contains(x, y));
    }

    /**
     * Kinds 0 and 1 are recorded with remember() only when the model accepts the request. The
     * first argument is true for a face selection, and for kind 0 when the model reports closed
     * after the send.
     */
    private void send(int kind, int face, int column, int value) {
        if (model.send(kind, face, column, value)) {
            if (kind == 0 || kind == 1)
                remember(kind != 0 || !model.open(), new Selection("", face));
            if (kind == 0 && !model.open()) activated();
        }
    }

    /**
     * Order matters: clicks on other tabs and outside the drawer fall through. Then buttons other
     * than left and right, or any click while a request is pending, are swallowed. After that come
     * the tab, the faces and the controls.
     */
    @Override public boolean click(double x, double y, int button) {
        if (otherTab(x, y)) return false;
        if (!contains(x, y)) return false;
        if (button < 0 || button > 1 || model.pending()) {
            handled = true; return true;
        }
        if (tab.contains(x, y)) {
            // Kind 0 serves both to open (from a closed drawer) and to close, as in close() and
            // key().
            send(0, model.selected(), 0, 0);
            handled = true; return true;
        }
        if (!model.open()) return false;
        var face = model.selected();
        for (var i = 0; i < 6; i++) {
            if (at(RedstoneLayout.face(i)).contains(x, y)) {
                if (!model.faceAvailable(i)) {
                    handled = true; return true;
                }
                if (i != face) send(1, i, 0, 0);
                else send(2, face, 0, Math.floorMod(model.mode(face).ordinal() + (button == 0 ? 1 : -1), 3));
                handled = true; return true;
            }
        }
        // Clicks on grid gaps, below the body or on an unavailable face's settings are consumed
        // without effect.
        if (!model.faceAvailable(face) || y < body.y() + 73 || y >= body.bottom()) {
            handled = true; return true;
        }
        if (model.mode(face) == RedstoneControl.Mode.READ) {
            if (controlAt(RedstoneLayout.intervalMode()).contains(x, y))
                send(3, face, 0, model.outside(face) ? 0 : 1);
            else if (button == 0 && controlAt(RedstoneLayout.range()).contains(x, y)) {
                var bar = controlAt(RedstoneLayout.bar());
                previewLow = model.lower(face);
                previewHigh = model.upper(face);
                // Above the bar picks the lower handle and below it the upper. On the bar the
                // nearer handle wins, ties going to the lower, so equal bounds start by dragging
                // the lower one.
                sliderHandle = y < bar.y() ? 0 : y >= bar.bottom() ? 1
                        : Math.abs(x - RedstoneLayout.signalX(bar, previewLow))
                        <= Math.abs(x - RedstoneLayout.signalX(bar, previewHigh)) ? 0 : 1;
                sliderFace = face;
                sliderRevision = model.revision();
                updateSlider(x);
            }
        } else if (model.mode(face) == RedstoneControl.Mode.EMIT
                && controlAt(RedstoneLayout.revert()).contains(x, y))
            send(7, face, 0, model.inverted(face) ? 0 : 1);
        else if (model.mode(face) == RedstoneControl.Mode.EMIT
                && controlAt(RedstoneLayout.group()).contains(x, y)) {
            var count = model.control.outputs().size();
            // Cycles the output group modulo the count. From index -1, a left click gives 0 and a
            // right click gives floorMod(-2, count).
            if (count > 0)
                send(5, face, 0, Math.floorMod(model.source(face) + (button == 0 ? 1 : -1), count));
        }
        handled = true; return true;
    }

    @Override public boolean scroll(double x, double y, double amount) {
        // Scrolling is swallowed during a drag so the bar stays under the cursor.
        if (sliderHandle >= 0) return true;
        if (contains(x, y) && model.open()) {
            // 12 px per wheel step; negative amounts scroll the content up.
            editorScroll = Math.clamp(editorScroll + (amount < 0 ? 12 : -12), 0,
                    Math.max(0, contentHeight() - body.height()));
            return true;
        }
        return false;
    }

    @Override public boolean key(int key, int scan, int modifiers) {
        // Key 256 is GLFW Escape. It first cancels a drag and discards the preview, and only with
        // no drag closes the drawer.
        if (key == 256 && sliderHandle >= 0) {
            sliderHandle = -1;
            handled = false;
            return true;
        }
        if (key == 256 && model.open() && !model.pending()) {
            send(0, model.selected(), 0, 0);
            return true;
        }
        return false;
    }

    /**
     * Moving one handle past the other pushes the other along so low never exceeds high. Example:
     * bounds 4..9 with the lower handle dragged to 12 give 12..12.
     */
    private void updateSlider(double x) {
        var bar = controlAt(RedstoneLayout.bar());
        var value = RedstoneLayout.signalAt(bar, x);
        if (sliderHandle == 0) {
            previewLow = value; previewHigh = Math.max(previewHigh, value);
        } else {
            previewHigh = value; previewLow = Math.min(previewLow, value);
        }
    }

    @Override public boolean drag(double x, double y, int button, double dx, double dy) {
        layout();
        if (sliderHandle >= 0 && button == 0) updateSlider(x);
        // Reports whether the press was consumed, so drags that began on the drawer stay with it.
        return handled;
    }

    @Override public boolean release(double x, double y, int button) {
        layout();
        if (sliderHandle >= 0) {
            // Releasing another button mid-drag is swallowed and the drag goes on.
            if (button != 0) return true;
            updateSlider(x);
            sliderHandle = -1;
            // Both bounds are packed into one value: low * 16 + high.
            if (model.open() && model.selected() == sliderFace
                    && model.revision() == sliderRevision
                    && model.mode(sliderFace) == RedstoneControl.Mode.READ)
                send(4, sliderFace, 0, previewLow * 16 + previewHigh);
        }
        // Clears the press flag so the next gesture starts fresh.
        var result = handled;
        handled = false;
        return result;
    }
}
