/*
 * Maps JEI ingredient types to the library's own IngredientType values. GLOBAL is seeded with item
 * stacks and fluid stacks. register enforces class compatibility and a one-to-one mapping,
 * rejecting a second use of either side. find returns empty for unmapped JEI types. Both methods
 * synchronize on the registry instance.
 */
package zone.moddev.mc.lib.client.jei;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.neoforge.NeoForgeTypes;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.client.IngredientType;
import zone.moddev.mc.lib.gui.client.IngredientTypes;

public final class JeiIngredientTypes {
    /**
     * Built during class initialization with the two built-in mappings.
     */
    public static final JeiIngredientTypes GLOBAL = builtins();

    private final Map<IIngredientType<?>, IngredientType<?>> types = new HashMap<>();
    /**
     * Holds the target ids already in use, so no two JEI types can map to the same target id.
     */
    private final Set<ResourceLocation> ids = new HashSet<>();

    private static JeiIngredientTypes builtins() {
        JeiIngredientTypes registry = new JeiIngredientTypes();
        registry.register(VanillaTypes.ITEM_STACK, IngredientTypes.ITEM);
        registry.register(NeoForgeTypes.FLUID_STACK, IngredientTypes.FLUID);
        return registry;
    }

    public synchronized <T> void register(IIngredientType<T> source, IngredientType<T> target) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(target);
        // The target's value class must be the JEI ingredient class or one of its supertypes. For
        // example, a target holding ItemStack accepts a JEI type whose class is ItemStack.
        if (!target.valueClass().isAssignableFrom(source.getIngredientClass())) {
            throw new IllegalArgumentException("Incompatible ingredient classes: " + target.id());
        }
        // Both checks run before any mutation, so a rejected call leaves the maps unchanged.
        if (types.containsKey(source) || ids.contains(target.id())) {
            throw new IllegalArgumentException("Duplicate JEI ingredient mapping: " + target.id());
        }
        types.put(source, target);
        ids.add(target.id());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Optional<IngredientType<T>> find(IIngredientType<T> source) {
        // The unchecked cast holds because register only ever pairs a JEI type with a target of
        // the same T.
        return Optional.ofNullable((IngredientType<T>) types.get(source));
    }
}
