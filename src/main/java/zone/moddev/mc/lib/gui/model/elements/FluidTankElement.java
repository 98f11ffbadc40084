/*
 * Shows one tank of the screen host's fluid storage and handles the clicks on it. Snapshots and
 * tooltips read the tank's fluid and capacity from the ScreenHost, and a per-tank drain flag is
 * sampled from the host and synchronized when the drain button is enabled. In interact, option 1
 * toggles the host's drain setting and any other option goes to transfer. transfer wraps the one
 * tank in a single-tank IFluidHandler and empties or fills the carried container through
 * FluidUtil. containerInteractionType reaches the same transfer path with the tank index as a
 * string target, and every host access goes through storage, which throws for missing storage or
 * an out-of-range tank.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import zone.moddev.mc.lib.api.capabilities.FluidStorage;
import zone.moddev.mc.lib.gui.ElementInteractions;
import zone.moddev.mc.lib.gui.layout.ElementLayouts;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.ElementSnapshot;
import zone.moddev.mc.lib.gui.model.GaugeFill;
import zone.moddev.mc.lib.gui.model.Interaction;
import zone.moddev.mc.lib.gui.model.Orientation;
import zone.moddev.mc.lib.gui.model.ResourceBinding;
import zone.moddev.mc.lib.gui.runtime.ScreenClick;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.sync.ElementStateView;
import zone.moddev.mc.lib.gui.sync.ElementSync;
import zone.moddev.mc.lib.gui.sync.SynchronizedElement;
import zone.moddev.mc.lib.machine.inventory.TankPlan;
import zone.moddev.mc.lib.machine.neoforge.FluidStacks;

/**
 * One tank and the bucket/drain controls around it.
 *
 * <p>The screen host owns the fluid and capacity; this element only names the tank.
 */
public record FluidTankElement(
    Common common,
    int tank,
    Orientation orientation,
    int length,
    boolean drainButton) implements SynchronizedElement {
  /**
   * Boolean sync field with a default of false. On the host side it is sampled by asking the
   * host's storage whether this tank drains, and it reads false when the view's machine is not a
   * ScreenHost.
   */
  private static final ElementSync<Boolean> DRAIN_OPEN =
      ElementSync.field(
              ResourceLocation.parse("mmdlib:tank_drain_open"), ByteBufCodecs.BOOL.cast(), 1,
              element -> false)
          .sample(view -> view.machine() instanceof ScreenHost host
              && ((FluidTankElement) view.element()).drainOpen(host))
          .immutable()
          .build();

  /**
   * Option 1 is the drain toggle. Option 0 is the container transfer, as validClickOption and
   * interact show.
   */
  public static final int DRAIN_OPTION = 1;
  public static final ResourceLocation INTERACTION_ID =
      ResourceLocation.fromNamespaceAndPath("mmdlib", "fluid-container");

  /** A fluid tank with a drain button. */
  public FluidTankElement(
      final Common common,
      final int tank,
      final Orientation orientation,
      final int length) {
    // Omitting the flag gives a tank with its drain button enabled.
    this(common, tank, orientation, length, true);
  }

  public FluidTankElement(
      final Common common,
      final int tank,
      final Orientation orientation,
      final int length,
      final boolean drainButton) {
    this.common = Objects.requireNonNull(common);
    this.orientation = Objects.requireNonNull(orientation);
    if (tank < 0) {
      throw new IllegalArgumentException("Tank index must be nonnegative");
    }
    // -1 is the only accepted value below 8 and means the tank stretches (see fills). For example,
    // 7 and -2 both throw while 8 is accepted, which matches the 8-pixel minimum that measure uses
    // when stretching.
    if (length != -1 && length < 8) {
      throw new IllegalArgumentException("Tank length must be at least 8");
    }
    this.tank = tank;
    this.length = length;
    this.drainButton = drainButton;
  }

  /** Whether this occurrence expands with available space instead of using a fixed length. */
  public boolean fills() {
    return length == -1;
  }

  /**
   * A FluidStack value is drawn in its fluid's fill, and any other value falls back to the fixed
   * solid colour.
   */
  public GaugeFill fill(final Object value) {
    return value instanceof FluidStack fluid
        ? GaugeFill.fluid(fluid)
        : GaugeFill.solid(0x777777);
  }

  /** A fluid is shown as its amount. */
  @Override
  public Object displayValue(final Object value) {
    return value instanceof FluidStack fluid ? fluid.getAmount() : value;
  }

  @Override
  public void validate() {
    // The tank binding supplies the value, maximum and interaction, so any of these set on common
    // is a configuration error.
    if (common.value().isPresent()
        || common.max().isPresent()
        || common.interaction().isPresent()) {
      throw new IllegalArgumentException("A fluid tank owns its values and interaction; use only its tank binding");
    }
  }

  /** Buckets act on the tank; the drain button toggles draining. */
  @Override
  public boolean interactive() {
    return true;
  }

  /** One bounded tank owns the data behind its entire footprint. */
  @Override
  public Optional<ResourceBinding> resourceBinding() {
    return Optional.of(binding(tank));
  }

  @Override
  public Optional<ElementSnapshot> snapshot(final ScreenHost host) {
    final FluidStorage tanks = storage(host, tank);
    // The fluid is copied so the snapshot does not share the live stack held by the tank.
    return Optional.of(new ElementSnapshot(
        tanks.getFluidInTank(tank).copy(), tanks.getTankCapacity(tank)));
  }

  @Override
  public java.util.List<ElementSync<?>> synchronizedValues() {
    // The drain field is registered only when the button exists, which is why drainOpen(state)
    // checks drainButton before reading it.
    return drainButton() ? java.util.List.of(DRAIN_OPEN) : java.util.List.of();
  }

  private boolean drainOpen(final ScreenHost host) {
    return storage(host, tank).drainOpen(tank);
  }

  /** Returns the synchronized drain setting of this tank. */
  public boolean drainOpen(final ElementStateView state) {
    // The short-circuit keeps an element without a drain button from reading a field it never
    // registered, and such an element always reports false.
    return drainButton() && state.get(this, DRAIN_OPEN);
  }

  @Override
  public boolean validClickOption(final int option) {
    // Option 0 is always valid, while option 1 is valid only when the drain button is enabled.
    return option == 0
        || drainButton() && option == DRAIN_OPTION;
  }

  @Override
  public boolean interact(final ScreenClick action) {
    if (action.option() == DRAIN_OPTION) {
      // The toggle needs a drain button, the left mouse button (0) and a ScreenHost block entity.
      // Otherwise the click is reported as not handled.
      if (!drainButton() || action.button() != 0
          || !(action.menu().blockEntity instanceof ScreenHost host)) {
        return false;
      }
      storage(host, tank).toggleDrain(tank);
      return true;
    }
    // Every option other than the drain toggle, including 0, moves fluid between the carried
    // container and this tank.
    return transfer(action, tank);
  }

  /** Interaction that moves fluid between the carried container and the given tank. */
  public static Interaction containerInteraction(final int tank) {
    // The target is the tank index in decimal, so tank 2 becomes "2" and the Type below parses it
    // back.
    return new Interaction(INTERACTION_ID, Integer.toString(binding(tank).index()));
  }

  /** Tank interaction bound to the same resource that backs its screen. */
  public static ElementInteractions.Type containerInteractionType() {
    return new ElementInteractions.Type() {
      @Override
      public void validate(final String target) {
        // Validation only checks that the target parses as an int, and a non-numeric target throws
        // NumberFormatException. The tank range is first checked by storage when a click reaches
        // the host.
        binding(Integer.parseInt(target));
      }

      @Override
      public Optional<ResourceBinding> resourceBinding(final String target) {
        return Optional.of(binding(Integer.parseInt(target)));
      }

      @Override
      public boolean click(final ScreenClick action, final String target) {
        return transfer(action, Integer.parseInt(target));
      }
    };
  }

  private static ResourceBinding binding(final int tank) {
    return new ResourceBinding("fluids", tank);
  }

  private static FluidStorage storage(final ScreenHost host, final int tank) {
    final FluidStorage storage = host.screenFluids();
    // For example, with a storage of 2 tanks, indices 0 and 1 pass, while 2 or -1 throw
    // IllegalArgumentException.
    if (storage == null || tank < 0 || tank >= storage.getTanks()) {
      throw new IllegalArgumentException("Unknown screen tank: " + tank);
    }
    return storage;
  }

  /**
   * Empties the carried fluid container into the tank on the left button, otherwise fills it
   * from the tank; the result is stowed through the player's inventory capability.
   */
  private static boolean transfer(final ScreenClick action, final int index) {
    // The click is not handled when there is no ScreenHost, when nothing is carried, or when the
    // carried item exposes no fluid handler.
    if (!(action.menu().blockEntity instanceof ScreenHost host)) {
      return false;
    }

    final ItemStack held = action.menu().getCarried();
    if (held.isEmpty() || FluidUtil.getFluidHandler(held).isEmpty()) {
      return false;
    }

    final IFluidHandler tank = playerView(storage(host, index), index);
    final IItemHandler inventory = action.player().getCapability(Capabilities.ItemHandler.ENTITY);
    // Without a player inventory capability nothing is moved, but the click is still reported as
    // handled.
    if (inventory == null) {
      return true;
    }

    // Button 0 pours the container into the tank, and any other button fills the container from
    // the tank. Integer.MAX_VALUE leaves the amount limited only by the tank and the container,
    // and the final true performs the move instead of simulating it.
    final FluidActionResult result = action.button() == 0
        ? FluidUtil.tryEmptyContainerAndStow(
            held,
            tank,
            inventory,
            Integer.MAX_VALUE,
            action.player(),
            true)
        : FluidUtil.tryFillContainerAndStow(
            held,
            tank,
            inventory,
            Integer.MAX_VALUE,
            action.player(),
            true);
    // The carried stack is replaced only on success, yet the method returns true in both cases.
    if (result.isSuccess()) {
      action.menu().setCarried(result.getResult());
    }
    return true;
  }

  /**
   * Exposes the one tank as an ordinary fluid handler for the duration of one bucket click. It
   * cannot reach any other tank.
   */
  private static IFluidHandler playerView(final FluidStorage storage, final int index) {
    // The player-facing handler's tank 0 maps to storage tank index. Other indices read as empty
    // with capacity 0 and accept nothing. fill checks validity before reaching the tank, while
    // both drains go straight to storage.tank(index).
    return new IFluidHandler() {
      @Override
      public int getTanks() {
        return 1;
      }

      @Override
      public FluidStack getFluidInTank(final int tank) {
        return tank == 0 ? storage.getFluidInTank(index) : FluidStack.EMPTY;
      }

      @Override
      public int getTankCapacity(final int tank) {
        return tank == 0 ? storage.getTankCapacity(index) : 0;
      }

      @Override
      public boolean isFluidValid(final int tank, final FluidStack fluid) {
        return tank == 0 && storage.isFluidValid(index, fluid);
      }

      @Override
      public int fill(final FluidStack resource, final FluidAction action) {
        return isFluidValid(0, resource) ? storage.tank(index).fill(resource, action) : 0;
      }

      @Override
      public FluidStack drain(final FluidStack resource, final FluidAction action) {
        return storage.tank(index).drain(resource, action);
      }

      @Override
      public FluidStack drain(final int maxAmount, final FluidAction action) {
        return storage.tank(index).drain(maxAmount, action);
      }
    };
  }

  /** Tank name, contents, reservations, accepted fluids and what the carried container can do. */
  @Override
  public List<Component> tooltip(final ScreenHost host, final ItemStack carried) {
    final FluidStorage tanks = storage(host, tank);
    final FluidStack current = tanks.getFluidInTank(tank);
    // The host may give the tank a custom name, and otherwise the one-based default name is used.
    final Component name = host.screenTankName(tank).orElseGet(this::defaultTankName);
    // Each registered fluid except EMPTY whose default state is a source is probed as an amount-1
    // stack against the tank's filter. Only the names of fluids that pass are kept.
    final List<Component> accepted = BuiltInRegistries.FLUID.stream()
        .filter(fluid -> fluid != Fluids.EMPTY
            && fluid.isSource(fluid.defaultFluidState()))
        .map(fluid -> new FluidStack(fluid, 1))
        .filter(fluid -> tanks.isFluidValid(tank, fluid))
        .map(FluidStack::getHoverName)
        .toList();
    final List<Component> lines = new ArrayList<>();
    lines.add(name.copy().withStyle(ChatFormatting.GOLD));
    // An empty tank gets a grey "empty" line, and otherwise the line gives the amount and fluid
    // name.
    lines.add(current.isEmpty()
        ? Component.translatable("screen.mmdlib.tank.empty").withStyle(ChatFormatting.GRAY)
        : Component.translatable(
            "screen.mmdlib.tank.contents", current.getAmount(), current.getHoverName()));
    // The plan's take is shown as reserved input only when positive, and its add as reserved
    // output only when non-empty.
    final TankPlan plan = tanks.plan(tank);
    if (plan.take() > 0) {
      lines.add(Component.translatable(
              "screen.mmdlib.tank.reserved_input", plan.take())
          .withStyle(ChatFormatting.GOLD));
    }
    if (!plan.add().isEmpty()) {
      lines.add(Component.translatable(
              "screen.mmdlib.tank.reserved_output",
              plan.add().amount(),
              FluidStacks.stack(plan.add()).getHoverName())
          .withStyle(ChatFormatting.AQUA));
    }

    final MutableComponent names = Component.empty();
    for (final Component acceptedName : accepted) {
      // The separator is added only once names already has a sibling, so two fluids A and B join
      // as "A, B" with no leading comma. An empty list shows the "none" text instead.
      if (!names.getSiblings().isEmpty()) {
        names.append(", ");
      }
      names.append(acceptedName.copy());
    }
    lines.add(Component.translatable(
            "screen.mmdlib.tank.accepts",
            accepted.isEmpty() ? Component.translatable("screen.mmdlib.tank.none") : names)
        .withStyle(ChatFormatting.BLUE));

    if (!carried.isEmpty()) {
      // The handler comes from a copy of the carried stack, so nothing done through it touches the
      // stack the player holds.
      FluidUtil.getFluidHandler(carried.copy()).ifPresent(handler -> {
        // Any bucket is named as a plain bucket rather than by its filled item name.
        final Component container = carried.getItem() instanceof BucketItem
            ? Component.translatable(Items.BUCKET.getDescriptionId())
            : carried.getHoverName();
        final List<FluidStack> seen = new ArrayList<>();
        for (int containerTank = 0; containerTank < handler.getTanks(); containerTank++) {
          final FluidStack fluid = handler.getFluidInTank(containerTank);
          // Container tanks holding a fluid with the same fluid and components as one already
          // listed are skipped, so each distinct fluid gets one line.
          if (fluid.isEmpty() || seen.stream()
              .anyMatch(old -> FluidStack.isSameFluidSameComponents(old, fluid))) {
            continue;
          }
          seen.add(fluid.copy());
          // The container is shown as accepted when three things hold. The tank's filter must take
          // the fluid, the tank must be empty or hold the same fluid with the same components, and
          // a simulated drain of the container must yield something. Free tank space is not
          // checked.
          boolean allowed = tanks.isFluidValid(tank, fluid)
              && (current.isEmpty()
                  || FluidStack.isSameFluidSameComponents(current, fluid))
              && !handler.drain(fluid.copy(), IFluidHandler.FluidAction.SIMULATE).isEmpty();
          lines.add(Component.translatable(
                  allowed
                      ? "screen.mmdlib.tank.container_accepts"
                      : "screen.mmdlib.tank.container_rejects",
                  fluid.getHoverName(),
                  container)
              .withStyle(allowed ? ChatFormatting.BLUE : ChatFormatting.RED));
        }
      });
    }
    // The returned list is an immutable copy of the built lines.
    return List.copyOf(lines);
  }

  @Override
  public int[] measure(final TextMeasure text) {
    // The tank is 18 pixels thick, and its long side is either the fixed length or a minimum of 8
    // when it stretches.
    return ElementLayouts.oriented(orientation, 18, fills() ? 8 : length);
  }

  @Override
  public boolean stretchX() {
    return fills();
  }

  @Override
  public boolean stretchY() {
    return fills();
  }

  @Override
  public Optional<Orientation> fillOrientation() {
    // A stretching tank grows along its own orientation, while a fixed-length one reports no fill
    // direction.
    return fills() ? Optional.of(orientation()) : Optional.empty();
  }

  public Component defaultTankName() {
    // Tank indices are shown one-based, so tank 0 is passed to the translation as 1.
    return Component.translatable("screen.mmdlib.tank.name", tank + 1);
  }
}
