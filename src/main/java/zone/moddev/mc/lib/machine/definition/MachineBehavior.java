/*
 * Holds the validated behavior settings of a machine: processor declaration, stack size, physical
 * flags, hit-box shapes, displays, slot names, facing, comparator source, processor configurations
 * and feature declarations. The shorter constructors chain into one another, each filling one more
 * group of trailing components with defaults, until the canonical constructor is reached. That
 * constructor null-checks visualizers and facing, turns every list into an immutable copy, and
 * enforces the range-socket, stack-size and portable rules. feature looks up one feature
 * declaration by type, and Shape validates one hit box in 0..16 block coordinates.
 */
package zone.moddev.mc.lib.machine.definition;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.machine.feature.PortableProcessor;
import zone.moddev.mc.lib.machine.presentation.VisualizerStyle;

/**
 * Behavior settings of a machine definition.
 */
public record MachineBehavior(
        ProcessorDeclaration processor,
        int stackSize,
        boolean noOcclusion,
        boolean immovable,
        boolean portable,
        boolean drawers,
        List<MachineBehavior.Shape> shapes,
        ResourceLocation secondaryAction,
        EntityDisplay entityDisplay,
        ItemDisplay itemDisplay,
        VisualizerStyle visualizers,
        String gearboxSlot,
        String capacitorSlot,
        List<String> rangeSlots,
        String legacyUpgradeStorage,
        MachineFacing facing,
        /** The processor variable exposed by a block comparator. */
        String comparatorSource,
        List<ProcessorConfiguration> processors,
        List<MachineFeatureDefinition> features) {

    /**
     * Resolves through the eight-argument constructor down to the canonical one. It has no
     * processor, a stack size of 64 and only drawers set to true. It has no shapes, secondary
     * action, displays or slots. Visualizers and facing take their defaults, and the range slots,
     * processors and features are empty lists.
     */
    public static final MachineBehavior DEFAULT = new MachineBehavior(null, 64,
            false,
            false,
            false,
            true, List.of(), null);

    /**
     * Leaves out only the feature list, which becomes empty.
     */
    public MachineBehavior(ProcessorDeclaration processor, int stackSize, boolean noOcclusion,
                           boolean immovable, boolean portable, boolean drawers, List<Shape> shapes,
                           ResourceLocation secondaryAction, EntityDisplay entityDisplay, ItemDisplay itemDisplay, VisualizerStyle visualizers,
                           String gearboxSlot, String capacitorSlot, List<String> rangeSlots,
                           String legacyUpgradeStorage, MachineFacing facing,
                           String comparatorSource, List<ProcessorConfiguration> processors) {
        this(processor, stackSize, noOcclusion, immovable, portable, drawers, shapes,
                secondaryAction, entityDisplay, itemDisplay, visualizers, gearboxSlot, capacitorSlot, rangeSlots,
                legacyUpgradeStorage, facing, comparatorSource, processors, List.of());
    }

    /**
     * Fills facing with MachineFacing.DEFAULT, leaves comparatorSource null and makes processors
     * empty, then chains to the eighteen-argument form.
     */
    public MachineBehavior(ProcessorDeclaration processor, int stackSize, boolean noOcclusion,
                           boolean immovable, boolean portable, boolean drawers, List<Shape> shapes,
                           ResourceLocation secondaryAction, EntityDisplay entityDisplay, ItemDisplay itemDisplay,
                           VisualizerStyle visualizers, String gearboxSlot, String capacitorSlot, List<String> rangeSlots,
                           String legacyUpgradeStorage) {
        this(processor, stackSize, noOcclusion, immovable, portable, drawers, shapes, secondaryAction,
                entityDisplay, itemDisplay, visualizers, gearboxSlot, capacitorSlot, rangeSlots, legacyUpgradeStorage,
                MachineFacing.DEFAULT, null, List.of());
    }

    /**
     * Uses VisualizerStyle.DEFAULT, no gearbox, capacitor or legacy storage, and no range slots.
     */
    public MachineBehavior(ProcessorDeclaration processor, int stackSize, boolean noOcclusion,
                           boolean immovable, boolean portable, boolean drawers, List<Shape> shapes,
                           ResourceLocation secondaryAction, EntityDisplay entityDisplay, ItemDisplay itemDisplay) {
        this(processor, stackSize, noOcclusion, immovable, portable, drawers, shapes, secondaryAction,
                entityDisplay, itemDisplay, VisualizerStyle.DEFAULT, null, null, List.of(), null);
    }

    /**
     * Leaves itemDisplay null.
     */
    public MachineBehavior(ProcessorDeclaration processor, int stackSize, boolean noOcclusion,
                           boolean immovable, boolean portable, boolean drawers, List<Shape> shapes,
                           ResourceLocation secondaryAction, EntityDisplay entityDisplay) {
        this(processor, stackSize, noOcclusion, immovable, portable, drawers, shapes, secondaryAction, entityDisplay, null);
    }

    /**
     * Leaves entityDisplay null; DEFAULT is built through this form.
     */
    public MachineBehavior(ProcessorDeclaration processor, int stackSize, boolean noOcclusion,
                           boolean immovable, boolean portable, boolean drawers, List<Shape> shapes,
                           ResourceLocation secondaryAction) {
        this(processor, stackSize, noOcclusion, immovable, portable, drawers, shapes, secondaryAction, null);
    }

    public MachineBehavior(
            ProcessorDeclaration processor,
            int stackSize,
            boolean noOcclusion,
            boolean immovable,
            boolean portable,
            boolean drawers,
            List<Shape> shapes,
            ResourceLocation secondaryAction,
            EntityDisplay entityDisplay,
            ItemDisplay itemDisplay,
            VisualizerStyle visualizers,
            String gearboxSlot,
            String capacitorSlot,
            List<String> rangeSlots,
            String legacyUpgradeStorage,
            MachineFacing facing,
            String comparatorSource,
            List<ProcessorConfiguration> processors,
            List<MachineFeatureDefinition> features) {
        // Every chained constructor passes non-null defaults for these, so a null here can only
        // come from a direct call to the canonical form.
        Objects.requireNonNull(visualizers);
        Objects.requireNonNull(facing);
        // List.copyOf throws NullPointerException for a null list or a null element, so these
        // lists and their entries must be non-null. Storing the copies keeps the record immutable.
        rangeSlots = List.copyOf(rangeSlots);
        processors = List.copyOf(processors);
        features = List.copyOf(features);
        // Comparing the HashSet size with the list size finds duplicates: ["a", "b", "a"] gives 2
        // against 3 and is rejected, and so is a tenth entry.
        if (rangeSlots.size() > 9 || new HashSet<>(rangeSlots).size() != rangeSlots.size())
            throw new IllegalArgumentException("Expected at most nine distinct range sockets");
        // Both ends are inclusive: 1 and 64 pass, while 0 and 65 fail.
        if (stackSize < 1 || stackSize > 64)
            throw new IllegalArgumentException("Stack size must be 1..64");
        // A null processor fails before type() is called. Otherwise the declared type must be
        // PortableProcessor or a subtype of it.
        if (portable && (processor == null || !PortableProcessor.class.isAssignableFrom(processor.type())))
            throw new IllegalArgumentException("Portable machines require a PortableProcessor");
        // Shapes are copied like the other lists, so a null list or a null entry fails here as
        // well.
        shapes = List.copyOf(shapes);
        // An explicit canonical constructor must assign every component exactly once. A new record
        // component therefore needs its own assignment here, and in the chained constructors as
        // well.
        this.processor = processor;
        this.stackSize = stackSize;
        this.noOcclusion = noOcclusion;
        this.immovable = immovable;
        this.portable = portable;
        this.drawers = drawers;
        this.shapes = shapes;
        this.secondaryAction = secondaryAction;
        this.entityDisplay = entityDisplay;
        this.itemDisplay = itemDisplay;
        this.visualizers = visualizers;
        this.gearboxSlot = gearboxSlot;
        this.capacitorSlot = capacitorSlot;
        this.rangeSlots = rangeSlots;
        this.legacyUpgradeStorage = legacyUpgradeStorage;
        this.facing = facing;
        this.comparatorSource = comparatorSource;
        this.processors = processors;
        this.features = features;
    }

    /** Returns one installed behavior feature declaration, if present. */
    public Optional<MachineFeatureDefinition> feature(ResourceLocation type) {
        // Scans in declaration order and returns the first declaration whose type matches. If
        // there is no match the Optional is empty, and later duplicates of a type are never
        // returned.
        return features.stream().filter(feature -> feature.type().equals(type)).findFirst();
    }

    /** One hit box element. */
    public record Shape(String id, String when, double x1, double y1, double z1, double x2, double y2, double z2) {
        /**
         * Coordinates are in sixteenths of a block: min corner (x1, y1, z1) and max corner (x2,
         * y2, z2).
         */
        public Shape {
            // The check is written as a negated conjunction so that NaN fails. Each minimum must
            // be strictly below its maximum, so x1 = 0, x2 = 16 passes, while x1 = x2 = 8 (zero
            // thickness) fails.
            if (!(x1 >= 0D && y1 >= 0D && z1 >= 0D && x2 <= 16D && y2 <= 16D && z2 <= 16D &&
                    x1 < x2 && y1 < y2 && z1 < z2))
                throw new IllegalArgumentException("Invalid machine shape: " + id);
        }
    }
}
