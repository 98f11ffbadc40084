/*
 * Binds one resource of a member to a kind, to the faces it is reachable from, and to input and
 * output flags.
 */
package zone.moddev.mc.lib.machine.multiblock;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Direction;

public record StructurePort(String member, String resource, Kind kind, Set<Direction> faces, boolean unsided,
                            boolean input, boolean output) {
    public enum Kind {ITEMS, FLUIDS, ENERGY}

    public StructurePort {
        if (member.isBlank() || resource.isBlank() || member.length() > 128 || resource.length() > 128)
            throw new IllegalArgumentException("Invalid port binding");
        Objects.requireNonNull(kind);
        faces = Set.copyOf(faces);
    }

    /**
     * A null face is an unsided query, answered by the unsided flag; any other face must be in
     * faces.
     */
    public boolean exposes(Direction face) {
        return face == null ? unsided : faces.contains(face);
    }
}
