/*
 * Registers the machine menu type, validates every bound screen, and opens a screen for a player
 * at a block entity. On the server, opening first checks that the block entity is still in place
 * and the anchor reachable. It then looks up the screen bound to the block entity's type. Finally
 * it sends the client the position, a fingerprint, a random session id and the anchor as extra
 * menu data. The fingerprint is a SHA-256 digest over the screen, value types, host definition,
 * resolved drawers and menu components.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import zone.moddev.mc.lib.api.MaterialEvent;
import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.types.MMDLibEventCallback;
import zone.moddev.mc.lib.gui.Screens;
import zone.moddev.mc.lib.gui.drawer.DrawerRegistry;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.load.ScreenException;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.runtime.component.MenuComponentRegistry;
import zone.moddev.mc.lib.gui.runtime.network.NetworkRegistry;
import zone.moddev.mc.lib.gui.value.ValueTypeRegistry;

/**
 * Runtime screen validation, menu registration and opening.
 */
public final class ScreenRuntime {
  private static final DeferredRegister<MenuType<?>> REGISTER = DeferredRegister.create(Registries.MENU, "mmdlib");
  /**
   * The menu type used by machine screens.
   */
  public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> MENUS = REGISTER.register(
      "machine",
      () -> IMenuTypeExtension.create(MachineMenu::new)
  );
  /**
   * Default width estimate of six per character of text.key(), so a three-character key measures
   * 18. The field is public and assignable.
   */
  public static TextMeasure textMeasure = text -> text.key().length() * 6;

  private ScreenRuntime() {
  }

  /**
   * Registers the menu types and the network listener on the given bus.
   */
  public static void register(final IEventBus bus) {
    // The deferred register must be attached to the bus before registration runs, or MENUS never
    // resolves.
    REGISTER.register(bus);
    bus.addListener(NetworkRegistry.GLOBAL::install);
  }

  /**
   * Throws ScreenException at the first problem. The 4096-element cap matches the 12-bit element
   * field used by Action and Widget.
   */
  public static void validate() {
    final var callbacks = MaterialExtensions.GLOBAL.events().callbacks();
    for (final var bound : Screens.all().values()) {
      final var screen = bound.screen();
      if (screen.elements().size() > 4096) {
        throw new ScreenException(
            screen.source(), 0, "At most 4096 elements are supported");
      }
      for (final var element : screen.elements()) {
        final var common = element.common();
        // Every click callback must be registered for GUI_CLICK, and the hover callback, when
        // present, for GUI_HOVER.
        for (final var callback : element.clickCallbacks()) {
          requireCallback(callbacks, callback, MaterialEventTypes.GUI_CLICK, screen, element);
        }
        common.onHover().ifPresent(id -> requireCallback(callbacks, id, MaterialEventTypes.GUI_HOVER, screen, element));
      }
    }
  }

  private static void requireCallback(
      final Map<ResourceLocation, MMDLibEventCallback<?>> callbacks,
      final ResourceLocation id,
      final MaterialEvent<?> event,
      final Screen screen,
      final Element element
  ) {
    final var found = callbacks.get(id);
    // A missing id and an id bound to another event fail the same way, reported at the element's
    // line.
    if (found == null || !found.event().equals(event)) {
      throw new ScreenException(
          screen.source(), element.common().line(), id + " must be a " + event.name() + " handler");
    }
  }

  public static String fingerprint(final Screen screen) {
    // Joins the screen fingerprint and the value type registry fingerprint with '|'.
    return screen.fingerprint() + '|' + ValueTypeRegistry.GLOBAL.fingerprint();
  }

  /**
   * SHA-256 fingerprint of the screen together with its host definition, drawers and menu components.
   */
  public static String fingerprint(final Screen screen, final BlockEntity provider) {
    // A provider that is not a ScreenHost contributes an empty host part.
    var fingerprint = provider instanceof final ScreenHost host ? host.screenDefinitionFingerprint() : "";
    // Drawers are resolved with TextMeasure.NONE rather than textMeasure, and their string form is
    // appended.
    final var drawers = DrawerRegistry.GLOBAL.resolve(
        new DrawerRegistry.Context(screen, TextMeasure.NONE, provider instanceof final ScreenHost host ? host : null));
    fingerprint += "|drawers:" + drawers;
    try {
      // The result is 64 lowercase hex characters.
      return HexFormat.of()
          .formatHex(MessageDigest.getInstance("SHA-256")
              .digest(
                  (fingerprint(screen) + '|' + fingerprint + '|' + MenuComponentRegistry.GLOBAL.fingerprint())
                      .getBytes(StandardCharsets.UTF_8)));
    } catch (final NoSuchAlgorithmException impossible) {
      // Every Java platform must provide SHA-256, so this branch is not expected to run.
      throw new AssertionError(impossible);
    }
  }

  public static boolean open(final Player player, final BlockEntity provider) {
    // Uses the provider's own position as the anchor; a null provider returns false.
    return provider != null && open(player, provider, provider.getBlockPos());
  }

  public static boolean open(final Player player, final BlockEntity provider, final BlockPos anchor) {
    if (provider == null) {
      return false;
    }
    // Checked only on the server. The block entity must be live, in the player's level, loaded and
    // still the one at its position. The anchor must be loaded and within interaction reach with a
    // 4.0 margin. A ScreenHost decides which anchors it accepts; other block entities accept only
    // their own position. Clients skip all of this.
    if (!player.level().isClientSide
        && (provider.isRemoved()
        || provider.getLevel() != player.level()
        || !player.level().hasChunkAt(provider.getBlockPos())
        || player.level().getBlockEntity(provider.getBlockPos()) != provider
        || !player.level().hasChunkAt(anchor)
        || !player.canInteractWithBlock(anchor, 4.0D)
        || (provider instanceof final ScreenHost host
        ? !host.screenInteractionAnchor(anchor)
        : !anchor.equals(provider.getBlockPos())))) {
      return false;
    }
    final var bound = Screens.get(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(provider.getType()));
    // The class check rejects a block entity whose type key is bound to a screen for another
    // class.
    if (bound.isEmpty() || !bound.get().blockEntityClass().isInstance(provider)) {
      return false;
    }
    // On the client nothing is opened here, yet true is still returned once the lookup succeeds.
    if (player instanceof final ServerPlayer serverPlayer) {
      // The same random session goes to the server menu and into the client buffer.
      final var session = ThreadLocalRandom.current().nextLong();
      final var displayTitle = bound.get().screen().title();
      // Uses the title's fallback text when one is declared, and a plain translatable key
      // otherwise.
      final var title = displayTitle
          .fallback()
          .map(fallback -> Component.translatableWithFallback(displayTitle.key(), fallback))
          .orElseGet(() -> Component.translatable(displayTitle.key()));
      serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, p) -> new MachineMenu(
          id,
          inventory,
          provider,
          session,
          anchor
      ), title), buffer -> {
        // Write order is position, fingerprint, session, anchor, and the client constructor must
        // read them in that order.
        buffer.writeBlockPos(provider.getBlockPos());
        buffer.writeUtf(fingerprint(bound.get().screen(), provider));
        buffer.writeLong(session);
        buffer.writeBlockPos(anchor);
      });
    }
    return true;
  }
}
