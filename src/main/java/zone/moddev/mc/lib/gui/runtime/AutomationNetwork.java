/*
 * Defines the two custom payloads for a machine menu's automation panel and registers their
 * handlers: Action goes from client to server and State from server to client. Each handler looks
 * up the automation component on the player's currently open container, only when that container
 * is a MachineMenu, and passes the payload to it. State carries per-group arrays whose lengths are
 * fixed multiples of the group count, and the decoder checks these lengths and ranges before it
 * builds the record.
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

public final class AutomationNetwork {
    public static final String VERSION = "17";

    private AutomationNetwork() {
    }

    /**
     * Both handlers act on whatever menu the player has open when the packet is handled, so a
     * payload that arrives for a menu that is no longer a MachineMenu, or one whose component
     * lookup returns null, is dropped without effect.
     */
    public static void register(NetworkRegistry.Registrar registrar) {
        registrar.playToServer(Action.TYPE, Action.CODEC, (payload, context) -> {
            var behavior = context.player().containerMenu instanceof MachineMenu menu
                    ? menu.components().get(BuiltinMenuComponents.AUTOMATION) : null;
            if (behavior != null) behavior.action(context.player(), payload);
        });
        registrar.playToClient(State.TYPE, State.CODEC, (payload, context) -> {
            var behavior = context.player().containerMenu instanceof MachineMenu menu
                    ? menu.components().get(BuiltinMenuComponents.AUTOMATION) : null;
            if (behavior != null) behavior.receive(payload);
        });
    }

    public record Action(int menu, long session, int request, String kind, int group, int column,
                         long generation, long revision, String control, int entry, String value) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.parse("mmdlib:automation_action"));
        /**
         * The write order here must match the read order in the decoder field for field, because
         * nothing in the stream marks field boundaries. The string caps of 16, 64 and 256 apply on
         * both sides, so an over-long string fails to encode or decode rather than being cut
         * short.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeVarInt(value.menu);
            buffer.writeLong(value.session);
            buffer.writeVarInt(value.request);
            buffer.writeUtf(value.kind, 16);
            buffer.writeVarInt(value.group);
            buffer.writeVarInt(value.column);
            buffer.writeLong(value.generation);
            buffer.writeLong(value.revision);
            buffer.writeUtf(value.control, 64);
            buffer.writeVarInt(value.entry);
            buffer.writeUtf(value.value, 256);
        }, buffer -> new Action(
                buffer.readVarInt(), buffer.readLong(), buffer.readVarInt(),
                buffer.readUtf(16), buffer.readVarInt(), buffer.readVarInt(), buffer.readLong(),
                buffer.readLong(), buffer.readUtf(64), buffer.readVarInt(), buffer.readUtf(256)
        ));

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    /**
     * Array sizes are tied to the group count: modes holds six entries per group, generations and
     * revisions hold four per group, and disabledFaces holds one per group; for example, 2 groups
     * give 12 modes, 8 generations, 8 revisions and 2 masks.
     */
    public record State(int menu, long session, int request, boolean accepted, int selected,
                        boolean open, int editor, String[] groups, int[] modes,
                        long[] generations, long[] revisions, int[] disabledFaces) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.parse("mmdlib:automation_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeVarInt(value.menu);
            buffer.writeLong(value.session);
            buffer.writeVarInt(value.request);
            buffer.writeBoolean(value.accepted);
            buffer.writeVarInt(value.selected);
            buffer.writeBoolean(value.open);
            buffer.writeVarInt(value.editor);
            // Only groups, modes and disabledFaces get a length prefix. The reader derives the
            // generations and revisions lengths as count * 4, so a writer that passes any other
            // length misaligns every field after them.
            buffer.writeVarInt(value.groups.length);
            for (var id : value.groups) buffer.writeUtf(id, 128);
            buffer.writeVarIntArray(value.modes);
            buffer.writeVarIntArray(value.disabledFaces);
            for (var generation : value.generations) buffer.writeLong(generation);
            for (var revision : value.revisions) buffer.writeLong(revision);
        }, buffer -> {
            var menu = buffer.readVarInt();
            var session = buffer.readLong();
            var request = buffer.readVarInt();
            var accepted = buffer.readBoolean();
            var selected = buffer.readVarInt();
            var open = buffer.readBoolean();
            var editor = buffer.readVarInt();
            var count = buffer.readVarInt();
            // The count is bounded to 1..256 before any arrays are allocated from it.
            if (count < 1 || count > 256) throw new IllegalArgumentException("Groups");
            var groups = new String[count];
            for (var i = 0; i < count; i++) groups[i] = buffer.readUtf(128);
            // The cap passed to readVarIntArray only limits the maximum length, so a shorter array
            // would pass it; the equality check below requires exactly six modes per group, each
            // in 0..3.
            var modes = buffer.readVarIntArray(count * 6);
            if (modes.length != count * 6) throw new IllegalArgumentException("Face count");
            for (var mode : modes) if (mode < 0 || mode > 3) throw new IllegalArgumentException("Face mode");
            // Only the cap is checked here; the compact constructor rejects a mask count that
            // differs from the group count.
            var disabledFaces = buffer.readVarIntArray(count);
            var generations = new long[count * 4];
            var revisions = new long[count * 4];
            for (var i = 0; i < generations.length; i++) generations[i] = buffer.readLong();
            for (var i = 0; i < revisions.length; i++) revisions[i] = buffer.readLong();
            // This check runs after every field has been read. It requires selected to index an
            // existing group and editor to lie in -1..3.
            if (selected < 0 || selected >= count || editor < -1 || editor >= 4) throw new IllegalArgumentException("Drawer selection");
            return new State(menu, session, request, accepted, selected, open, editor, groups, modes,
                    generations, revisions, disabledFaces);
        });

        /**
         * Runs for decoded and locally built states alike. Only disabledFaces is copied; the other
         * arrays are stored as passed. Each mask is run through FaceMask.checked.
         */
        public State {
            if (disabledFaces.length != groups.length) throw new IllegalArgumentException("Face policy count");
            disabledFaces = disabledFaces.clone();
            for (var mask : disabledFaces) FaceMask.checked(mask);
        }

        /**
         * Fills disabledFaces with one all-zero mask per group, so the length check in the compact
         * constructor always passes.
         */
        public State(int menu, long session, int request, boolean accepted, int selected,
                     boolean open, int editor, String[] groups, int[] modes,
                     long[] generations, long[] revisions) {
            this(menu, session, request, accepted, selected, open, editor, groups, modes,
                    generations, revisions, new int[groups.length]);
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }
}
