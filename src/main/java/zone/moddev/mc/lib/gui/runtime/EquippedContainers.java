/*
 * Describes item containers and equipment slots worn by a player, for use in screens. Discovery
 * goes through the Curios compatibility classes only when a mod with id curios is loaded, and
 * returns empty results otherwise. A Source pairs a stack and its item handler with a Presentation
 * and a ContainerPolicy, and derives its final presentation from that policy. Presentation and
 * SlotInfo copy their text components both when built and when read, and cap row lists at 16.
 * Discovery caches one Snapshot per game tick.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;

public final class EquippedContainers {
    private EquippedContainers() {
    }

    public record Source(String key, ItemStack stack, IItemHandler items, Presentation presentation,
                         String selectionKey, ContainerPolicy policy) {
        /**
         * Only the policy is required here; a null presentation is replaced by a default in
         * presentation().
         */
        public Source {
            Objects.requireNonNull(policy);
        }

        public Source(String key, ItemStack stack, IItemHandler items, Presentation presentation,
                      String selectionKey) {
            this(key, stack, items, presentation, selectionKey, ContainerPolicy.STORAGE);
        }

        public Source(String key, ItemStack stack, IItemHandler items) {
            // With no presentation given, the key also serves as the selection key and the STORAGE
            // policy applies.
            this(key, stack, items, null, key);
        }

        /**
         * Takes the stored presentation, or the default built from the stack, then always replaces
         * its policy with policy.settings() and its gesture rows with the policy's instructions
         * for those settings.
         */
        public Presentation presentation() {
            var settings = policy.settings();
            return (presentation == null
                ? Presentation.container(stack) : presentation)
                .withPolicy(settings).withGestureRows(policy.instructions(settings));
        }
    }

    public record Presentation(Component title, Optional<ResourceLocation> icon,
                               int colour, List<Component> headings, List<Component> tabRows,
                               List<Component> openRows, List<Component> headerRows,
                               ContainerPolicy.Settings policy, List<Component> gestureRows) {
        public Presentation(Component title, Optional<ResourceLocation> icon,
                            int colour, List<Component> headings, List<Component> tabRows,
                            List<Component> openRows, List<Component> headerRows,
                            ContainerPolicy.Settings policy) {
            // Without explicit gesture rows, they come from ContainerPolicy.defaultInstructions
            // for the given policy settings.
            this(title, icon, colour, headings, tabRows, openRows,
                headerRows, policy, ContainerPolicy.defaultInstructions(policy));
        }

        public Presentation(Component title, Optional<ResourceLocation> icon,
                            int colour, List<Component> headings, List<Component> tabRows,
                            List<Component> openRows, List<Component> headerRows) {
            this(title, icon, colour, headings, tabRows, openRows,
                headerRows, ContainerPolicy.STORAGE.settings());
        }

        /**
         * Copies the title and every row list; a null title or null list fails here, and any list
         * longer than 16 rows throws IllegalArgumentException.
         */
        public Presentation {
            title = title.copy();
            icon = Objects.requireNonNull(icon);
            headings = copyRows(headings);
            tabRows = copyRows(tabRows);
            openRows = copyRows(openRows);
            headerRows = copyRows(headerRows);
            gestureRows = copyRows(gestureRows);
            Objects.requireNonNull(policy);
        }

        public Presentation withGestureRows(List<Component> rows) {
            // Keeps everything else and swaps only the gesture rows.
            return new Presentation(title, icon, colour, headings, tabRows,
                openRows, headerRows, policy, rows);
        }

        public List<Component> gestureRows() { return copyRows(gestureRows); }

        public Presentation withPolicy(ContainerPolicy.Settings policy) {
            // Goes through the constructor without gesture rows, so the current gesture rows are
            // dropped and recomputed from the new policy's defaults.
            return new Presentation(title, icon, colour, headings, tabRows,
                openRows, headerRows, policy);
        }

        /**
         * Like the other accessors, returns fresh copies rather than the stored components.
         */
        public Component title() {
            return title.copy();
        }

        public List<Component> headings() {
            return copyRows(headings);
        }

        public List<Component> tabRows() {
            return copyRows(tabRows);
        }

        public List<Component> openRows() {
            return copyRows(openRows);
        }

        public List<Component> headerRows() {
            return copyRows(headerRows);
        }

        /**
         * Default presentation: the stack's hover name as title, no icon, one tab row, one open
         * row, no headings or header rows, and the STORAGE policy.
         */
        public static Presentation container(ItemStack stack) {
            return new Presentation(stack.getHoverName(), Optional.empty(), 0xC5AA7B,
                List.of(), List.of(Component.translatable("screen.mmdlib.container.toggle")),
                List.of(Component.translatable("screen.mmdlib.container.store")), List.of());
        }
    }

    /**
     * Rejects more than 16 rows and copies each component; the cast turns the copies back into
     * Component so that toList yields an unmodifiable List<Component>.
     */
    private static List<Component> copyRows(List<Component> rows) {
        if (rows.size() > 16)
            throw new IllegalArgumentException("Too many container tooltip rows");
        return rows.stream().map(Component::copy).map(Component.class::cast).toList();
    }

    public record SlotInfo(String identifier, int index, boolean cosmetic, boolean available,
                           ResourceLocation icon, Component label, List<Component> tooltip,
                           Component placeholder) {
        public SlotInfo(String identifier, int index, boolean cosmetic,
                        boolean available, ResourceLocation icon) {
            // Label and the single tooltip row both default to the identifier text, and the
            // placeholder to a dash.
            this(identifier, index, cosmetic, available, icon,
                Component.literal(identifier), List.of(Component.literal(identifier)),
                Component.literal("-"));
        }

        public SlotInfo {
            label = label.copy();
            tooltip = copyRows(tooltip);
            placeholder = placeholder.copy();
            // The identifier must be non-blank and at most 128 characters, and the index must fall
            // in 0..4095.
            if (identifier.isBlank() || identifier.length() > 128
                || index < 0 || index >= 4096)
                throw new IllegalArgumentException("Invalid equipment slot");
        }

        public Component label() { return label.copy(); }
        public List<Component> tooltip() { return copyRows(tooltip); }
        public Component placeholder() { return placeholder.copy(); }
    }

    public interface DescribedHandler extends IItemHandler {
        SlotInfo describe(int index);
        /**
         * By default every slot except a cosmetic one accepts quick insertion.
         */
        default boolean quickInsert(int slot) { return !describe(slot).cosmetic(); }
    }

    public record Snapshot(List<Source> containers, List<Source> equipment) {
        /**
         * List.copyOf makes both lists unmodifiable and rejects null entries.
         */
        public Snapshot { containers = List.copyOf(containers); equipment = List.copyOf(equipment); }
    }

    /** Caches the scanned snapshot for the current game tick. */
    public static final class Discovery {
        private final LongSupplier clock;
        private final Supplier<Snapshot> scan;
        private long tick = Long.MIN_VALUE;
        private Snapshot snapshot;

        /**
         * Uses the player's level game time as the clock; the package-private constructor lets
         * both the clock and the scan be supplied.
         */
        public Discovery(Player player) { this(player.level()::getGameTime, scanner(player)); }
        Discovery(LongSupplier clock, Supplier<Snapshot> scan) {
            this.clock = clock; this.scan = scan;
        }
        /**
         * Rescans when nothing is cached or the clock has moved on, so repeated calls within one
         * tick return the same Snapshot instance.
         */
        public Snapshot get() {
            long now = clock.getAsLong();
            if (snapshot == null || tick != now) { snapshot = scan.get(); tick = now; }
            return snapshot;
        }
        /**
         * Forces a rescan on the next get, even within the same tick.
         */
        public void invalidate() { snapshot = null; }
        private static Supplier<Snapshot> scanner(Player player) {
            // One ENDER_EYE stack is made per Discovery and passed as the identity argument to
            // every scan it performs.
            var identity = new ItemStack(Items.ENDER_EYE);
            return () -> EquippedContainers.discover(player, identity);
        }
    }

    private static Snapshot discover(Player player, ItemStack identity) {
        // The compatibility class is only reached after the loaded-mod check, so without Curios no
        // scan runs.
        if (!ModList.get().isLoaded("curios")) return new Snapshot(List.of(), List.of());
        return zone.moddev.mc.lib.compat.curios.CuriosEquipment.discover(player, identity);
    }

    public static List<Source> equipment(Player player, ItemStack identity) {
        if (!ModList.get().isLoaded("curios")) return List.of();
        return zone.moddev.mc.lib.compat.curios.CuriosEquipment.find(player, identity);
    }

    public static List<Source> find(Player player) {
        if (!ModList.get().isLoaded("curios")) return List.of();
        return zone.moddev.mc.lib.compat.curios.CuriosContainers.find(player);
    }
}
