/*
 * Client-side input, tooltip and drawing for a slot where the player picks a recipe, all driven by
 * a CompoundTag view read from presentation state. Clicks, scrolling, Escape, dismissal and
 * ingredient drops become Requests carrying an operation ("item", "browse", "close", "select",
 * "page"), submitted through send, which drops them while an earlier request is pending. View keys
 * such as "open", "rows", "page", "pages" and "chosen" decide what is drawn and hit-tested.
 * chooserBounds and choiceIndex hold the popup geometry that both input handling and renderChooser
 * use.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.RecipeSelectorElement;

/** Client behaviour for a recipe chooser slot. */
public final class RecipeSelectorBehavior implements ElementBehavior, IngredientDropHandler {
    /**
     * Static and shared by every instance; only render draws through it.
     */
    private static final GhostItems GHOSTS = new GhostItems();

    private final RecipeSelectorElement element;
    private final ElementAccess access;

    public RecipeSelectorBehavior(RecipeSelectorElement element, ElementAccess access) {
        this.element = element;
        this.access = access;
    }

    /**
     * Each handler rereads this, so every decision follows the latest state.
     */
    private CompoundTag view() {
        return access.presentation().state().get(element, RecipeSelectorElement.VIEW);
    }

    /**
     * Short-circuits so submit is never called while a request is pending; the false result then
     * lets callers such as shortcut report the key as unhandled.
     */
    private boolean send(String operation, String recipe, int page) {
        return !access.pending(element) && access.submit(RecipeSelectorElement.EDIT,
                new RecipeSelectorElement.Request(operation, recipe, page));
    }

    /**
     * Empty stacks never submit; otherwise the item's registry key is sent as the recipe argument
     * with page 0.
     */
    private boolean item(ItemStack icon) {
        return !icon.isEmpty()
                && send("item", BuiltInRegistries.ITEM.getKey(icon.getItem()).toString(), 0);
    }

    /**
     * Present only while open, which is why mouseClicked and tooltip call orElseThrow only after
     * checking "open".
     */
    @Override
    public Optional<Rect> overlayBounds() {
        var view = view();
        return view.getBoolean("open")
                ? Optional.of(chooserBounds(access.bounds(), access.presentation().viewport(), view))
                : Optional.empty();
    }

    /**
     * Sends close without checking whether the popup is open.
     */
    @Override
    public void dismissOverlay() {
        send("close", "", 0);
    }

    /** Chooser popup geometry shared by hit tests and rendering. */
    public static Rect chooserBounds(Rect slot, Rect viewport, CompoundTag view) {
        // At least one cell's width, so an empty row list still yields a popup. Example: 3 rows
        // over 2 pages give 3*18+4+24 = 82 wide.
        int choices = Math.max(1, view.getList("rows", Tag.TAG_COMPOUND).size());
        // Two 12-pixel strips, one per page arrow.
        int buttons = view.getInt("pages") > 1 ? 24 : 0;
        int width = choices * 18 + 4 + buttons;
        // Keeps the right edge inside the viewport; a popup wider than the viewport pins to its
        // left edge, because the upper bound is never below viewport.x().
        int x = Math.clamp(slot.x(), viewport.x(), Math.max(viewport.x(), viewport.right() - width));
        int y = slot.bottom() + 2;
        // Flips above the slot (22 high plus a 2 gap) when it would overflow the bottom, but never
        // above the viewport top.
        if (y + 22 > viewport.bottom()) {
            y = Math.max(viewport.y(), slot.y() - 24);
        }
        return new Rect(x, y, width, 22);
    }

    /**
     * Returns -1 outside the cells, including the 2-pixel border and arrow strips. Unlike
     * chooserBounds there is no minimum of one, so no rows means always -1.
     */
    private static int choiceIndex(Rect popup, CompoundTag view, double mouseX, double mouseY) {
        int firstX = popup.x() + 2 + (view.getInt("pages") > 1 ? 12 : 0);
        int choices = view.getList("rows", Tag.TAG_COMPOUND).size();
        if (mouseY < popup.y() + 2 || mouseY >= popup.bottom() - 2
                || mouseX < firstX || mouseX >= firstX + choices * 18) {
            return -1;
        }
        // The offset is non-negative here, so truncation floors. Example: popup.x 100 with 2 pages
        // gives firstX 114; mouseX 150 gives 36/18 = 2.
        return (int) (mouseX - firstX) / 18;
    }

    @Override
    public ElementBehavior.Click mouseClicked(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT && button != GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            return ElementBehavior.Click.PASS;
        }
        var view = view();
        // Right-click anywhere sends select with an empty id and is consumed.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            send("select", "", 0);
            return ElementBehavior.Click.CONSUME;
        }
        // On the slot: a carried stack chooses by item, otherwise the popup toggles.
        if (access.bounds().contains(mouseX, mouseY)) {
            if (!access.carried().isEmpty()) {
                item(access.carried().copy());
            } else {
                send(view.getBoolean("open") ? "close" : "browse", "", 0);
            }
            return ElementBehavior.Click.CONSUME;
        }
        // Outside the slot with the popup open: a cell selects its row id; any other point pages
        // when there are several pages.
        if (view.getBoolean("open")) {
            var popup = overlayBounds().orElseThrow();
            int row = choiceIndex(popup, view, mouseX, mouseY);
            if (row >= 0) {
                send("select", view.getList("rows", Tag.TAG_COMPOUND).getCompound(row).getString("id"), 0);
            } else if (view.getInt("pages") > 1) {
                // Left of popup.x()+14 (border plus left strip) goes back; everything else,
                // including the right border, goes forward. Page 0 going back gives -1 and is
                // ignored.
                int direction = mouseX < popup.x() + 14 ? -1 : 1;
                int page = view.getInt("page") + direction;
                if (page >= 0 && page < view.getInt("pages")) {
                    send("page", "", page);
                }
            }
        }
        // Consumed even when the popup is closed and the click missed the slot.
        return ElementBehavior.Click.CONSUME;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        var view = view();
        if (!view.getBoolean("open") || deltaY == 0) {
            return false;
        }
        // Scrolling up goes to the previous page; true is returned even at either end so the
        // scroll is not passed on.
        int direction = deltaY > 0 ? -1 : 1;
        int page = view.getInt("page") + direction;
        if (page >= 0 && page < view.getInt("pages")) {
            send("page", "", page);
        }
        return true;
    }

    @Override
    public boolean shortcut(int key, int scan, int modifiers) {
        // Handled only when open and the close request was actually submitted.
        return key == GLFW.GLFW_KEY_ESCAPE && view().getBoolean("open") && send("close", "", 0);
    }

    @Override
    public <T> List<IngredientDropHandler.Target<T>> targets(IngredientType<T> type, T ingredient) {
        // One target covering the slot, offered only for a non-empty item stack while nothing is
        // pending; its callback rechecks the dropped value and reuses item.
        return access.pending(element) || !(ingredient instanceof ItemStack item) || item.isEmpty()
                ? List.of()
                : List.of(new IngredientDropHandler.Target<>("recipe", access.bounds(),
                value -> value instanceof ItemStack stack && item(stack)));
    }

    /**
     * Without a loaded level there is no registry access, so the icon is empty.
     */
    private static ItemStack icon(CompoundTag entry) {
        var level = Minecraft.getInstance().level;
        return level == null ? ItemStack.EMPTY
                : ItemStack.parseOptional(level.registryAccess(), entry.getCompound("icon"));
    }

    private static Component name(CompoundTag entry) {
        ItemStack icon = icon(entry);
        // Falls back to the raw id when the icon cannot be built.
        return icon.isEmpty() ? Component.literal(entry.getString("id")) : icon.getHoverName();
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("screen.mmdlib.recipe_selector." + key, args);
    }

    private static Component reason(CompoundTag entry) {
        // Locale.ROOT keeps the translation key identical under every locale; "group" is the
        // argument.
        return text("reason." + entry.getString("reason").toLowerCase(Locale.ROOT), entry.getString("group"));
    }

    @Override
    public List<Component> tooltip(int mouseX, int mouseY) {
        var view = view();
        // The chosen entry is the default; a hovered row replaces it while open.
        CompoundTag entry = view.getCompound("chosen");
        if (view.getBoolean("open")) {
            var popup = overlayBounds().orElseThrow();
            int row = choiceIndex(popup, view, mouseX, mouseY);
            if (row >= 0) {
                entry = view.getList("rows", Tag.TAG_COMPOUND).getCompound(row);
            }
        }
        var lines = new ArrayList<Component>();
        lines.add(text("produce"));
        if (entry.isEmpty()) {
            // "none" when nothing is selected, "missing" when a selection exists but has no entry.
            lines.add(text(view.getString("selected").isEmpty() ? "none" : "missing"));
        }
        if (!entry.isEmpty()) {
            lines.add(name(entry));
            // Shift reveals the raw id.
            if (Screen.hasShiftDown()) {
                lines.add(Component.literal(entry.getString("id")));
            }
            lines.add(text("cost", entry.getLong("energy"), entry.getInt("time")));
            for (Tag requirement : entry.getList("costs", Tag.TAG_STRING)) {
                lines.add(Component.literal(requirement.getAsString()));
            }
            lines.add(reason(entry));
        }
        // When the active recipe differs from the selection, the name from "working" is shown, or
        // the raw active id if that is empty.
        if (!view.getString("active").isEmpty() && !view.getString("active").equals(view.getString("selected"))) {
            CompoundTag working = view.getCompound("working");
            lines.add(text("finishing", working.isEmpty() ? view.getString("active") : name(working)));
            lines.add(text("queued_help"));
        }
        lines.add(text("help"));
        return lines;
    }

    /** Renders the slot and the chosen recipe's ghost icon. */
    public static void render(RecipeSelectorElement element, ElementRenderers.Context context) {
        // Static, so it reads state through the render context instead of an instance's access.
        CompoundTag view = context.access().state().get(element, RecipeSelectorElement.VIEW);
        Rect bounds = context.bounds();
        context.graphics().blitSprite(ResourceLocation.parse("mmdlib:slot"),
                bounds.x(), bounds.y(), 18, 18);
        ItemStack icon = icon(view.getCompound("chosen"));
        if (!icon.isEmpty()) {
            GHOSTS.render(context.graphics(), icon, bounds.x() + 1, bounds.y() + 1, 0.5F);
        }
    }

    /** Renders the one-row page of choices. */
    public static void renderChooser(RecipeSelectorElement element, ElementRenderers.Context context) {
        var view = context.access().state().get(element, RecipeSelectorElement.VIEW);
        if (!view.getBoolean("open")) {
            return;
        }
        // Uses the geometry function that hit tests share.
        var popup = chooserBounds(context.bounds(), context.access().viewport(), view);
        var graphics = context.graphics();
        var rows = view.getList("rows", Tag.TAG_COMPOUND);
        graphics.pose().pushPose();
        // Raises depth for the whole popup; popPose at the end restores the transform.
        graphics.pose().translate(0, 0, 250);
        graphics.fill(popup.x(), popup.y(), popup.right(), popup.bottom(), 0xff404b50);
        // Same first-cell offset as choiceIndex, so highlights line up with hit tests.
        int firstX = popup.x() + 2 + (view.getInt("pages") > 1 ? 12 : 0);
        for (int row = 0; row < rows.size(); row++) {
            int x = firstX + row * 18;
            graphics.blitSprite(ResourceLocation.parse("mmdlib:slot"),
                    x, popup.y() + 2, 18, 18);
            graphics.renderItem(icon(rows.getCompound(row)), x + 1, popup.y() + 3);
            if (choiceIndex(popup, view, context.mouseX(), context.mouseY()) == row) {
                graphics.fill(x, popup.y() + 2, x + 18, popup.bottom() - 2, 0x4080e3ed);
            }
        }
        if (view.getInt("pages") > 1) {
            // Arrows sit in the 12-pixel strips reserved by chooserBounds.
            graphics.drawString(context.access().font(), "<", popup.x() + 3, popup.y() + 7, 0xff80e3ed, false);
            graphics.drawString(context.access().font(), ">", popup.right() - 9, popup.y() + 7, 0xff80e3ed, false);
        }
        graphics.pose().popPose();
    }
}
