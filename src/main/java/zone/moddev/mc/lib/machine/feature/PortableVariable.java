/*
 * Addresses one variable of one processor's portable data on a specific item type, so code can
 * read or write carriers without a live processor. declare registers the variable in a
 * ProcessorState as portable and attaches this address. read, write and stack go through
 * PortableData with the codec; items of another kind fall back to the initial value. The copy
 * operator runs at every boundary (construction, declare, read, write and cache return), so
 * callers never share a value with the stored baseline or the cache. Reader memoizes decoded
 * values per CustomData instance and evicts the oldest first.
 */
package zone.moddev.mc.lib.machine.feature;

import com.mojang.serialization.Codec;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import zone.moddev.mc.lib.api.entity.EntitySnapshot;
import zone.moddev.mc.lib.api.entity.EntitySnapshotPolicy;

/** Shareable address for one declared variable in one processor of an item carrier. */
public final class PortableVariable<T> {
    /**
     * Resolved only when matches or stack runs.
     */
    private final Supplier<? extends Item> item;
    private final String processor;
    private final String name;
    private final Codec<T> codec;
    private final T initial;
    private final UnaryOperator<T> copy;
    /**
     * Null except when the policy overload of entity is used.
     */
    private final EntitySnapshotPolicy<?> entityPolicy;

    public PortableVariable(Supplier<? extends Item> item, String processor, String name, Codec<T> codec,
                            T initial, UnaryOperator<T> copy) {
        this(item, processor, name, codec, initial, copy, null);
    }

    private PortableVariable(Supplier<? extends Item> item, String processor, String name, Codec<T> codec,
                             T initial, UnaryOperator<T> copy, EntitySnapshotPolicy<?> entityPolicy) {
        this.item = Objects.requireNonNull(item);
        this.processor = Objects.requireNonNull(processor);
        this.name = Objects.requireNonNull(name);
        // The name must be identifier-like: "fuel_2" is accepted, while "2fuel" and "a-b" are
        // rejected. The processor only has to be non-blank.
        if (processor.isBlank() || !name.matches("[a-zA-Z_][a-zA-Z0-9_]*"))
            throw new IllegalArgumentException("Invalid portable variable address");
        this.codec = Objects.requireNonNull(codec);
        this.copy = Objects.requireNonNull(copy);
        // The initial value is copied once, so later changes to the caller's object do not move
        // the baseline used by hasContent.
        this.initial = copy.apply(Objects.requireNonNull(initial));
        this.entityPolicy = entityPolicy;
    }

    /** Declare an entity slot. The default is the shared EntitySnapshot.EMPTY value. */
    public static PortableVariable<EntitySnapshot> entity(Supplier<? extends Item> item, String processor, String name) {
        return new PortableVariable<>(item, processor, name, EntitySnapshot.CODEC, EntitySnapshot.EMPTY,
                UnaryOperator.identity());
    }

    public String processor() {return processor;}

    /** Declare an entity slot with an explicit snapshot policy. */
    public static PortableVariable<EntitySnapshot> entity(Supplier<? extends Item> item, String processor,
                                                          String name, EntitySnapshotPolicy<?> policy) {
        return new PortableVariable<>(item, processor, name, EntitySnapshot.CODEC, EntitySnapshot.EMPTY,
                UnaryOperator.identity(), Objects.requireNonNull(policy));
    }

    /** The explicitly configured policy, or absent for a generic entity slot. */
    public Optional<EntitySnapshotPolicy<?>> entityPolicy() {return Optional.ofNullable(entityPolicy);}

    public ProcessorState.Declaration<T> declare(ProcessorState state) {
        // A fresh copy is passed as the default, so the state's default and this object's baseline
        // stay separate.
        return state.value(name, codec, copy.apply(initial), copy).portable().reference(this);
    }
    public boolean matches(ItemStack stack) {return !stack.isEmpty() && stack.is(item.get());}
    public T read(ItemStack stack) {
        // An empty or foreign stack yields a copy of initial without consulting PortableData. A
        // matching stack is decoded with a copied fallback, and the result is copied again before
        // it is returned.
        return copy.apply(matches(stack) ? PortableData.read(stack, processor, name, codec, copy.apply(initial)) : initial);
    }

    /** True only when this carrier has data differing from the variable's declared baseline. */
    public boolean hasContent(ItemStack stack) {return !Objects.equals(read(stack), initial);}

    /**
     * Throws rather than write data onto a stack of another item; a null value throws
     * NullPointerException.
     */
    public void write(ItemStack stack, T value) {
        if (!matches(stack)) throw new IllegalArgumentException("Wrong item for portable variable");
        PortableData.write(stack, processor, name, codec, copy.apply(Objects.requireNonNull(value)));
    }

    /**
     * Builds a new stack of the item and writes the value into it.
     */
    public ItemStack stack(T value) {var stack = new ItemStack(item.get()); write(stack, value); return stack;}
    public Reader reader() {return reader(1);}
    public Reader reader(int capacity) {return new Reader(capacity);}

    /** Bounded cache keyed by item component identity; not thread-safe. */
    public final class Reader {
        private final int capacity;
        /**
         * Identity keys mean a hit needs the same component object, not merely equal content.
         * Every non-matching stack, and any matching stack without custom data, shares the
         * CustomData.EMPTY slot.
         */
        private final Map<CustomData, T> values = new IdentityHashMap<>();
        private final Deque<CustomData> order = new ArrayDeque<>();
        private Reader(int capacity) {
            // The capacity must be 1 to 256; reader() uses 1.
            if (capacity < 1 || capacity > 256) throw new IllegalArgumentException("Reader capacity must be 1..256");
            this.capacity = capacity;
        }
        public T read(ItemStack stack) {
            var key = matches(stack) ? stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY) : CustomData.EMPTY;
            var value = values.get(key);
            // On a miss the value is decoded through the outer read and its key is appended, then
            // the oldest keys are dropped until the size fits. For example, with capacity 2, keys
            // A, B and C leave B and C cached. Keys are appended only on a miss, so the deque
            // holds no duplicates.
            if (value == null) {
                value = PortableVariable.this.read(stack);
                values.put(key, value);
                order.addLast(key);
                while (order.size() > capacity) values.remove(order.removeFirst());
            }
            // A copy is returned, so callers cannot alter the cached value.
            return copy.apply(value);
        }
        public void clear() {values.clear(); order.clear();}
    }
}
