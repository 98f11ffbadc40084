/*
 * Describes one machine part loaded from data: it targets either a part id or an item id, names a
 * socket, lists stat modifiers and may give a durability expression. Decoding reads the JSON shape
 * into Raw, which has two optional ids, and Raw.toDefinition turns it into this record or an
 * error. Encoding goes the other way through Raw.of. StrictKeys checks for unexpected keys before
 * any field is read.
 */
package zone.moddev.mc.lib.machine.internals;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.machine.expr.Expr;

/**
 * Left holds the "part" id and Right holds the "item" id; Raw.of splits them back into those two
 * fields.
 */
public record PartDefinition(Either<ResourceLocation, ResourceLocation> target, String socket,
                             List<PartModifier> modifiers, Optional<Expr> durability) {

    /**
     * Any name outside this set must be "material.special." followed by at least one character:
     * "material.special.glow" passes, while the bare prefix fails.
     */
    private static final Set<String> MATERIAL_VARIABLES = Set.of(
            "material.hardness",
            "material.strength",
            "material.magic",
            "material.damage");
    private static final String SPECIAL = "material.special.";

    /**
     * The key list passed to StrictKeys has to match the field names above, or a valid field would
     * be rejected as unknown. comapFlatMap can fail only while decoding; encoding through Raw.of
     * always succeeds.
     */
    public static final Codec<PartDefinition> CODEC = StrictKeys.of(RecordCodecBuilder.<Raw>create(instance -> instance.group(
                    ResourceLocation.CODEC.optionalFieldOf("part").forGetter(Raw::part),
                    ResourceLocation.CODEC.optionalFieldOf("item").forGetter(Raw::item),
                    Codec.STRING.fieldOf("socket").forGetter(Raw::socket),
                    PartModifier.CODEC.listOf().fieldOf("modifiers").forGetter(Raw::modifiers),
                    Expr.CODEC.optionalFieldOf("durability").forGetter(Raw::durability))
            .apply(instance, Raw::new)).comapFlatMap(Raw::toDefinition, Raw::of),
            "part", "item", "socket", "modifiers", "durability");

    public PartDefinition {
        // The copy is an unmodifiable list, so the caller's list can't change the record later.
        modifiers = List.copyOf(modifiers);
    }

    public Set<String> variables() {
        // A TreeSet sorts and de-duplicates the names, so validation reports the alphabetically
        // first unknown variable.
        final var names = new TreeSet<String>();
        modifiers.forEach(modifier -> names.addAll(modifier.amount().variables()));
        durability.ifPresent(expr -> names.addAll(expr.variables()));
        return names;
    }

    private record Raw(Optional<ResourceLocation> part,
                       Optional<ResourceLocation> item,
                       String socket,
                       List<PartModifier> modifiers,
                       Optional<Expr> durability) {
        static Raw of(final PartDefinition definition) {
            return new Raw(definition.target.left(), definition.target.right(),
                    definition.socket, definition.modifiers, definition.durability);
        }

        DataResult<PartDefinition> toDefinition() {
            // Equal presence means both ids or neither were given; either case is rejected.
            if (part.isPresent() == item.isPresent())
                return DataResult.error(() -> "A machine part file needs exactly one of 'part' or 'item'");
            if (socket.isBlank())
                return DataResult.error(() -> "A machine part file needs a socket");
            final var definition = new PartDefinition(
                    part.<Either<ResourceLocation, ResourceLocation>>map(Either::left)
                            .orElseGet(() -> Either.right(item.orElseThrow())),
                    socket, modifiers, durability);
            // Stops at the first offending name; the other names are not reported.
            for (final var name : definition.variables()) {
                if (!MATERIAL_VARIABLES.contains(name) &&
                        !(name.startsWith(SPECIAL) && name.length() > SPECIAL.length()))
                    return DataResult.error(() -> "Unknown variable $" + name + "; part files may use $material." +
                            "hardness, strength, magic, damage and special.<key>");
            }
            return DataResult.success(definition);
        }
    }
}
