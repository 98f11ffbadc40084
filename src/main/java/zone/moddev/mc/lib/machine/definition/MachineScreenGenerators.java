/*
 * Turns machine definitions into screen markup. Named fill generators, chosen by a fill node's
 * generator attribute, produce ScreenReader nodes for inventories, progress bars, fluid tanks and
 * upgrade sockets. A layout element can instead replace the machine, tanks and energy fills with
 * an explicit row of controls. The ScreenFillGenerator from forMachines is bound to a whole screen
 * through forScreen. Processing and resource-group fills then leave out slots that the screen
 * already shows as upgrade sockets, and component-upgrades fills are dropped when the screen
 * declares its own upgrade layout. After a screen is built, validate checks its elements against
 * the machine's resources and processors, and compileHighlights maps each automation group to the
 * ids of the elements that show it.
 */
package zone.moddev.mc.lib.machine.definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.automation.ResourceType;
import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.Role;
import zone.moddev.mc.lib.gui.layout.GroupHighlights;
import zone.moddev.mc.lib.gui.load.ResourceValidationContext;
import zone.moddev.mc.lib.gui.load.ScreenException;
import zone.moddev.mc.lib.gui.load.ScreenFillGenerator;
import zone.moddev.mc.lib.gui.load.ScreenReader;
import zone.moddev.mc.lib.gui.load.ScreenTags;
import zone.moddev.mc.lib.gui.model.ElementGroup;
import zone.moddev.mc.lib.gui.model.Screen;

/**
 * Static utility with no instances; the static block fills the generator registry when the class
 * loads.
 */
public final class MachineScreenGenerators {
  /**
   * Registry keyed by the fill node's generator attribute, kept in registration order; only
   * register writes to it.
   */
  private static final Map<ResourceLocation, Generator> GENERATORS = new LinkedHashMap<>();

  static {
    // Emits an upgrades drawer only when the machine has a gearbox or capacitor slot; its
    // machine-upgrades child is later expanded by prepareElement into the actual sockets. No
    // options beyond name and generator are accepted.
    register(ResourceLocation.parse("mmdlib:component-upgrades"), (machine, node) -> {
      options(node, Set.of());
      if (machine.behavior().gearboxSlot() == null && machine.behavior().capacitorSlot() == null) {
        return List.of();
      }
      return List.of(
          n(node, "upgrades-drawer", Map.of("id", "upgrades"), List.of(
              n(node, "machine-upgrades", Map.of(), List.of()))));
    });
    register(ResourceLocation.parse("mmdlib:processing"), MachineScreenGenerators::processing);
    register(ResourceLocation.parse("mmdlib:resource-groups"), MachineScreenGenerators::resources);
    register(ResourceLocation.parse("mmdlib:tanks"), MachineScreenGenerators::tanks);
    // One progress bar per processor that has a recipe type; processors without one get no bar.
    register(ResourceLocation.parse("mmdlib:processors"), (machine, node) -> {
      options(node, Set.of());
      return machine.processors().stream()
          .filter(config -> config.recipeType() != null)
          .map(config -> progress(machine, config, node))
          .toList();
    });
  }

  private MachineScreenGenerators() {
  }

  /**
   * Builds a replacement screen node from an explicit layout: each layout child becomes one
   * control, in document order, inside a centered row placed in the machine fill. Upgrade-socket
   * slots are taken from the original screen first, so layout inventories leave them out.
   */
  static ScreenReader.Node withLayout(MachineDefinition machine, ScreenReader.Node screen,
                                      ScreenReader.Node layout) {
    var claimed = upgradeSlots(machine, screen);
    // Entry kinds: tank and inventory resolve ref against the machine, processor needs a processor
    // with that id, and energy needs energy storage; any other entry name is an error.
    var controls = layout.children().stream().map(entry -> switch (entry.name()) {
      case "tank" -> layoutTank(machine, entry);
      case "inventory" -> layoutInventory(machine, entry, claimed);
      case "processor" -> {
        var ref = MachineDefinitions.required(entry, "ref");
        var processor = machine.processors().stream().filter(config -> config.id().equals(ref))
            .findFirst().orElseThrow(() -> MachineDefinitions.error(entry,
                "Unknown layout processor " + ref));
        yield progress(machine, processor, entry);
      }
      case "energy" -> {
        if (machine.power() == null) {
          throw MachineDefinitions.error(entry, "A layout energy gauge requires energy storage");
        }
        yield n(entry, "energy-gauge", Map.of("id", "energy", "length", "3s"), List.of());
      }
      default -> throw MachineDefinitions.error(entry, "Unexpected layout entry " + entry.name());
    }).toList();
    // Keep every child except the fills that the layout replaces
    var fills = new ArrayList<ScreenReader.Node>();
    for (var child : screen.children()) {
      if (child.name().equals("fill") && Set.of("machine", "tanks", "energy")
          .contains(child.attributes().getOrDefault("name", ""))) {
        continue;
      }
      fills.add(child);
    }
    var row = n(layout, "hbox", Map.of("spacing", "6", "align", "center"), controls);
    fills.add(n(layout, "fill", Map.of("name", "machine"),
        List.of(spacer(layout), row)));
    // The tanks and energy fills come back with no children, so the layout's controls appear only
    // once, in the machine fill.
    fills.add(n(layout, "fill", Map.of("name", "tanks"), List.of()));
    fills.add(n(layout, "fill", Map.of("name", "energy"), List.of()));
    return n(screen, "screen", screen.attributes(), fills);
  }

  /**
   * Maps a tank id to its position in the fluid tank list, e.g. ref out at position 1 yields a
   * fluid-tank with tank=1; a machine without fluids or an unmatched ref is an error.
   */
  private static ScreenReader.Node layoutTank(MachineDefinition machine, ScreenReader.Node entry) {
    var ref = MachineDefinitions.required(entry, "ref");
    if (machine.fluids() != null) {
      for (int i = 0; i < machine.fluids().tanks().size(); i++) {
        if (machine.fluids().tanks().get(i).id().equals(ref)) {
          return tank(entry, i);
        }
      }
    }
    throw MachineDefinitions.error(entry, "Unknown layout tank " + ref);
  }

  /**
   * Ghost inventories are matched by id before item storage, so a ghost with the same id wins. For
   * item storage, slots claimed as upgrade sockets are hidden and a storage left with no visible
   * slot is rejected; a group with the same id, if any, decides whether the inventory gets a
   * coloured wrapper.
   */
  private static ScreenReader.Node layoutInventory(MachineDefinition machine,
                                                   ScreenReader.Node entry, Set<Integer> claimed) {
    var ref = MachineDefinitions.required(entry, "ref");
    var columns = Integer.parseInt(entry.attributes().getOrDefault("columns", "3"));
    for (var ghost : machine.ghosts()) {
      if (ghost.id().equals(ref)) {
        return ghostInventory(machine, entry, ghost, columns);
      }
    }
    var members = machine.inventorySlots(ref);
    var visible = members.stream().filter(index -> !claimed.contains(index)).toList();
    if (visible.isEmpty()) {
      throw MachineDefinitions.error(entry, "Layout inventory has no available slots: " + ref);
    }
    var group = machine.groups().stream().filter(config -> config.id().equals(ref))
        .findFirst().orElse(null);
    return itemInventory(entry, ref, group, columns, members, visible);
  }

  public static ScreenFillGenerator forMachines(Map<ResourceLocation, MachineDefinition> machines) {
    return forMachines(machines, null);
  }

  /**
   * composed is the whole screen being built, or null; forScreen returns a new instance bound to
   * the given root that shares the same machine map.
   */
  private static ScreenFillGenerator forMachines(Map<ResourceLocation, MachineDefinition> machines,
                                                 ScreenReader.Node composed) {
    return new ScreenFillGenerator() {
      @Override
      public ScreenFillGenerator forScreen(ResourceLocation id, ScreenReader.Node root) {
        return forMachines(machines, root);
      }

      // With a bound screen and a known machine, component-upgrades yields nothing when the screen
      // already lays out its upgrades. Processing and resource-groups fills hide the slots claimed
      // by the bound screen rather than by the machine's own screen. Every other case, including
      // an unknown machine, goes to the static generate, which rejects a null machine.
      @Override
      public List<ScreenReader.Node> generate(ResourceLocation id, ScreenReader.Node node) {
        var machine = machines.get(id);
        if (machine != null && composed != null) {
          var generator = MachineDefinitions.resource(node, "generator");
          if (generator.equals(ResourceLocation.parse("mmdlib:component-upgrades"))
              && declaresUpgradeLayout(composed)) {
            return List.of();
          }
          var claimed = upgradeSlots(machine, composed);
          if (generator.equals(ResourceLocation.parse("mmdlib:processing"))) {
            return processing(machine, node, claimed);
          }
          if (generator.equals(ResourceLocation.parse("mmdlib:resource-groups"))) {
            return resources(machine, node, claimed);
          }
        }
        return MachineScreenGenerators.generate(machine, node);
      }

      // Rewrites single elements: it expands a lone toggle into per-processor buttons, replaces
      // machine-upgrades with its sockets, and gives a child-less inventory without count a count.
      // Any other node is returned as is.
      @Override
      public ScreenReader.Node prepareElement(ResourceLocation id, ScreenReader.Node node) {
        var machine = machines.get(id);
        // A single default toggle expands into one button per processor
        if (machine != null && machine.processors().size() > 1
            && node.tag().equals(ScreenTags.name("inventory-controls")) && node.children().size() == 1
            && node.children().getFirst().name().equals("processor-button")
            && node.children().getFirst().attributes().equals(Map.of("id", "toggle_0"))) {
          // Only the exact default, one processor-button whose attributes are just id toggle_0, is
          // expanded; processors a and b give buttons toggle_a and toggle_b with matching
          // processor-key values.
          var buttons = machine.processors().stream().map(config -> n(node, "processor-button", Map.of(
              "id", "toggle_" + config.id(), "processor-key", config.id()), List.of())).toList();
          // The six-argument constructor keeps the node's namespace, which the n helper does not
          // pass on.
          return new ScreenReader.Node(node.name(), node.attributes(), buttons, node.source(), node.line(),
              node.namespace());
        }
        if (machine != null && node.tag().equals(ScreenTags.name("machine-upgrades"))) {
          return upgradeSockets(machine, node);
        }
        if (machine != null && node.tag().equals(ScreenTags.name("inventory")) && node.children().isEmpty()
            && !node.attributes().containsKey("count")) {
          var storage = node.attributes().get("storage");
          // A storage of four slots gives count=4; an explicit count or explicit children leave
          // the node untouched.
          var count = machine.inventorySlots(storage).size();
          if (count == 0) {
            throw MachineDefinitions.error(node,
                "Automatic inventory requires a non-empty item storage: " + storage);
          }
          var attributes = new LinkedHashMap<>(node.attributes());
          attributes.put("count", Integer.toString(count));
          return new ScreenReader.Node(node.name(), attributes, node.children(), node.source(), node.line(),
              node.namespace());
        }
        return node;
      }

      // Only the mmdlib:processor-controls filter is known, and any other throws even for an
      // unknown machine; the default is kept when the machine is unknown or has a processor.
      @Override
      public boolean includeDefault(ResourceLocation id, ScreenReader.Node node) {
        var filter = MachineDefinitions.resource(node, "default-filter");
        var machine = machines.get(id);
        if (!filter.equals(ResourceLocation.parse("mmdlib:processor-controls"))) {
          throw MachineDefinitions.error(node, "Unknown machine default filter " + filter);
        }
        return machine == null || machine.hasProcessor();
      }
    };
  }

  /**
   * Depth-first search for an upgrades-drawer or machine-upgrades tag at or below node.
   */
  private static boolean declaresUpgradeLayout(ScreenReader.Node node) {
    return node.tag().equals(ScreenTags.name("upgrades-drawer"))
        || node.tag().equals(ScreenTags.name("machine-upgrades"))
        || node.children().stream().anyMatch(MachineScreenGenerators::declaresUpgradeLayout);
  }

  /**
   * Synchronized, so two registrations under one id cannot both succeed. A null generator throws
   * before anything is stored, and a duplicate id throws while the first generator stays in place.
   */
  public static synchronized void register(ResourceLocation id, Generator generator) {
    if (GENERATORS.putIfAbsent(id, Objects.requireNonNull(generator)) != null) {
      throw new IllegalArgumentException("Duplicate fill generator " + id);
    }
  }

  /**
   * Expands machine-upgrades into sockets. The gearbox and capacitor sockets sit side by side,
   * each in a one-column inventory of the storage that owns its slot. They are followed by up to
   * nine extra sockets from the optional storage attribute in a three-column grid. Children are
   * not allowed, and a node that would produce no socket is an error.
   */
  private static ScreenReader.Node upgradeSockets(MachineDefinition machine, ScreenReader.Node node) {
    if (!node.children().isEmpty()) {
      throw MachineDefinitions.error(node,
          "machine-upgrades is a shorthand without children; use ordinary inventories for an explicit layout");
    }
    var storage = node.attributes().get("storage");
    // Without storage there are no extra sockets; a named storage with no slots is reported as
    // unknown.
    var members = storage == null ? List.<Integer>of() : machine.inventorySlots(storage);
    if (storage != null && members.isEmpty()) {
      throw MachineDefinitions.error(node, "Unknown upgrade storage: " + storage);
    }
    var behavior = machine.behavior();
    var components = new ArrayList<ScreenReader.Node>();
    var componentIndexes = new HashSet<Integer>();
    // An id attribute prefixes every socket id, e.g. id up gives up_gearbox and up_capacitor.
    var prefix = node.attributes().containsKey("id") ? node.attributes().get("id") + "_" : "";
    for (var kind : List.of("gearbox", "capacitor")) {
      var address = kind.equals("gearbox")
          ? behavior.gearboxSlot() : behavior.capacitorSlot();
      if (address == null) {
        continue;
      }
      // Turns the behavior's slot id into a position in the slot list; an id naming no slot throws
      // NoSuchElementException here rather than a screen error.
      var index = IntStream.range(0, machine.slots().size()).filter(i -> machine.slots().get(i).id().equals(address))
          .findFirst().orElseThrow();
      componentIndexes.add(index);
      // inventoryNames is indexed by slot position, so this finds the storage owning the slot, and
      // local is the slot's position inside that storage.
      var inventory = machine.inventoryNames().get(index);
      var local = machine.inventorySlots(inventory).indexOf(index);
      var slot = upgradeSocket(machine, node, index, local, prefix + kind, kind);
      components.add(n(node, "inventory", Map.of(
          "storage", inventory, "columns", "1", "spacing", "0"), List.of(slot)));
    }
    // Slots already used as gearbox or capacitor sockets are not repeated as extras; more than
    // nine remaining slots are rejected.
    var extras = members.stream().filter(slotIndex -> !componentIndexes.contains(slotIndex)).toList();
    if (extras.size() > 9) {
      throw MachineDefinitions.error(node, "Machine upgrades supports at most nine extra sockets");
    }

    var rows = new ArrayList<ScreenReader.Node>();
    if (!components.isEmpty()) {
      rows.add(n(node, "vbox", Map.of("padding", "0", "spacing", "0", "align", "center"), List.of(
          n(node, "hbox", Map.of("padding", "0", "spacing", "6", "align", "center"), components))));
    }
    if (!extras.isEmpty()) {
      var slots = new ArrayList<ScreenReader.Node>();
      for (var index : extras) {
        // With storage s holding slots 4, 5, 6, 7 and the gearbox on 5, the extras get ids s_0,
        // s_2 and s_3 after any prefix, and each uses the range kind.
        var local = members.indexOf(index);
        slots.add(upgradeSocket(machine, node, index, local, prefix + storage + "_" + local, "range"));
      }
      rows.add(n(node, "inventory", Map.of(
          "storage", storage, "columns", "3", "spacing", "2"), slots));
    }
    if (rows.isEmpty()) {
      throw MachineDefinitions.error(node, "Machine has no upgrade sockets");
    }
    // The outer vbox keeps the node's own attributes, such as id, but drops storage and forces
    // padding, spacing and alignment.
    var attributes = new LinkedHashMap<>(node.attributes());
    attributes.remove("storage");
    attributes.put("padding", "0");
    attributes.put("spacing", "8");
    attributes.put("align", "center");
    return n(node, "vbox", attributes, rows);
  }

  /**
   * Every socket must be a manual slot; a range socket also needs an item tag or a range-slot
   * binding in the behavior. Without an item tag the filter falls back to mmdlib:<kind>_upgrades,
   * e.g. mmdlib:gearbox_upgrades.
   */
  private static ScreenReader.Node upgradeSocket(MachineDefinition machine, ScreenReader.Node node,
                                                 int index, int local, String id, String kind) {
    var slot = machine.slots().get(index);
    if (slot.role() != Role.MANUAL || (kind.equals("range") && slot.itemTag() == null
        && !machine.behavior().rangeSlots().contains(slot.id()))) {
      throw MachineDefinitions.error(node, "Upgrade socket must be manual and declare an upgrade "
          + "binding or item-tag: " + slot.id());
    }
    var attributes = new LinkedHashMap<String, String>();
    attributes.put("id", id);
    attributes.put("index", Integer.toString(local));
    attributes.put("item-tag", slot.itemTag() != null
        ? slot.itemTag().toString() : "mmdlib:" + kind + "_upgrades");
    attributes.put("kind", "upgrade");
    // Range sockets hold a single item and gearbox or capacitor sockets up to eight; only the
    // latter two get an icon and tooltip.
    attributes.put("max-stack-size", kind.equals("range") ? "1" : "8");
    attributes.put("size", "normal");
    attributes.put("item-size", "16");
    if (!kind.equals("range")) {
      attributes.put("icon", "mmdlib:socket_" + kind);
      attributes.put("tooltip", "screen.mmdlib.upgrades." + kind);
    }
    return n(node, "upgrade-slot", attributes, List.of());
  }

  /**
   * Runs the registered generator named by the node's generator attribute. List.copyOf returns an
   * unmodifiable copy and throws on a null element, so generators may return mutable lists.
   */
  public static List<ScreenReader.Node> generate(MachineDefinition machine, ScreenReader.Node node) {
    if (machine == null) {
      throw MachineDefinitions.error(node, "Machine fill generator requires a machine definition");
    }
    var id = MachineDefinitions.resource(node, "generator");
    var generator = GENERATORS.get(id);
    if (generator == null) {
      throw MachineDefinitions.error(node, "Unknown fill generator " + id);
    }
    return List.copyOf(generator.generate(machine, node));
  }

  /**
   * The first IllegalArgumentException raised by an element is rethrown as a ScreenException
   * pointing at that element's source and line.
   */
  public static void validate(MachineDefinition machine, Screen screen) {
    var inventories = new LinkedHashMap<String, Integer>();
    // Counting each name gives the slot count per storage, e.g. names [in, in, out] yield in=2 and
    // out=1. Ghost inventories are then set to their own count, replacing a storage of the same
    // name.
    for (var name : machine.inventoryNames()) {
      inventories.merge(name, 1, Integer::sum);
    }
    machine.ghosts().forEach(ghost -> inventories.put(ghost.id(), ghost.count()));
    // items is the total slot count, fluids is the tank count or 0, and energy is 1 with storage
    // and 0 without. Processor ids are offered only when the machine has a processor.
    var context = new ResourceValidationContext(screen, Map.of(
        "items", machine.slots().size(),
        "fluids", machine.fluids() == null ? 0 : machine.fluids().tanks().size(),
        "energy", machine.power() == null ? 0 : 1), inventories, Map.of(
        "processors", !machine.hasProcessor() ? Set.<String>of()
            : machine.processors().stream().map(ProcessorConfiguration::id)
                .collect(Collectors.toSet())));
    var declared = machine.processorSchemas();
    // Visual defaults come from the schema of the machine's processor, or are built from null when
    // it has none.
    var defaults = machine.visualDefaults(machine.hasProcessor()
        ? declared.get(machine.processor()) : null);
    for (var element : screen.elements()) {
      try {
        element.validateResources(context);
        element.validateDefinition(declared, defaults);
      } catch (IllegalArgumentException failure) {
        throw new ScreenException(screen.source(element.common()), element.common()
            .line(), failure.getMessage());
      }
    }
  }

  /**
   * Validates first, then builds one highlight group for each automated item group, for energy
   * storage and for each automated fluid group. GroupHighlights finds the elements that show each
   * group, considering only elements with an id, and the result maps a group id to those element
   * ids.
   */
  public static Map<String, List<String>> compileHighlights(MachineDefinition machine, Screen screen) {
    validate(machine, screen);
    var groups = new ArrayList<ElementGroup>();
    for (var group : machine.groups()) {
      if (!group.automation()) {
        continue;
      }
      // Item groups pass both local positions and global slot indexes; a storage of three slots
      // gives local [0, 1, 2].
      var local = IntStream.range(0, machine.inventorySlots(group.id()).size()).boxed().toList();
      groups.add(new ElementGroup(group.id(), List.of(), Optional.of(new ElementGroup.Members(
          ResourceType.ITEMS.id(), group.id(), local, group.members()))));
    }
    if (machine.power() != null) {
      groups.add(new ElementGroup(machine.power().id(), List.of(), Optional.of(
          new ElementGroup.Members(ResourceType.ENERGY.id(), machine.power().id(), List.of(0)))));
    }
    if (machine.fluids() != null) {
      for (var group : machine.fluids().groups()) {
        if (!group.automation()) {
          continue;
        }
        groups.add(new ElementGroup(group.id(), List.of(), Optional.of(new ElementGroup.Members(
            ResourceType.FLUIDS.id(), machine.fluids().id(), group.members()))));
      }
    }
    var result = new LinkedHashMap<String, List<String>>();
    GroupHighlights.of(screen, groups, element -> element.common().id().isPresent()).forEach((id, targets) ->
        result.put(id, targets.stream().map(element -> element.common().id().orElseThrow()).toList()));
    return Collections.unmodifiableMap(result);
  }

  /**
   * name and generator are always accepted; any other attribute must appear in allowed.
   */
  private static void options(ScreenReader.Node node, Set<String> allowed) {
    for (var key : node.attributes().keySet()) {
      if (!Set.of("name", "generator").contains(key) && !allowed.contains(key)) {
        throw MachineDefinitions.error(node, "Unknown generator option " + key);
      }
    }
  }

  /**
   * With one processor the element uses fixed names; otherwise the processor's position is passed,
   * e.g. processors [a, b] and config b give id generated_progress_b, value #getProgress(1) and
   * max #getTime(1). The map is copied so that jei-recipes can be added.
   */
  private static ScreenReader.Node progress(MachineDefinition machine, ProcessorConfiguration config,
                                            ScreenReader.Node node) {
    var attributes = new LinkedHashMap<>(Map.of("id", machine.processors().size() == 1
            ? "generated_progress" : "generated_progress_" + config.id(),
        "value", machine.processors().size() == 1 ? "#getProgress"
            : "#getProgress(" + machine.processors().indexOf(config) + ")",
        "max", machine.processors().size() == 1 ? "#getTime"
            : "#getTime(" + machine.processors().indexOf(config) + ")", "processor-key", config.id()));
    if (config.recipeType() != null) {
      attributes.put("jei-recipes", config.recipeType().id().toString());
    }
    return n(node, "progress", attributes, List.of());
  }

  /**
   * Claimed slots come from the machine's own screen definition here; forMachines passes those of
   * the screen being composed instead.
   */
  private static List<ScreenReader.Node> processing(MachineDefinition machine, ScreenReader.Node node) {
    return processing(machine, node, upgradeSlots(machine, machine.screen()));
  }

  private static List<ScreenReader.Node> processing(MachineDefinition machine,
                                                    ScreenReader.Node node, Set<Integer> claimed) {
    // Input groups, progress bars and output groups form one centered row. Storage groups,
    // including groups with automation disabled, form a second row padded by spacers, which is
    // omitted when there are none.
    options(node, Set.of());
    var main = new ArrayList<ScreenReader.Node>();
    main.add(spacer(node));
    main.addAll(groups(machine, node, IoMode.INPUT, 3, claimed));
    for (var config : machine.processors()) {
      if (config.recipeType() != null) {
        main.add(progress(machine, config, node));
      }
    }
    main.addAll(groups(machine, node, IoMode.OUTPUT, 3, claimed));
    main.add(spacer(node));

    var rows = new ArrayList<ScreenReader.Node>();
    rows.add(spacer(node));
    rows.add(n(node, "hbox", Map.of("spacing", "6", "align", "center"), main));
    var storage = groups(machine, node, IoMode.BOTH, 3, claimed);
    if (!storage.isEmpty()) {
      // addFirst and addLast rely on groups returning a mutable ArrayList.
      storage.addFirst(spacer(node));
      storage.addLast(spacer(node));
      rows.add(n(node, "hbox", Map.of("spacing", "6"), storage));
    }
    rows.add(spacer(node));
    return List.of(spacer(node), n(node, "vbox", Map.of("spacing", "4"), rows));
  }

  private static List<ScreenReader.Node> resources(MachineDefinition machine, ScreenReader.Node node) {
    return resources(machine, node, upgradeSlots(machine, machine.screen()));
  }

  private static List<ScreenReader.Node> resources(MachineDefinition machine, ScreenReader.Node node,
                                                   Set<Integer> claimed) {
    // role is required and picks the group mode; columns defaults to 3, and a non-number or a
    // value outside 1..9 gives the same error.
    options(node, Set.of("role", "columns"));
    var role = MachineDefinitions.required(node, "role");
    var mode = switch (role) {
      case "input" -> IoMode.INPUT;
      case "output" -> IoMode.OUTPUT;
      case "storage" -> IoMode.BOTH;
      default -> throw MachineDefinitions.error(node, "Unknown group role " + role);
    };
    final int columns;
    try {
      columns = Integer.parseInt(node.attributes().getOrDefault("columns", "3"));
    } catch (NumberFormatException ex) {
      throw MachineDefinitions.error(node, "columns must be 1..9");
    }
    if (columns < 1 || columns > 9) {
      throw MachineDefinitions.error(node, "columns must be 1..9");
    }
    return groups(machine, node, mode, columns, claimed);
  }

  /**
   * One fluid-tank per tank in list order, or an empty list for a machine without fluids.
   */
  private static List<ScreenReader.Node> tanks(MachineDefinition machine, ScreenReader.Node node) {
    options(node, Set.of());
    var result = new ArrayList<ScreenReader.Node>();
    if (machine.fluids() == null) {
      return result;
    }
    for (int index = 0; index < machine.fluids().tanks().size(); index++) {
      result.add(tank(node, index));
    }
    return result;
  }

  /**
   * Index 2 gives id tank_2 and tank=2; a tooltip attribute on the originating node is copied
   * over.
   */
  private static ScreenReader.Node tank(ScreenReader.Node node, int index) {
    var attributes = new LinkedHashMap<>(Map.of("id", "tank_" + index,
        "length", "3s", "tank", Integer.toString(index)));
    if (node.attributes().containsKey("tooltip")) {
      attributes.put("tooltip", node.attributes().get("tooltip"));
    }
    return n(node, "fluid-tank", attributes, List.of());
  }

  /**
   * Collects inventories whose group mode equals mode, hiding claimed slots and skipping groups
   * left with none. Ghost inventories come first and only for INPUT; each item inventory sits in a
   * vbox between two spacers.
   */
  private static List<ScreenReader.Node> groups(MachineDefinition machine, ScreenReader.Node node,
                                                IoMode mode, int columns, Set<Integer> claimed) {
    var result = new ArrayList<ScreenReader.Node>();
    if (mode == IoMode.INPUT) {
      for (var ghost : machine.ghosts()) {
        result.add(ghostInventory(machine, node, ghost, columns));
      }
    }
    for (var group : machine.groups()) {
      var visible = group.members().stream().filter(index -> !claimed.contains(index)).toList();
      if (visible.isEmpty()) {
        continue;
      }
      // Storage rows also collect groups with automation disabled
      if (group.mode() != mode && !(mode == IoMode.BOTH && group.mode() == IoMode.DISABLED)) {
        continue;
      }
      var inventory = itemInventory(node, group.id(), group, columns,
          machine.inventorySlots(group.id()), visible);
      result.add(n(node, "vbox", Map.of("spacing", "2"),
          List.of(spacer(node), inventory, spacer(node))));
    }
    return result;
  }

  /**
   * One ghost-slot per ghost entry, ids ghost_<id>_<i> counting from 0, all with the group's
   * translation key as tooltip.
   */
  private static ScreenReader.Node ghostInventory(MachineDefinition machine, ScreenReader.Node node,
                                                  MachineDefinition.Ghost ghost, int columns) {
    var children = new ArrayList<ScreenReader.Node>();
    for (int i = 0; i < ghost.count(); i++) {
      children.add(n(node, "ghost-slot",
          Map.of("id", "ghost_" + ghost.id() + "_" + i, "index", Integer.toString(i),
              "tooltip", machine.groupTranslationKey(ghost.id())), List.of()));
    }
    return n(node, "inventory",
        Map.of("storage", ghost.id(), "columns", Integer.toString(columns)), children);
  }

  /**
   * Slot ids use the global slot index, but the index attribute is the position within members,
   * e.g. members [10, 11, 12] with 11 claimed give slot_10 at index 0 and slot_12 at index 2. The
   * coloured wrapper keeps only the low 24 bits of the colour, so 0xFF336699 becomes #336699.
   */
  private static ScreenReader.Node itemInventory(ScreenReader.Node node, String id,
                                                 MachineDefinition.Group group, int columns,
                                                 List<Integer> members, List<Integer> visible) {
    var children = new ArrayList<ScreenReader.Node>();
    for (var index : visible) {
      children.add(n(node, "item-slot",
          Map.of("id", "slot_" + index, "index", Integer.toString(members.indexOf(index))), List.of()));
    }
    var inventory = n(node, "inventory", Map.of(
        "storage", id, "columns", Integer.toString(columns), "spacing", "2"), children);
    return group == null || !group.automation() ? inventory : n(node, "coloured-group",
        Map.of("id", "inventory_" + id, "color", "#%06X".formatted(group.color() & 0xFFFFFF)),
        List.of(inventory));
  }

  // Slot indexes shown as upgrade sockets, which the ordinary inventories then leave out
  private static Set<Integer> upgradeSlots(MachineDefinition machine, ScreenReader.Node screen) {
    // Slots named by explicit upgrade markup are always claimed. When the screen has no such
    // markup but uses component-upgrades, that generator will show the gearbox and capacitor
    // slots, so those are claimed too.
    var claimed = new HashSet<Integer>();
    collectUpgradeSlots(machine, screen, null, false, claimed);
    if (!declaresUpgradeLayout(screen) && hasComponentGenerator(screen)) {
      for (int i = 0; i < machine.slots().size(); i++) {
        var id = machine.slots().get(i).id();
        if (id.equals(machine.behavior().gearboxSlot())
            || id.equals(machine.behavior().capacitorSlot())) {
          claimed.add(i);
        }
      }
    }
    return Set.copyOf(claimed);
  }

  private static boolean hasComponentGenerator(ScreenReader.Node node) {
    return "mmdlib:component-upgrades".equals(node.attributes().get("generator"))
        || node.children().stream().anyMatch(MachineScreenGenerators::hasComponentGenerator);
  }

  /**
   * Walks the tree carrying the current storage name and whether it is inside an upgrades drawer;
   * both pass only to descendants. A machine-upgrades node is expanded with upgradeSockets, which
   * also validates it, and the result is walked as upgrade markup.
   */
  private static void collectUpgradeSlots(MachineDefinition machine, ScreenReader.Node node,
                                          String inventory, boolean upgrade, Set<Integer> claimed) {
    if (node.tag().equals(ScreenTags.name("machine-upgrades"))) {
      collectUpgradeSlots(machine, upgradeSockets(machine, node), inventory, true, claimed);
      return;
    }
    upgrade |= node.tag().equals(ScreenTags.name("upgrades-drawer"));
    if (node.tag().equals(ScreenTags.name("inventory"))) {
      inventory = node.attributes().get("storage");
      // A child-less inventory in an upgrade region claims its first count slots, defaulting to
      // all. For example, storage slots [3, 4, 5] with count 2 claim 3 and 4, and a count above
      // the size is capped.
      if (upgrade && node.children().isEmpty()) {
        var members = machine.inventorySlots(inventory);
        int count = Integer.parseInt(node.attributes().getOrDefault("count",
            Integer.toString(members.size())));
        claimed.addAll(members.subList(0, Math.min(count, members.size())));
      }
    }
    if (upgrade && inventory != null && Set.of("slot", "item-slot", "upgrade-slot").stream()
        .anyMatch(name -> node.tag().equals(ScreenTags.name(name)))) {
      var members = machine.inventorySlots(inventory);
      // A slot element maps its local index to a global slot through the enclosing storage; a
      // missing index means 0, and an index out of range is ignored.
      int local = Integer.parseInt(node.attributes().getOrDefault("index", "0"));
      if (local >= 0 && local < members.size()) {
        claimed.add(members.get(local));
      }
    }
    for (var child : node.children()) {
      collectUpgradeSlots(machine, child, inventory, upgrade, claimed);
    }
  }

  /**
   * Generated nodes take source and line from origin, so errors point at the markup that produced
   * them; children are copied into an unmodifiable list.
   */
  private static ScreenReader.Node n(ScreenReader.Node origin, String name,
                                     Map<String, String> attributes,
                                     List<ScreenReader.Node> children) {
    return new ScreenReader.Node(name, attributes, List.copyOf(children), origin.source(), origin.line());
  }

  private static ScreenReader.Node spacer(ScreenReader.Node origin) {
    return n(origin, "spacer", Map.of(), List.of());
  }

  /**
   * Produces the nodes that stand in for one fill element for a given machine; the static generate
   * copies the returned list.
   */
  @FunctionalInterface
  public interface Generator {
    List<ScreenReader.Node> generate(MachineDefinition machine, ScreenReader.Node node);
  }
}
