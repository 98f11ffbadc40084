/*
 * Defines how a structure is found around a transform through a read-only WorldView. The result is
 * a Resolution that holds either a structure or a refusal reason.
 */
package zone.moddev.mc.lib.machine.multiblock;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface StructureResolver {
    Resolution resolve(WorldView world, StructureTransform transform);

    boolean accepts(ResolvedStructure structure);

    interface WorldView {
        boolean loaded(BlockPos position);

        BlockState state(BlockPos position);
    }

    record Resolution(ResolvedStructure structure, String diagnostic) {
        public Resolution {
            // The diagnostic must be non-null and at most 512 characters; found uses "", so an
            // empty diagnostic marks success.
            if (diagnostic == null || diagnostic.length() > 512)
                throw new IllegalArgumentException("Invalid diagnostic");
        }

        public static Resolution found(ResolvedStructure structure) {
            return new Resolution(Objects.requireNonNull(structure), "");
        }

        public static Resolution refused(String diagnostic) {
            return new Resolution(null, diagnostic);
        }
    }
}
