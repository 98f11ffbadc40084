/*
 * Holds a multiblock declaration and checks a resolved structure against it. The constructor
 * enforces the numeric limits and freezes the rule map and port list. `validate` then checks the
 * member count, resolver acceptance, member and requirement offsets against `maxExtent`, the names
 * of requirement rules, and port bindings. It stops at the first problem with
 * IllegalArgumentException.
 */
package zone.moddev.mc.lib.machine.multiblock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * An immutable multiblock declaration: its resolver, size limits, dismantling mode,
 * requirement rules and ports.
 */
public record MultiblockDefinition(
    ResourceLocation id,
    int version,
    StructureResolver resolver,
    int maxMembers,
    int maxExtent,
    Dismantling dismantling,
    Map<String, RequirementRule> rules,
    List<StructurePort> ports) {

  public enum Dismantling { REMOVE_OWNED, LEAVE_BLOCKS }

  @FunctionalInterface
  public interface RequirementRule {
    boolean test(Level level, BlockPos position);
  }

  public MultiblockDefinition {
    Objects.requireNonNull(id);
    Objects.requireNonNull(resolver);
    Objects.requireNonNull(dismantling);
    // Accepted ranges: version at least 1, maxMembers 1 to 4096, maxExtent 1 to 128.
    if (version < 1 || maxMembers < 1 || maxMembers > 4096
        || maxExtent < 1 || maxExtent > 128) {
      throw new IllegalArgumentException("Invalid definition limits");
    }
    // Immutable copies, so later changes to the caller's collections do not reach the definition.
    rules = Map.copyOf(rules);
    ports = List.copyOf(ports);
    if (ports.size() > 256) {
      throw new IllegalArgumentException("Too many ports");
    }
  }

  public void validate(ResolvedStructure structure) {
    // Runs first, before any per-member checks.
    if (structure.members().size() > maxMembers || !resolver.accepts(structure)) {
      throw new IllegalArgumentException("Incompatible structure manifest");
    }
    for (StructureMember member : structure.members()) checkOffset(member.offset());
    for (StructureRequirement requirement : structure.requirements()) {
      checkOffset(requirement.offset());
      // A requirement must name a key of `rules`.
      if (!rules.containsKey(requirement.rule())) {
        throw new IllegalArgumentException("Unknown requirement");
      }
    }
    // Each member/kind/face triple may be bound by only one port. An unsided port claims the
    // pseudo-face "unsided", so two unsided ports of the same kind on the same member also clash.
    HashSet<String> bindings = new HashSet<>();
    for (StructurePort port : ports) {
      if (structure.members().stream().noneMatch(placed -> placed.key().equals(port.member()))) {
        throw new IllegalArgumentException("Unknown port member " + port.member());
      }
      for (String face : DirectionKeys.of(port)) {
        if (!bindings.add(port.member() + "/" + port.kind() + "/" + face)) {
          throw new IllegalArgumentException("Ambiguous port face");
        }
      }
    }
  }

  private void checkOffset(BlockPos pos) {
    // The long cast keeps `Math.abs(Integer.MIN_VALUE)` from staying negative and slipping past
    // the limit.
    if (Math.abs((long) pos.getX()) > maxExtent
        || Math.abs((long) pos.getY()) > maxExtent
        || Math.abs((long) pos.getZ()) > maxExtent) {
      throw new IllegalArgumentException("Structure extent exceeded");
    }
  }

  private static final class DirectionKeys {
    static List<String> of(StructurePort port) {
      var keys = new ArrayList<String>();
      port.faces().forEach(face -> keys.add(face.getName()));
      if (port.unsided()) keys.add("unsided");
      return keys;
    }
  }
}
