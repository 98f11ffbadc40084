/*
 * Contract through which a recipe drawer reads its groups and reports the player's choice; Group
 * copies its icon stack and choice list, so later changes by the caller do not reach it.
 */
package zone.moddev.mc.lib.gui.client.recipe;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public interface RecipeCatalog {
    List<Group> groups();

    default String initialGroup() {
        return "";
    }

    // Returns whether the drawer should close after committing the choice.
    boolean select(Group group, Choice choice);

    record Choice(String key, RecipePresentation presentation) {
    }

    record Group(String key, Component title, ItemStack icon, List<Choice> choices) {
        public Group {

            icon = icon.copy();
            choices = List.copyOf(choices);
        }
    }
}
