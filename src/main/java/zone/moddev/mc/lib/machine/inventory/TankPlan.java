/*
 * Describes one planned change to a single tank: drain `take` units from what it holds, then add
 * the `add` fluid. Given the tank's current contents, it works out what remains, the final
 * contents, whether the plan fits the capacity without mixing fluids, and how much more of a fluid
 * could enter. Plans can also be summed, subtracted and compared.
 */
package zone.moddev.mc.lib.machine.inventory;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.machine.ingredient.FluidAmount;

public record TankPlan(int take, FluidAmount add) {
  public static final TankPlan NONE = new TankPlan(0, FluidAmount.EMPTY);

  public TankPlan {
    // Only `take` is range-checked; `add` is taken as given.
    if (take < 0) throw new IllegalArgumentException("Take is negative: " + take);
  }

  public boolean isNone() {
    return take == 0 && add.isEmpty();
  }

  public int free(FluidAmount held) {
    // Clamped at zero, so with 500 held, take 200 leaves 300 and take 700 leaves 0.
    return Math.max(0, held.amount() - take);
  }

  public FluidAmount endState(FluidAmount held) {
    int left = free(held);
    if (left == 0) return add.isEmpty() ? FluidAmount.EMPTY : add;
    // When fluid remains and `add` is a different fluid, only the remainder is returned; `legal`
    // rejects that case.
    if (add.isEmpty() || !held.sameFluid(add)) return held.withAmount(left);
    return held.withAmount(left + add.amount());
  }

  public boolean legal(FluidAmount held, int capacity) {
    if (take > held.amount()) return false;
    int left = free(held);
    if (add.isEmpty()) return true;
    if (left > 0 && !held.sameFluid(add)) return false;
    // Summed as long so that a large remainder plus a large add cannot overflow before the
    // comparison.
    return (long) left + add.amount() <= capacity;
  }

  public boolean accepts(FluidAmount held, FluidAmount fluid) {
    if (fluid.isEmpty()) return false;
    if (!held.isEmpty() && !held.sameFluid(fluid)) return false;
    FluidAmount end = endState(held);
    return end.isEmpty() || end.sameFluid(fluid);
  }

  public int room(FluidAmount held, FluidAmount fluid, int capacity) {
    if (!accepts(held, fluid)) return 0;
    // Takes the smaller of the space after the plan and the space now. With capacity 1000, 400
    // water held and a plan adding 300 water: min(1000-700, 1000-400) = 300.
    return Math.max(0, Math.min(capacity - endState(held).amount(), capacity - held.amount()));
  }

  public @Nullable TankPlan plus(TankPlan other) {
    // Null means the two adds are different fluids.
    if (!add.isEmpty() && !other.add.isEmpty() && !add.sameFluid(other.add)) return null;
    FluidAmount base = add.isEmpty() ? other.add : add;
    int amount = add.amount() + other.add.amount();
    return new TankPlan(take + other.take, amount == 0 ? FluidAmount.EMPTY : base.withAmount(amount));
  }

  public TankPlan minus(TankPlan other) {
    int rest = Math.max(0, add.amount() - other.add.amount());
    return new TankPlan(Math.max(0, take - other.take), rest == 0 ? FluidAmount.EMPTY : add.withAmount(rest));
  }

  public boolean sameAs(TankPlan other) {
    if (take != other.take) return false;
    // Two empty adds count as equal whatever their fluid; an empty add never equals a non-empty
    // one.
    if (add.isEmpty() || other.add.isEmpty()) return add.isEmpty() == other.add.isEmpty();
    return add.sameFluid(other.add) && add.amount() == other.add.amount();
  }
}
