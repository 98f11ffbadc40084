// Stand-in for CraftTweaker's accessible elements provider: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api;

import net.minecraft.core.RegistryAccess;

/** The game state scripts can reach. */
public interface IAccessibleElementsProvider {
    RegistryAccess registryAccess();
}
