/*
 * Defines the custom payloads for screen traffic between client and server and wires them to their
 * handlers. Widget goes from client to server and asks the open MachineMenu to run an element
 * action. If the menu returns a WidgetResult, that result is sent back to the same player. Values
 * carries per-address value deltas to the client, which applies them only to the menu with the
 * matching container id. Element state maps are bounded twice: the codecs cap counts and bytes
 * while decoding, and the record constructors pass their states to ElementStates.checkBudget.
 * Action packs a button action into one int.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import zone.moddev.mc.lib.gui.runtime.network.NetworkRegistry;
import zone.moddev.mc.lib.gui.sync.ElementStateValue;
import zone.moddev.mc.lib.gui.sync.ElementStates;

/**
 * Screen payloads, their codecs and their handlers.
 */
@SuppressWarnings("checkstyle:LineLength") public final class ScreenNetwork {
  public static final String VERSION = "21";

  private ScreenNetwork() {
  }

  /**
   * Builds a payload type id in the mmdlib namespace, so the name "values" becomes
   * mmdlib:screen_values.
   */
  private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
    return new CustomPacketPayload.Type<>(ResourceLocation.parse("mmdlib:screen_" + name));
  }

  private static void writeStates(
      final RegistryFriendlyByteBuf buffer,
      final Map<Integer, ElementStateValue> states
  ) {
    // The budget is checked before anything is written, so an oversize map fails before any byte
    // reaches the buffer.
    ElementStates.checkBudget(states);
    // Wire layout, mirrored by readStates: a varint count, then for each entry a four-byte address
    // and a length-prefixed byte array.
    buffer.writeVarInt(states.size());
    states.forEach((address, value) -> {
      buffer.writeInt(address);
      buffer.writeByteArray(value.data());
    });
  }

  private static Map<Integer, ElementStateValue> readStates(final RegistryFriendlyByteBuf buffer) {
    final var count = buffer.readVarInt();
    // A negative count or one above 65536 is rejected before any entry is read.
    if (count < 0 || count > 65536) {
      throw new IllegalArgumentException("Too many element states");
    }
    final var result = new LinkedHashMap<Integer, ElementStateValue>();
    long bytes = 0;
    for (int i = 0; i < count; i++) {
      final var address = buffer.readInt();
      // Each single state is capped at 65536 bytes while reading.
      final var value = new ElementStateValue(buffer.readByteArray(65536));
      // Each entry costs its data length plus 8. Four 65536-byte states total 4 × 65544 = 262176,
      // which is over the 262144 limit, so the fourth throws. A repeated address is rejected
      // through putIfAbsent.
      bytes += value.size() + 8L;
      if (bytes > 262144L || result.putIfAbsent(address, value) != null) {
        throw new IllegalArgumentException("Invalid element state envelope");
      }
    }
    // Map.copyOf returns an unmodifiable map whose iteration order is not the insertion order of
    // the LinkedHashMap.
    return Map.copyOf(result);
  }

  /**
   * Registers the screen payloads and their handlers.
   */
  public static void register(final NetworkRegistry.Registrar r) {
    r.playToServer(
        Widget.TYPE,
        Widget.CODEC,
        (payload, context) -> {
          final var player = context.player();
          // Runs only when the sender is a server player whose open container is a MachineMenu;
          // otherwise the packet is dropped without a reply.
          if (player instanceof final ServerPlayer serverPlayer
              && serverPlayer.containerMenu instanceof final MachineMenu menu) {
            final var result = menu.elementAction(serverPlayer, payload);
            // A null result from elementAction means nothing is sent back.
            if (result != null) {
              PacketDistributor.sendToPlayer(serverPlayer, result);
            }
          }
        }
    );
    r.playToClient(
        WidgetResult.TYPE,
        WidgetResult.CODEC,
        (payload, context) -> {
          final var menu = context.player().containerMenu;
          // The result goes to whatever MachineMenu is open; unlike the Values handler, no
          // container id is compared here.
          if (menu instanceof final MachineMenu synchronizedMenu) {
            synchronizedMenu.receiveElementResult(payload);
          }
        }
    );
    r.playToClient(
        Values.TYPE, Values.CODEC, (payload, context) -> {
          final var menu = context.player().containerMenu;
          // Deltas carrying another container id, such as one for a menu the client has already
          // replaced, are ignored.
          if (menu instanceof final MachineMenu synchronizedMenu
              && synchronizedMenu.containerId == payload.menu()) {
            synchronizedMenu.apply(payload.delta());
          }
        }
    );
  }

  /**
   * A GUI button action packed into a single int.
   */
  public record Action(int menu, int element, int kind, int button, int modifiers, int option) {
    /**
     * Bit layout: element in bits 0–11, kind in 12–13, button in 14, modifiers in 15–17 and option
     * in 18–29. The menu is not packed and is passed to unpack separately. Example: element 5,
     * kind 1, button 1, modifiers 2 and option 3 give 5 + 4096 + 16384 + 65536 + 786432 = 872453.
     */
    public int pack() {
      // Each field is checked against its bit width so it cannot spill into its neighbour. Bits 30
      // and 31 stay zero, which keeps the packed value non-negative.
      if (element < 0 || element > 0xfff
          || kind < 0 || kind > 3
          || button < 0 || button > 1
          || modifiers < 0 || modifiers > 7
          || option < 0 || option > 0xfff) {
        throw new IllegalArgumentException("GUI button outside protocol limits");
      }
      return element | (kind << 12) | (button << 14) | (modifiers << 15) | (option << 18);
    }

    public static Action unpack(final int menu, final int packed) {
      // Unsigned shifts and masks reverse pack. unpack does no range check, and any bits above 29
      // are ignored.
      return new Action(
          menu,
          packed & 0xfff,
          packed >>> 12 & 3, packed >>> 14 & 1, packed >>> 15 & 7, packed >>> 18 & 0xfff
      );
    }
  }

  /**
   * Maps value addresses to values for one container id. Values go through ScreenValues, so
   * ordinary values and ElementStateValue entries can share the map.
   */
  public record Values(int menu, Map<Integer, Object> delta) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Values> TYPE = ScreenNetwork.type("values");
    public static final StreamCodec<RegistryFriendlyByteBuf, Values> CODEC = StreamCodec.of(
        (buffer, payload) -> {
          buffer.writeVarInt(payload.menu);
          // Layout: varint menu, varint count, then a four-byte address and a ScreenValues
          // encoding for each entry.
          buffer.writeVarInt(payload.delta.size());
          payload.delta.forEach((address, value) -> {
            buffer.writeInt(address);
            ScreenValues.write(buffer, value);
          });
        }, buffer -> {
          final var menu = buffer.readVarInt();
          final var count = buffer.readVarInt();
          if (count < 0 || count > 65536) {
            throw new IllegalArgumentException("Too many GUI values");
          }
          // Duplicate addresses are not rejected here; a later entry replaces an earlier one.
          final var values = new HashMap<Integer, Object>();
          long stateBytes = 0;
          for (int i = 0; i < count; i++) {
            final var address = buffer.readInt();
            final var value = ScreenValues.read(buffer);
            // Only ElementStateValue entries count toward the 262144-byte budget, each at its size
            // plus 8. Other values are bounded only by the 65536 entry count.
            if (value instanceof final ElementStateValue state) {
              stateBytes += state.size() + 8L;
              if (stateBytes > 262144L) {
                throw new IllegalArgumentException("Element states exceed the screen byte budget");
              }
            }
            values.put(address, value);
          }
          return new Values(menu, values);
        }
    );

    public Values {
      // Copies into an unmodifiable map, so later changes to the caller's map do not reach the
      // payload.
      delta = Collections.unmodifiableMap(new HashMap<>(delta));
      // Gathers the state entries so that locally built deltas pass the same budget check used by
      // writeStates and WidgetResult.
      final var states = new HashMap<Integer, ElementStateValue>();
      delta.forEach((address, value) -> {
        if (value instanceof final ElementStateValue state) {
          states.put(address, state);
        }
      });
      ElementStates.checkBudget(states);
    }

    @Override
    public CustomPacketPayload.Type<Values> type() {
      return TYPE;
    }
  }

  /**
   * Client request to run an action on one element of the open menu. WidgetResult carries the same
   * menu, session, element and request fields back.
   */
  public record Widget(int menu, long session, int element, int request, ResourceLocation action, byte[] data)
      implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Widget> TYPE = ScreenNetwork.type("widget");
    public static final StreamCodec<RegistryFriendlyByteBuf, Widget> CODEC = StreamCodec.of(
        (buffer, payload) -> {
          buffer.writeVarInt(payload.menu);
          buffer.writeLong(payload.session);
          buffer.writeVarInt(payload.element);
          buffer.writeVarInt(payload.request);
          buffer.writeResourceLocation(payload.action);
          // On decode, readByteArray(4096) matches the constructor's 4096-byte data limit.
          buffer.writeByteArray(payload.data);
        }, buffer -> new Widget(
            buffer.readVarInt(),
            buffer.readLong(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readResourceLocation(),
            buffer.readByteArray(4096)
        )
    );

    public Widget {
      // element must fit the 12-bit element field (0 to 4095), request starts at 1, and data is at
      // most 4096 bytes. A decoded packet that breaks these throws during decoding.
      if (element < 0 || element > 0xfff || request < 1 || data.length > 4096) {
        throw new IllegalArgumentException("Widget action outside protocol limits");
      }
      Objects.requireNonNull(action);
      // The array is cloned here and again in data(), so neither the caller's array nor a returned
      // array can change the payload's bytes.
      data = data.clone();
    }

    @Override
    public byte[] data() {
      return data.clone();
    }

    @Override
    public CustomPacketPayload.Type<Widget> type() {
      return TYPE;
    }
  }

  /**
   * Server reply to a Widget. It holds an accepted flag, a value and a maximum written through
   * ScreenValues, and an element state map; the seven-argument constructor supplies an empty map.
   */
  public record WidgetResult(
      int menu, long session, int element, int request, boolean accepted, Object value, Object maximum,
      Map<Integer, ElementStateValue> states
  ) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WidgetResult> TYPE = ScreenNetwork.type("widget_result");
    public static final StreamCodec<RegistryFriendlyByteBuf, WidgetResult> CODEC = StreamCodec.of(
        (buffer, payload) -> {
          buffer.writeVarInt(payload.menu);
          buffer.writeLong(payload.session);
          buffer.writeVarInt(payload.element);
          buffer.writeVarInt(payload.request);
          buffer.writeBoolean(payload.accepted);
          ScreenValues.write(buffer, payload.value);
          ScreenValues.write(buffer, payload.maximum);
          // States are written last, after the two ScreenValues fields, and the decoder reads them
          // in the same order.
          writeStates(buffer, payload.states);
        }, buffer -> new WidgetResult(
            buffer.readVarInt(),
            buffer.readLong(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readBoolean(),
            ScreenValues.read(buffer),
            ScreenValues.read(buffer),
            readStates(buffer)
        )
    );

    public WidgetResult {
      // Map.copyOf makes the map unmodifiable and throws on a null map, key or value.
      states = Map.copyOf(states);
      ElementStates.checkBudget(states);
    }

    public WidgetResult(
        final int menu,
        final long session,
        final int element,
        final int request,
        final boolean accepted,
        final Object value,
        final Object maximum
    ) {
      this(menu, session, element, request, accepted, value, maximum, Map.of());
    }

    @Override
    public CustomPacketPayload.Type<WidgetResult> type() {
      return TYPE;
    }
  }
}
