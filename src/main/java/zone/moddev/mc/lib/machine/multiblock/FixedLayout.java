package zone.moddev.mc.lib.machine.multiblock;

import java.util.List;
import java.util.Map;

/**
 * One complete layout; a candidate structure is accepted only when it equals this one.
 */
public record FixedLayout(ResolvedStructure structure) implements StructureResolver {
  /**
   * Builds a layout with no extra structure data.
   */
  public FixedLayout(List<StructureMember> members, List<StructureRequirement> requirements) {
    this(new ResolvedStructure(members, requirements, Map.of()));
  }

  /**
   * World and transform are ignored; the same stored structure is always reported.
   */
  @Override
  public Resolution resolve(WorldView world, StructureTransform transform) {
    return Resolution.found(structure);
  }

  @Override
  public boolean accepts(ResolvedStructure candidate) {
    return structure.equals(candidate);
  }
}
