/*
 * Describes a group of slot indices published as one resource type, and decides per face whether
 * that group may be inserted into, extracted from, both, or neither. The constructor validates the
 * id, colour and members, then narrows every face of the given side config to the supported mode.
 * Callers may set a shared inventory identity, then bind a facing supplier and a port factory;
 * port lookups fail until bind has run. Face modes come from intersecting the supported mode with
 * the side config, and cycling steps a face only through modes the group supports.
 */
package zone.moddev.mc.lib.api.automation;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.api.capabilities.SideConfig;

/** One typed publication of one ordered slot group through one machine face map. */
public final class ResourceGroup<T> {

    private final String id;
    private String inventory = "";
    private final Component name;
    private final int colour;
    private final ResourceType<T> type;
    private final IoMode supported;
    private final List<Integer> members;
    private final List<String> highlights;
    private final SideConfig sides;
    private final String definitionKey;
    private java.util.function.Function<Direction, T> port;
    /**
     * Until bind supplies a real facing, relative faces resolve as if the block faced north.
     */
    private java.util.function.Supplier<Direction> facing = () -> Direction.NORTH;

    public ResourceGroup(
        String id,
        Component name,
        int colour,
        ResourceType<T> type,
        IoMode supported,
        List<Integer> members,
        List<String> highlights,
        SideConfig sides
    ) {
        // Accepts 1 to 64 characters of lowercase letters, digits, underscore, dot or hyphen.
        if (!id.matches("[a-z0-9_.-]{1,64}")) {
            throw new IllegalArgumentException("Invalid group ID: " + id);
        }

        // Any bit in the alpha byte rejects the value: 0xFF8800 passes, 0xFFFF8800 fails.
        if ((colour & 0xFF000000) != 0) {
            throw new IllegalArgumentException("Group colour must be RGB");
        }

        // For members [0, 1, 1] distinct() counts 2 against a size of 3, so duplicates are
        // rejected along with negative slots.
        if (members.stream().anyMatch(i -> i < 0) || members.stream().distinct().count() != members.size()) {
            throw new IllegalArgumentException("Invalid or duplicate group members");
        }

        this.id = id;
        // Copying here and again in name() keeps the stored component apart from the caller's
        // instance.
        this.name = java.util.Objects.requireNonNull(name).copy();
        this.colour = colour;
        this.type = java.util.Objects.requireNonNull(type);
        this.supported = java.util.Objects.requireNonNull(supported);
        this.members = List.copyOf(members);
        this.highlights = List.copyOf(highlights);
        this.sides = Objects.requireNonNull(sides);
        // Combines the id with a hex hash of the type, supported mode, colour, members and
        // highlights; name and sides do not feed it, so renaming or reconfiguring faces leaves the
        // key as it was.
        this.definitionKey = id + "/" + Integer.toHexString(java.util.Objects.hash(
            type.id().toString(),
            supported.name(),
            colour,
            this.members,
            this.highlights
        ));
        // Writes into the given SideConfig itself, so a face set to BOTH on an input-only group
        // becomes INPUT there too.
        for (var face : RelativeFace.values()) sides.set(face, intersect(sides.get(face), supported));
    }

    public String id() {
        return id;
    }

    /** Shared inventory identity; empty when unset. */
    public String inventory() {
        return inventory;
    }

    /** Must run before the group is bound. */
    public ResourceGroup<T> inventory(String inventory) {
        // A non-null port means bind has already run, and the identity may no longer change.
        if (port != null) {
            throw new IllegalStateException("Inventory identity must be set before binding");
        }

        if (inventory == null || !inventory.matches("[a-z0-9_.-]{1,64}")) {
            throw new IllegalArgumentException("Invalid inventory identity");
        }

        this.inventory = inventory;
        return this;
    }

    public String definitionKey() {
        return definitionKey;
    }

    public Component name() {
        return name.copy();
    }

    public int colour() {
        return colour;
    }

    public ResourceType<T> type() {
        return type;
    }

    public IoMode supported() {
        return supported;
    }

    public List<Integer> members() {
        return members;
    }

    public List<String> highlights() {
        return highlights;
    }

    public SideConfig sides() {
        return sides;
    }

    public boolean contains(int slot) {
        return members.contains(slot);
    }

    public ResourceGroup<T> bind(java.util.function.Supplier<Direction> facing, java.util.function.Function<Direction, T> port) {
        this.facing = java.util.Objects.requireNonNull(facing);
        this.port = java.util.Objects.requireNonNull(port);
        return this;
    }

    public T port(Direction side) {
        if (port == null) {
            throw new IllegalStateException("Unbound resource group: " + id);
        }

        return port.apply(side);
    }

    public Direction world(RelativeFace face) {
        return face.toWorld(facing.get());
    }

    public IoMode mode(Direction side) {
        // A null side skips the face lookup and yields the supported mode itself; otherwise the
        // side config is resolved against the current facing.
        return intersect(supported, side == null ? IoMode.BOTH : sides.mode(facing.get(), side));
    }

    public boolean supports(IoMode mode) {
        // Each capability asked for must also be supported: with INPUT supported, BOTH fails
        // because it extracts, while a mode that neither inserts nor extracts always passes.
        return (!mode.canInsert() || supported.canInsert()) && (!mode.canExtract() || supported.canExtract());
    }

    public IoMode next(IoMode current, boolean backward) {
        IoMode[] modes = IoMode.values();
        int index = current.ordinal();

        do {
            // floorMod wraps the step, so stepping backward from the first value lands on the
            // last; unsupported values are skipped.
            index = Math.floorMod(index + (backward ? -1 : 1), modes.length);
        } while (!supports(modes[index]));

        return modes[index];
    }

    public boolean cycle(RelativeFace face, IoMode expected, boolean backward) {
        // If the face no longer holds the mode the caller expected, or is unavailable, nothing is
        // written and false is returned.
        if (!sides.faceAvailable(face) || sides.get(face) != expected) {
            return false;
        }

        sides.set(face, next(expected, backward));
        return true;
    }

    public static IoMode intersect(IoMode left, IoMode right) {
        // Keeps only the capabilities both sides share, e.g. BOTH with OUTPUT gives OUTPUT, INPUT
        // with OUTPUT gives DISABLED.
        boolean in = left.canInsert() && right.canInsert();
        boolean out = left.canExtract() && right.canExtract();

        return in ? (out ? IoMode.BOTH : IoMode.INPUT) : (out ? IoMode.OUTPUT : IoMode.DISABLED);
    }

}
