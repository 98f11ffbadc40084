// Stand-in for NeoForge's net.neoforged.neoforge.common.ItemAbilities: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.common;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public final class ItemAbilities {
    public static final Set<ItemAbility> DEFAULT_AXE_ACTIONS = of("axe_dig", "axe_strip", "axe_scrape", "axe_wax_off");
    public static final Set<ItemAbility> DEFAULT_HOE_ACTIONS = of("hoe_dig", "till");
    public static final Set<ItemAbility> DEFAULT_SHOVEL_ACTIONS = of("shovel_dig", "flatten", "douse");
    public static final Set<ItemAbility> DEFAULT_PICKAXE_ACTIONS = of("pickaxe_dig");
    public static final Set<ItemAbility> DEFAULT_SWORD_ACTIONS = of("sword_dig", "sword_sweep");
    public static final Set<ItemAbility> DEFAULT_SHEARS_ACTIONS =
            of("shears_dig", "shears_harvest", "shears_remove_armor", "shears_carve", "shears_disarm", "shears_trim");

    public static final Set<ItemAbility> DEFAULT_SHIELD_ACTIONS = of("shield_block");

    private ItemAbilities() {}

    /**
     * Here the sets are unmodifiable and hold abilities looked up by name; NeoForge builds them as
     * mutable identity sets instead.
     */
    private static Set<ItemAbility> of(String... names) {
        return Arrays.stream(names).map(ItemAbility::get).collect(Collectors.toUnmodifiableSet());
    }
}
