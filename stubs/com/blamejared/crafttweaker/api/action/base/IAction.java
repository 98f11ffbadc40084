// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.action.base.IAction: only the members MMDLib's actions need.
package com.blamejared.crafttweaker.api.action.base;

/** A change a script makes, applied through CraftTweakerAPI.apply. */
public interface IAction {
    void apply();

    String describe();
}
