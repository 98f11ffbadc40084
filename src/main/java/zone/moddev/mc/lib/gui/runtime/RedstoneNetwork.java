/*
 * Defines the redstone drawer's two packets and routes them: Action carries one client request to
 * the server, and State carries the server's full per-face configuration back. register hands each
 * payload to the REDSTONE component of the receiving player's open MachineMenu and drops it when
 * there is none. Both records check their fields in compact constructors, so a decoded packet with
 * an out-of-range value throws while it is read and never reaches the menu.
 */
package zone.moddev.mc.lib.gui.runtime;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import zone.moddev.mc.lib.api.capabilities.FaceMask;
import zone.moddev.mc.lib.gui.runtime.component.BuiltinMenuComponents;
import zone.moddev.mc.lib.gui.runtime.network.NetworkRegistry;

/** Versioned packets for the shared machine redstone configurator. */
public final class RedstoneNetwork {
    public static final String VERSION = "17";

    private RedstoneNetwork() {
    }

    public static void register(NetworkRegistry.Registrar registrar) {
        // The Action handler runs on the server and the State handler on the client; each looks up
        // the component on the player's current container, not by the packet's menu id, which
        // RedstoneMenu checks itself.
        registrar.playToServer(Action.TYPE, Action.CODEC, (Action payload, IPayloadContext context) -> {
            AbstractContainerMenu current = context.player().containerMenu;
            if (current instanceof MachineMenu machine
                    && machine.components().get(BuiltinMenuComponents.REDSTONE) != null) {
                machine.components().get(BuiltinMenuComponents.REDSTONE).action(context.player(), payload);
            }
        });
        registrar.playToClient(State.TYPE, State.CODEC, (State payload, IPayloadContext context) -> {
            AbstractContainerMenu current = context.player().containerMenu;
            if (current instanceof MachineMenu machine
                    && machine.components().get(BuiltinMenuComponents.REDSTONE) != null) {
                machine.components().get(BuiltinMenuComponents.REDSTONE).receive(payload);
            }
        });
    }

    /** Client request to the server menu instance. */
    public record Action(int menu, long session, int request, long revision,
                         int kind, int face, int column, int value) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(
                ResourceLocation.parse("mmdlib:redstone_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC =
                StreamCodec.of((buffer, value) -> {
                    // The writer's field order must match the reader's argument order; session is
                    // a fixed long and revision a var-long.
                    buffer.writeVarInt(value.menu);
                    buffer.writeLong(value.session);
                    buffer.writeVarInt(value.request);
                    buffer.writeVarLong(value.revision);
                    buffer.writeVarInt(value.kind);
                    buffer.writeVarInt(value.face);
                    buffer.writeVarInt(value.column);
                    buffer.writeVarInt(value.value);
                }, buffer -> new Action(buffer.readVarInt(), buffer.readLong(), buffer.readVarInt(),
                        buffer.readVarLong(), buffer.readVarInt(), buffer.readVarInt(),
                        buffer.readVarInt(), buffer.readVarInt()));

        public Action {
            // kind 0 to 7 matches RedstoneMenu's constants and face 0 to 5 matches the six faces;
            // value up to 4096 covers both source ids and packed ranges up to 255.
            if (request < 1 || revision < 0 || kind < 0 || kind > 7 || face < 0 || face > 5
                    || column < 0 || column > 1 || value < 0 || value > 4096) {
                throw new IllegalArgumentException("Invalid redstone action");
            }
        }

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    /** Server's complete editable side configuration. */
    public record State(int menu, long session, int acknowledged, long revision, boolean open,
                        int selected, boolean paused, int[] faces, int disabledFaces) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.parse("mmdlib:redstone_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
                StreamCodec.of((buffer, value) -> {
                    buffer.writeVarInt(value.menu);
                    buffer.writeLong(value.session);
                    buffer.writeVarInt(value.acknowledged);
                    buffer.writeVarLong(value.revision);
                    buffer.writeBoolean(value.open);
                    buffer.writeVarInt(value.selected);
                    buffer.writeBoolean(value.paused);
                    buffer.writeVarIntArray(value.faces);
                    // disabledFaces is written as one byte and read back unsigned, so only values
                    // 0 to 255 survive the round trip.
                    buffer.writeByte(value.disabledFaces);
                }, buffer -> new State(buffer.readVarInt(), buffer.readLong(), buffer.readVarInt(),
                        buffer.readVarLong(), buffer.readBoolean(), buffer.readVarInt(),
                        buffer.readBoolean(), buffer.readVarIntArray(48), buffer.readUnsignedByte()));

        /**
         * Convenience form with no disabled faces.
         */
        public State(int menu, long session, int acknowledged, long revision, boolean open,
                     int selected, boolean paused, int[] faces) {
            this(menu, session, acknowledged, revision, open, selected, paused, faces, 0);
        }

        public State {
            FaceMask.checked(disabledFaces);
            // Cloned before checking, so later writes to the caller's array cannot change a built
            // State; RedstoneMenu relies on this when it reuses its buffer.
            faces = faces.clone();
            if (acknowledged < 0 || revision < 0 || selected < 0 || selected > 5
                    || faces.length != 48) {
                throw new IllegalArgumentException("Invalid redstone state");
            }
            for (int i = 0; i < faces.length; i++) {
                // Per-slot maxima: slot 0 is a mode ordinal up to 2, slots 1 and 7 are flags up to
                // 1, slot 6 is source + 1 up to 4096, and the rest are signal levels up to 15. For
                // example, index 14 gives 14 % 8 = 6, so its maximum is 4096.
                int maximum = i % 8 == 0 ? 2 : i % 8 == 1 || i % 8 == 7 ? 1 : i % 8 == 6 ? 4096 : 15;
                if (faces[i] < 0 || faces[i] > maximum) {
                    throw new IllegalArgumentException("Invalid face state");
                }
            }
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }
}
