package zone.moddev.mc.lib.compat.CraftTweaker;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.material.Fluid;

/**
 * What one fluid input resolved to while recomposing: the concrete fluids it may be (empty when
 * all come from one tag), the tag if any, and the single amount the whole input shares, or 0 for
 * an input that lists no fluid.
 */
record FluidChoice(List<Holder<Fluid>> fluids, HolderSet<Fluid> tag, int amount) {}
