package zone.moddev.mc.lib.api.automation;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

/** Server matcher plus client editor descriptor for a bounded configuration tag. */
public interface InventoryFilter {
    ResourceType<?> resource(ItemStack filter);

    /** Id of the editor used to show this filter. */
    ResourceLocation editorType(ItemStack filter);

    /** Declarative description of the filter's editor controls. */
    FilterControl controls(ItemStack filter);

    boolean matches(ItemStack filter, Object resource, HolderLookup.Provider registries);

    /**
     * Works on a copy of the custom data, so changes to the returned tag do not reach the stack
     * until configure.
     */
    default CompoundTag configuration(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound("mmdlib_filter");
    }

    default void configure(ItemStack stack, CompoundTag configuration) {
        // Other custom data keys are kept. A copy of the configuration is stored, so later changes
        // by the caller do not leak into the stack.
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        data.put("mmdlib_filter", configuration.copy());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    /** Registry id of the cursor's item or contained fluid, or an empty string. */
    default String sample(ItemStack filter, ItemStack cursor, HolderLookup.Provider registries) {
        // An empty cursor yields "", which Samples rejects for "sample".
        if (cursor.isEmpty()) return "";
        if (resource(filter) == ResourceType.ITEMS) return BuiltInRegistries.ITEM.getKey(cursor.getItem()).toString();
        if (resource(filter) == ResourceType.FLUIDS) {
            // The fluid held by a container item, such as a filled bucket.
            Optional<FluidStack> fluid = FluidUtil.getFluidContained(cursor);
            return fluid.map(f -> BuiltInRegistries.FLUID.getKey(f.getFluid()).toString()).orElse("");
        }
        return "";
    }

    /** Whole-tag validation that event handlers cannot express locally. */
    default boolean validate(ItemStack filter, CompoundTag candidate, HolderLookup.Provider registries) {
        return true;
    }

    /** Complete edit transaction on the given stack. */
    default boolean edit(ItemStack copy, String id, int index, String value,
                         ItemStack cursor, HolderLookup.Provider registries) {
        // Finds the control by id across the whole tree; an invalid tree makes flatten throw here.
        FilterControl control = FilterControl.flatten(controls(copy)).stream()
                .filter(c -> c.id().equals(id)).findFirst().orElse(null);
        // The control mutates this detached tag. The stack is written only after both the control
        // and validate accept, so a rejected edit leaves it unchanged.
        CompoundTag config = configuration(copy);
        if (control == null || !control.edit(new FilterControl.Edit(this, copy, config, index, value, cursor, registries)))
            return false;
        // Re-check the whole configuration after the control has applied the edit.
        if (!validate(copy, config, registries)) return false;
        configure(copy, config);
        return true;
    }
}
