/*
 * Registers a machine recipe type and its serializer under the same name in two deferred
 * registers, refusing registers whose namespaces differ so both share one id. A single
 * MachineRecipeType is created at once, and both suppliers hand back that instance or its
 * serializer.
 */
package zone.moddev.mc.lib.machine.neoforge;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.registries.DeferredRegister;

import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

/**
 * Creates and binds a matching machine-owned recipe type and serializer.
 */
public final class MachineRecipeTypes {
    private MachineRecipeTypes() {
    }

    public static MachineRecipeType register(DeferredRegister<RecipeType<?>> types,
                                             DeferredRegister<RecipeSerializer<?>> serializers, String name) {
        if (!types.getNamespace().equals(serializers.getNamespace())) {
            throw new IllegalArgumentException(
                    "Recipe type and serializer registers differ: " + types.getNamespace() +
                            ", " + serializers.getNamespace());
        }

        // The id is namespace:name; a register namespace "examplemod" with name "press" gives
        // "examplemod:press".
        MachineRecipeType type = new MachineRecipeType(
                ResourceLocation.fromNamespaceAndPath(types.getNamespace(), name));

        types.register(name, () -> type);
        serializers.register(name, type::serializer);
        return type;
    }
}
