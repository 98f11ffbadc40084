/*
 * Turns an XML resource into a checked MultiblockDefinition. `load` finds the resource from the
 * id. `read` parses it with ScreenReader, checks the root element and its allowed attributes, and
 * then builds members, air rules, requirements and ports from the child elements in one pass.
 * Finally it assembles a FixedLayout and the definition and validates the layout against it. Parse
 * and validation failures come out as ScreenException tied to the offending element's source and
 * line, or to the root's for whole-definition failures.
 */
package zone.moddev.mc.lib.machine.multiblock;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.gui.load.ScreenException;
import zone.moddev.mc.lib.gui.load.ScreenReader;

/**
 * Loads multiblock definitions from XML resources, checking every entry before the
 * definition is built.
 */
public final class MultiblockDefinitions {
  /**
   * The root and every child element must be in this namespace.
   */
  public static final String NAMESPACE = "https://library.example/schema/multiblock";

  private MultiblockDefinitions() {}

  /**
   * Loads a definition resource through the class loader of the supplying class.
   */
  public static MultiblockDefinition load(ResourceLocation id, Class<?> owner) {
    // For an id with namespace `foo` and path `bar/baz`, this gives
    // `/data/foo/mmdlib/multiblock/bar/baz.xml`. The leading slash makes the lookup relative to
    // the class path root.
    String path = "/data/" + id.getNamespace() + "/mmdlib/multiblock/" + id.getPath() + ".xml";
    try (InputStream input = owner.getResourceAsStream(path)) {
      // Try-with-resources skips closing a null resource, so this throw is the only effect of a
      // missing file.
      if (input == null) throw new IllegalArgumentException("Missing multiblock " + path);
      return read(id, path, input, BuiltInRegistries.BLOCK.asLookup());
    } catch (IOException ex) {
      throw new UncheckedIOException("Cannot read multiblock " + path, ex);
    }
  }

  public static MultiblockDefinition read(
      ResourceLocation id,
      String source,
      InputStream input,
      HolderLookup<Block> blocks) throws IOException {
    var root = ScreenReader.parseMachine(source, input);
    if (!root.name().equals("structure") || !root.namespace().equals(NAMESPACE)) {
      throw error(root, "Expected <structure> in " + NAMESPACE);
    }
    // Limits only which names may appear; `number` and `enumValue` later require the values.
    attributes(root, Set.of("version", "max-members", "max-extent", "dismantling"));
    var members = new ArrayList<StructureMember>();
    var requirements = new ArrayList<StructureRequirement>();
    var ports = new ArrayList<StructurePort>();
    var rules = new HashMap<String, MultiblockDefinition.RequirementRule>();
    for (var child : root.children()) {
      // Entries must be leaf elements; nested content is rejected rather than ignored.
      if (!child.namespace().equals(NAMESPACE) || !child.children().isEmpty()) {
        throw error(child, "Expected an empty multiblock entry");
      }
      try {
        switch (child.name()) {
          case "member" -> {
            attributes(child, Set.of("id", "role", "offset", "state"));
            members.add(new StructureMember(
                required(child, "id"), required(child, "role"), offset(child), state(child, blocks)));
          }
          case "rule" -> {
            attributes(child, Set.of("id", "type"));
            String key = required(child, "id");
            // "air" is the only rule type; its rule passes when the block at the position is air.
            if (!required(child, "type").equals("air")) {
              throw error(child, "Unknown rule type " + required(child, "type"));
            }
            // `putIfAbsent` returns the earlier rule when the id is already taken, which marks a
            // duplicate.
            if (rules.putIfAbsent(
                key, (level, position) -> level.getBlockState(position).isAir()) != null) {
              throw error(child, "Duplicate rule " + key);
            }
          }
          case "requirement" -> {
            attributes(child, Set.of("rule", "offset", "continuous"));
            requirements.add(new StructureRequirement(
                required(child, "rule"), offset(child), bool(child, "continuous")));
          }
          case "port" -> ports.add(port(child));
          default -> throw error(child, "Unknown entry <" + child.name() + ">");
        }
      } catch (ScreenException ex) {
        // Rethrown unchanged so it keeps the location it already carries.
        throw ex;
      } catch (IllegalArgumentException | CommandSyntaxException ex) {
        // Covers bad numbers (NumberFormatException is an IllegalArgumentException), unknown enum
        // names, constructor checks and block-state syntax errors, all reported at this entry's
        // line.
        throw new ScreenException(child.source(), child.line(), ex.getMessage(), ex);
      }
    }
    try {
      // Requirements are matched to rule ids only in `validate`, so rule and requirement elements
      // may come in any order.
      var layout = new FixedLayout(members, requirements);
      var definition = new MultiblockDefinition(
          id,
          number(root, "version"),
          layout,
          number(root, "max-members"),
          number(root, "max-extent"),
          enumValue(root, "dismantling", MultiblockDefinition.Dismantling.class),
          rules,
          ports);
      // `FixedLayout.accepts` compares the structure with itself here, so the checks that matter
      // are size, extent, rule names and port bindings.
      definition.validate(layout.structure());
      return definition;
    } catch (ScreenException ex) {
      throw ex;
    } catch (IllegalArgumentException ex) {
      throw new ScreenException(root.source(), root.line(), ex.getMessage(), ex);
    }
  }

  private static BlockState state(ScreenReader.Node node, HolderLookup<Block> blocks)
      throws CommandSyntaxException {
    var reader = new StringReader(required(node, "state"));
    var result = BlockStateParser.parseForBlock(blocks, reader, false);
    // The whole attribute must be a block state; any leftover text is an error.
    if (reader.canRead()) throw error(node, "Unexpected content after block state");
    return result.blockState();
  }

  private static StructurePort port(ScreenReader.Node node) {
    attributes(node, Set.of("member", "resource", "kind", "faces", "unsided", "input", "output"));
    var faces = EnumSet.noneOf(Direction.class);
    // A missing or blank `faces` attribute yields one empty token, which is skipped, so the port
    // gets no faces.
    for (String value : node.attributes().getOrDefault("faces", "").trim().split("\\s+")) {
      if (value.isEmpty()) continue;
      // Names are matched case-insensitively against RelativeFace. Each one is mapped to a world
      // Direction with NORTH as the reference.
      Direction face = RelativeFace.valueOf(value.toUpperCase(Locale.ROOT))
          .toWorld(Direction.NORTH);
      // Duplicates are detected after mapping, so two names that map to the same direction clash.
      if (!faces.add(face)) throw error(node, "Duplicate port face " + value);
    }
    return new StructurePort(
        required(node, "member"),
        required(node, "resource"),
        enumValue(node, "kind", StructurePort.Kind.class),
        faces,
        bool(node, "unsided"),
        bool(node, "input"),
        bool(node, "output"));
  }

  private static BlockPos offset(ScreenReader.Node node) {
    // For example "1 0 -2" becomes BlockPos(1, 0, -2). The value is already trimmed, so outer
    // spaces do no harm.
    String[] axes = required(node, "offset").split("\\s+");
    if (axes.length != 3) throw error(node, "Expected three integers for offset");
    return new BlockPos(
        Integer.parseInt(axes[0]), Integer.parseInt(axes[1]), Integer.parseInt(axes[2]));
  }

  private static int number(ScreenReader.Node node, String attribute) {
    return Integer.parseInt(required(node, attribute));
  }

  private static <E extends Enum<E>> E enumValue(
      ScreenReader.Node node, String attribute, Class<E> type) {
    // Hyphens become underscores, so "leave-blocks" selects LEAVE_BLOCKS.
    return Enum.valueOf(type, required(node, attribute).replace('-', '_').toUpperCase(Locale.ROOT));
  }

  private static boolean bool(ScreenReader.Node node, String attribute) {
    // An absent attribute means false; only the exact lowercase words are accepted.
    return switch (node.attributes().getOrDefault(attribute, "false")) {
      case "true" -> true;
      case "false" -> false;
      default -> throw error(node, "Expected true or false for " + attribute);
    };
  }

  private static String required(ScreenReader.Node node, String attribute) {
    String value = node.attributes().get(attribute);
    // A blank value counts as missing; any other value is returned trimmed.
    if (value == null || value.isBlank()) {
      throw error(node, "Missing " + attribute);
    }
    return value.trim();
  }

  private static void attributes(ScreenReader.Node node, Set<String> allowed) {
    for (String attribute : node.attributes().keySet()) {
      if (!allowed.contains(attribute)) {
        throw error(node, "Unknown attribute " + attribute);
      }
    }
  }

  private static ScreenException error(ScreenReader.Node node, String message) {
    // Returns rather than throws, so callers write `throw error(...)`, and the compiler sees those
    // paths end.
    return new ScreenException(node.source(), node.line(), message);
  }
}
