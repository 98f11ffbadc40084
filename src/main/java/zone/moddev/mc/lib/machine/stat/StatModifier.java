/*
 * Holds one change to a named machine stat, where the operation decides how MachineStats.compute
 * combines the amount.
 */
package zone.moddev.mc.lib.machine.stat;

import java.util.Objects;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Modifier applied to a machine stat.
 */
public record StatModifier(String stat, AttributeModifier.Operation op, double amount) {

    public StatModifier(String stat, AttributeModifier.Operation op, double amount) {
        this.stat = Objects.requireNonNull(stat, "stat");
        this.op = Objects.requireNonNull(op, "op");
        // Rejecting NaN and infinities here keeps every modifier amount finite before compute sums
        // or multiplies it.
        if (!Double.isFinite(amount)) {
            throw new IllegalArgumentException("Modifier amount for " + stat + " is not finite");
        }
        this.amount = amount;
    }

}
