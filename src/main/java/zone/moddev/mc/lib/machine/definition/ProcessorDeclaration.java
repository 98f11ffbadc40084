/*
 * Wraps a StoredProcessor class named in a machine definition, checking at load time that it is
 * such a subclass with a public no-argument constructor. create builds a new, initialized instance
 * for a key and machine on each call. schema instead caches, per key, a read-only Processor built
 * once from a prototype that has no machine. That Processor exposes the prototype's key, state,
 * variables, redstone output ids, visual defaults and action ids without running anything.
 * Declarations compare equal by class alone.
 */
package zone.moddev.mc.lib.machine.definition;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import zone.moddev.mc.lib.api.redstone.IRedstoneOutput;
import zone.moddev.mc.lib.api.redstone.RedstoneOutput;
import zone.moddev.mc.lib.machine.feature.Processor;
import zone.moddev.mc.lib.machine.feature.ProcessorAction;
import zone.moddev.mc.lib.machine.feature.ProcessorMachine;
import zone.moddev.mc.lib.machine.feature.StoredProcessor;
import zone.moddev.mc.lib.machine.presentation.VisualVariables;

/**
 * A parsed processor implementation value.
 */
public final class ProcessorDeclaration {
    private final Class<? extends StoredProcessor> type;
    /**
     * Per-key schema cache; HashMap is not thread-safe, so it is touched only inside the
     * synchronized schema method.
     */
    private final Map<String, Processor<?>> schemas = new HashMap<>();

    public ProcessorDeclaration(Class<? extends StoredProcessor> type) {
        this.type = Objects.requireNonNull(type);
    }

    public Class<? extends StoredProcessor> type() {
        return type;
    }

    /**
     * The first call for a key creates the prototype with a null machine, so a processor type
     * whose initialize cannot accept that fails here; later calls return the same schema.
     */
    public synchronized Processor<?> schema(String key) {
        return schemas.computeIfAbsent(key, id -> new Schema(create(id, null)));
    }

    /**
     * The cast holds because schemas only ever stores Schema instances.
     */
    public List<String> redstoneOutputIds(String key) {
        return ((Schema) schema(key)).redstoneOutputIds;
    }

    /**
     * Processor view of one prototype: its mutating methods throw, and it always reports idle,
     * unpaused and not processing.
     */
    private static final class Schema implements Processor<net.minecraft.nbt.CompoundTag> {
        private final StoredProcessor prototype;
        private final List<String> redstoneOutputIds;
        private final Map<String, Object> visuals;
        private final Map<net.minecraft.resources.ResourceLocation, ProcessorAction> actions;

        Schema(StoredProcessor prototype) {
            this.prototype = prototype;
            // Redstone output ids are read once here; a prototype that does not implement
            // IRedstoneOutput yields an empty list.
            this.redstoneOutputIds = prototype instanceof IRedstoneOutput provider
                ? provider.redstoneOutputs().stream().map(RedstoneOutput::id).toList()
                : List.of();
            // Visual variable defaults are snapshotted from the prototype's own definitions.
            var builder = new VisualVariables.Builder();
            prototype.defineVisualVariables(builder);
            this.visuals = builder.build().defaults();
            var declarations = new LinkedHashMap<net.minecraft.resources.ResourceLocation, ProcessorAction>();
            // Only action ids are kept: each gets a check that returns false and a handler that
            // reports unavailable, so nothing acts through the schema.
            prototype.actions().keySet().forEach(id -> declarations.put(id, new ProcessorAction((state, context) -> false, (state, context) -> ProcessorAction.Result.unavailable())));
            this.actions = Map.copyOf(declarations);
        }

        @Override
        public String key() {
            return prototype.key();
        }

        @Override
        public net.minecraft.core.Direction placementFacing(net.minecraft.world.item.context.BlockPlaceContext context, net.minecraft.core.Direction suggested) {
            return prototype.placementFacing(context, suggested);
        }

        @Override
        public com.mojang.serialization.Codec<net.minecraft.nbt.CompoundTag> codec() {
            // State is exposed as the raw CompoundTag, so the plain tag codec suffices.
            return net.minecraft.nbt.CompoundTag.CODEC;
        }

        @Override
        public net.minecraft.nbt.CompoundTag state() {
            // Unlike visuals and actions, state and variables are read live from the prototype.
            return prototype.state();
        }

        @Override
        public void restore(net.minecraft.nbt.CompoundTag state) {
            throw new UnsupportedOperationException("Processor schema is read-only");
        }

        @Override
        public boolean paused() {
            return false;
        }

        @Override
        public void setPaused(boolean paused) {
            throw new UnsupportedOperationException("Processor schema is read-only");
        }

        @Override
        public boolean processing() {
            return false;
        }

        @Override
        public Processor.ProcessState executionStatus() {
            return Processor.ProcessState.IDLE;
        }

        @Override
        public Map<String, Object> variableDefaults() {
            return prototype.variableDefaults();
        }

        @Override
        public Object variable(String name) {
            return prototype.variable(name);
        }

        @Override
        public Optional<zone.moddev.mc.lib.machine.feature.PortableVariable<?>> portableVariable(String name) {
            return prototype.portableVariable(name);
        }

        @Override
        public Map<net.minecraft.resources.ResourceLocation, ProcessorAction> actions() {
            return actions;
        }

        @Override
        public void defineVisualVariables(VisualVariables.Builder builder) {
            // Each default is registered with a supplier that always returns that same value.
            visuals.forEach((name, value) -> builder.add(name, value, () -> value));
        }
    }

    @Override
    public boolean equals(Object other) {
        // Only the class is compared, so two declarations of one type are equal even when their
        // schema caches differ.
        return other instanceof ProcessorDeclaration declaration && type.equals(declaration.type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return "ProcessorDeclaration[type=" + type + "]";
    }

    public static ProcessorDeclaration load(String name, ClassLoader loader) {
        try {
            // Class.forName with initialize false loads the class without running static
            // initializers. asSubclass throws ClassCastException for other types, and
            // getConstructor throws NoSuchMethodException when there is no public no-argument
            // constructor; both become IllegalArgumentException.
            Class<? extends StoredProcessor> type = Class.forName(name, false, loader).asSubclass(StoredProcessor.class);
            type.getConstructor();
            return new ProcessorDeclaration(type);
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new IllegalArgumentException("Invalid processor class: " + name, ex);
        }
    }

    public StoredProcessor create(String key, ProcessorMachine machine) {
        try {
            // Each call constructs a new instance; exceptions thrown by the constructor arrive
            // wrapped as reflective exceptions and are rethrown as IllegalArgumentException.
            StoredProcessor processor = type.getConstructor().newInstance();
            processor.initialize(key, machine);
            return processor;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot instantiate processor: " + type.getName(), ex);
        }
    }
}
