/*
 * Checks a machine's screen definition against what its host exposes. The BlockEntity overload
 * finds the screen registered under the block entity type's id and returns quietly when the entity
 * is not a ScreenHost or no screen is registered. The second overload runs each element's
 * validate, validateResources and validateHost in that order and stops at the first failure. An
 * IllegalArgumentException becomes a ScreenException carrying the element's source and line, and a
 * ScreenException passes through unchanged.
 */
package zone.moddev.mc.lib.gui.runtime;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import zone.moddev.mc.lib.gui.Screens;
import zone.moddev.mc.lib.gui.load.ScreenException;
import zone.moddev.mc.lib.gui.load.ScreenValidationContext;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;

/** Checks screen elements against the resources of their host. */
public final class ScreenInventoryValidation {
    private ScreenInventoryValidation() {}

    public static void validate(BlockEntity owner) {
        if (!(owner instanceof ScreenHost host)) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(owner.getType());
        if (id != null) {
            Screens.get(id).ifPresent(screen -> validate(screen.screen(), host));
        }
    }

    public static void validate(Screen screen, ScreenHost host) {
        // One context is shared by every element of the screen, so checks done through it can see
        // earlier elements.
        ScreenValidationContext context = new ScreenValidationContext(screen);
        for (Element element : screen.elements()) {
            try {
                element.validate();
                element.validateResources(host.screenResourceCounts());
                element.validateHost(context, host);
            } catch (ScreenException exception) {
                throw exception;
            } catch (IllegalArgumentException exception) {
                throw new ScreenException(screen.source(element.common()),
                        element.common().line(), exception.getMessage());
            }
        }
    }
}
