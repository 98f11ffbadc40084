// Stand-in for JEI's mezz.jei.api.recipe.IRecipeLookup: only the members MMDLib calls, written from its callers.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

public interface IRecipeLookup<R> {
    Stream<R> get();
}
