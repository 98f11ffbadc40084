/*
 * Describes one stat's base value and optional lower and upper bounds, with a codec that reads
 * these from data and rejects bad definitions. The codec maps absent min or max fields to empty
 * OptionalDouble values and back, then runs check, so decoded definitions hold finite numbers with
 * min not above max. MachineStats applies clamp to each computed value.
 */
package zone.moddev.mc.lib.machine.stat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.OptionalDouble;

public record StatDefinition(double base, OptionalDouble min, OptionalDouble max) {




    /**
     * Performs no validation, so definitions built directly skip the check that the codec runs.
     */
    public StatDefinition(double base, OptionalDouble min, OptionalDouble max) {
        this.base = base;
        this.min = min;
        this.max = max;
    }



    public static final Codec<StatDefinition> CODEC = RecordCodecBuilder.<StatDefinition>create(
        instance -> instance.group(
                Codec.DOUBLE.fieldOf("base").forGetter(StatDefinition::base),
                Codec.DOUBLE.optionalFieldOf("min").forGetter(stat -> boxed(stat.min())),
                Codec.DOUBLE.optionalFieldOf("max").forGetter(stat -> boxed(stat.max())))
            .apply(instance, (base, min, max) -> new StatDefinition(base, unboxed(min), unboxed(max))))
        .validate(StatDefinition::check);

    /**
     * Applies min and then max, so with min 0 and max 5 a value of 7 becomes 5 and -1 becomes 0.
     * If min exceeds max, max wins because it is applied last.
     */
    public double clamp(double value) {
        if (this.min.isPresent()) {
            value = Math.max(this.min.getAsDouble(), value);
        }

        if (this.max.isPresent()) {
            value = Math.min(this.max.getAsDouble(), value);
        }

        return value;
    }

    private static DataResult<StatDefinition> check(StatDefinition stat) {
        // Using orElse(0) lets an absent bound pass the finiteness test.
        if (!Double.isFinite(stat.base) || !Double.isFinite(stat.min.orElse(0)) || !Double.isFinite(stat.max.orElse(0))) {
            return DataResult.error(() -> "Stat values must be finite: " + stat);
        }

        if (stat.min.isPresent() && stat.max.isPresent() && stat.min.getAsDouble() > stat.max.getAsDouble()) {
            return DataResult.error(() -> "Stat min is above its max: " + stat);
        }

        return DataResult.success(stat);
    }

    private static OptionalDouble unboxed(Optional<Double> value) {
        return value.map(OptionalDouble::of).orElse(OptionalDouble.empty());
    }

    private static java.util.Optional<Double> boxed(OptionalDouble value) {
        return value.isPresent() ? java.util.Optional.of(value.getAsDouble()) : java.util.Optional.empty();
    }
}
