package zone.moddev.mc.lib.api.redstone;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.api.automation.ResourceGroup;
import zone.moddev.mc.lib.api.capabilities.FaceMask;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;

/**
 * Persistent redstone interface with independently configured faces.
 *
 * <p>A face may ignore redstone, pause on matching external input, or provide an authored output. One
 * paused face pauses the owner. Range matching is checked at the configured inclusive endpoints, and
 * outside mode inverts it. Output faces cannot read and cannot pause.
 *
 * <p>The owner must call {@link #save(HolderLookup.Provider)} and {@link #load(CompoundTag, HolderLookup.Provider)}
 * from block entity load and save methods. Rule changes mark the block entity dirty; output changes
 * notify neighbouring blocks.
 */
public final class RedstoneControl {
	/** Per-face external redstone mode. */
	public enum Mode {
		IGNORE, READ, EMIT
	}

	/**
	 * Cached so the per-tick lookups do not clone the enum array; stored mode ordinals index into
	 * it.
	 */
	private static final Mode[] MODES = Mode.values();
	private static final RelativeFace[] FACES = RelativeFace.values();

	private final BlockEntity owner;
	private final List<RedstoneOutput> outputs;
	private final Mode defaultMode;
	/**
	 * Per-face arrays are indexed by RelativeFace ordinal. Modes are kept as ordinals so they save
	 * directly as an int array.
	 */
	private final int[] modes = new int[6];
	private final int[] incoming = new int[6];
	private final int[] outgoing = new int[6];
	private final int[] lower = new int[6];
	private final int[] upper = new int[6];
	private final boolean[] outside = new boolean[6];
	private final boolean[] inverted = new boolean[6];
	/**
	 * Persisted by ID so selections survive a change in output order. The index beside it is
	 * re-resolved on load and is -1 when nothing matches.
	 */
	private final String[] sourceIds = new String[6];
	private final int[] sourceIndexes = new int[6];
	/**
	 * Uninverted level sampled this tick for each emitting face, so faces that share a source can
	 * reuse it.
	 */
	private final int[] sampledLevels = new int[6];
	private long revision;
	private int disabledFaces;
	/**
	 * -1 means updateOutputs has not run yet; the first change of the mask takes the wire-reshape
	 * path.
	 */
	private int connections = -1;
	private boolean paused;
	/**
	 * Set only by migrate or load; any later rule edit clears it through changed().
	 */
	private boolean legacyAny;
	private int comparatorSource = -1;
	private int comparatorLevel;

	/** Selects the output written to comparator signals; null disables the comparator. */
	public RedstoneControl comparatorSource(String id) {
		// An unknown ID throws, but the comparator is already disabled by this reset. This
		// selection is not saved.
		comparatorSource = -1;
		if (id != null) {
			for (int index = 0; index < outputs.size(); index++)
				if (outputs.get(index).id().equals(id)) comparatorSource = index;
			if (comparatorSource < 0) throw new IllegalArgumentException("Unknown comparator source: " + id);
		}
		return this;
	}
	/** @return comparator output level: zero disabled/unpowered or one through fifteen powered */
	public int comparatorLevel() { return comparatorLevel; }
	/** Creates controls from fullness groups. */
	public RedstoneControl(BlockEntity owner, List<ResourceGroup<?>> groups, ToDoubleFunction<ResourceGroup<?>> fullness) {
		this(owner, groups.stream().map(group -> RedstoneOutput.resource(group, () -> fullness.applyAsDouble(group))).toList());
	}

	/** Creates controls for parts that describe their redstone outputs. */
	public RedstoneControl(BlockEntity owner, Collection<?> parts) { this(owner, parts, Mode.IGNORE); }

	/** Creates controls with a caller-chosen default face mode. */
	public RedstoneControl(BlockEntity owner, Collection<?> parts, Mode defaultMode) {
		this.owner = Objects.requireNonNull(owner);
		this.defaultMode = Objects.requireNonNull(defaultMode);
		LinkedHashMap<String, RedstoneOutput> found = new LinkedHashMap<>();
		for (Object part : parts)
			if (part instanceof IRedstoneOutput provider)
				for (RedstoneOutput output : provider.redstoneOutputs())
					if (found.putIfAbsent(output.id(), output) != null)
						throw new IllegalArgumentException("Duplicate redstone output ID: " + output.id());
		// Source indexes are ints and are saved per face; this caps the list at 4096 entries.
		if (found.size() > 4096) throw new IllegalArgumentException("Too many redstone outputs");
		// Order follows the parts order, then each provider's order, which fixes the index of
		// every output.
		outputs = List.copyOf(found.values());
		Arrays.fill(modes, defaultMode.ordinal());
		// The default range 1..15 matches any nonzero signal.
		Arrays.fill(lower, 1);
		Arrays.fill(upper, 15);
		Arrays.fill(sourceIds, "");
		Arrays.fill(sourceIndexes, -1);
	}

	/** Updates faces that this owner cannot physically use. */
	public RedstoneControl disabledFaces(Set<RelativeFace> faces) {
		int next = FaceMask.of(faces);
		if (next != disabledFaces) {
			disabledFaces = next;
			// Normalise before re-reading inputs so newly disabled faces neither read nor pause.
			normalizeFaces();
			revision++;
			owner.setChanged();
			readInputs();
			updateOutputs();
			Level level = owner.getLevel();
			if (level != null && !level.isClientSide)
				level.sendBlockUpdated(owner.getBlockPos(), owner.getBlockState(), owner.getBlockState(), Block.UPDATE_CLIENTS);
		}
		return this;
	}

	/** @return relative-face bit mask removed by the owner layout */
	public int disabledFaceMask() { return disabledFaces; }
	/** @return whether this face contains a host side */
	public boolean faceAvailable(RelativeFace face) { return faceAvailable(face.ordinal()); }
	/** @return whether this face index contains a host side */
	public boolean faceAvailable(int face) { return FaceMask.available(disabledFaces, face); }
	private void normalizeFaces() {
		// A disabled face falls back to IGNORE and keeps that mode if it is enabled again later.
		for (int face = 0; face < 6; face++) if (!faceAvailable(face)) { modes[face] = Mode.IGNORE.ordinal(); incoming[face] = 0; }
	}

	/** Saves state plus the disabled face layout for the client. */
	public CompoundTag saveClient(HolderLookup.Provider registries) {
		CompoundTag tag = save(registries); tag.putInt("disabled_faces", disabledFaces); return tag;
	}

	/** Loads state plus the disabled face layout on the client. */
	public void loadClient(CompoundTag tag, HolderLookup.Provider registries) {
		// Set before load() because load normalises faces against this mask.
		disabledFaces = FaceMask.checked(tag.getInt("disabled_faces")); load(tag, registries);
	}

	/** @return immutable output list in stable order */
	public List<RedstoneOutput> outputs() { return outputs; }
	/** @return counter that changes whenever persisted rules change */
	public long revision() { return revision; }
	/** @return configured mode for a face */
	public Mode mode(int face) { return faceAvailable(face) ? MODES[modes[face]] : Mode.IGNORE; }
	/** @return whether read matching is inverted */
	public boolean outside(int face) { return outside[face]; }
	/** @return true when the selected output is inverted */
	public boolean inverted(int face) { return inverted[face]; }

	/** Sets whether the emitted level of a face is inverted. */
	public void inverted(int face, boolean value) {
		if (!faceAvailable(face)) return;
		inverted[face] = value; changed();
	}

	/** @return inclusive lower range bound */
	public int lower(int face) { return lower[face]; }
	/** @return inclusive upper range bound */
	public int upper(int face) { return upper[face]; }
	/** @return cached neighbour level for a face */
	public int incoming(int face) { return faceAvailable(face) ? incoming[face] : 0; }
	/** @return cached emitted level for a face */
	public int outgoing(int face) { return faceAvailable(face) ? outgoing[face] : 0; }
	/** @return true when a readable face matched this tick */
	public boolean paused() { return paused; }
	/** @return selected output index, or negative for no source */
	public int source(int face) { return sourceIndexes[face]; }

	private int findSource(String id) {
		for (int index = 0; index < outputs.size(); index++) if (outputs.get(index).id().equals(id)) return index;
		return -1;
	}

	/** @return world direction read or driven by the face */
	public Direction world(int face) { return FACES[face].toWorld(RelativeFace.facing(owner.getBlockState())); }

	/** Updates a face mode and marks the owner changed. */
	public void mode(int face, Mode mode) {
		if (!faceAvailable(face)) return;
		modes[face] = mode.ordinal(); changed();
	}

	/** Updates match direction. */
	public void outside(int face, boolean value) {
		if (!faceAvailable(face)) return;
		outside[face] = value; changed();
	}

	/** Sets inclusive range; invalid endpoints leave the old range unchanged. */
	public boolean range(int face, int low, int high) {
		// For example, (3, 2) or (0, 16) returns false and keeps the old range.
		if (!faceAvailable(face) || low < 0 || high > 15 || low > high) return false;
		lower[face] = low; upper[face] = high; changed(); return true;
	}

	/** Selects an authored output by index. */
	public boolean source(int face, int index) {
		if (!faceAvailable(face) || index < 0 || index >= outputs.size()) return false;
		sourceIds[face] = outputs.get(index).id();
		sourceIndexes[face] = index; changed(); return true;
	}

	/**
	 * Any rule edit drops legacy behaviour, so per-face READ rules take over.
	 */
	private void changed() { legacyAny = false; revision++; owner.setChanged(); }

	/** @return whether a signal is inside or outside the range */
	public static boolean matches(int signal, int low, int high, boolean outside) {
		// With range 1..15, signal 0 gives false when inside and true when outside.
		return (signal >= low && signal <= high) != outside;
	}

	/** Reads neighbouring redstone and writes all emit-face outputs. */
	public void tick() { readInputs(); updateOutputs(); }

	/** Reads external power and evaluates all read or legacy rules. */
	public void readInputs() {
		Level level = owner.getLevel();
		if (level == null || level.isClientSide) return;
		paused = false;
		boolean powered = false;
		for (int face = 0; face < 6; face++) {
			if (!faceAvailable(face)) { incoming[face] = 0; continue; }
			Direction direction = world(face);
			BlockPos neighbour = owner.getBlockPos().relative(direction);
			// A neighbour in an unloaded chunk reads as 0, so the block never loads chunks to read
			// power.
			incoming[face] = level.hasChunkAt(neighbour) ? Math.clamp(level.getSignal(neighbour, direction), 0, 15) : 0;
			powered |= incoming[face] > 0;
			// Faces combine with OR, so one matching READ face pauses the owner.
			if (mode(face) == Mode.READ) paused |= matches(incoming[face], lower[face], upper[face], outside[face]);
		}
		// Legacy mode overrides the face rules and pauses when no face has power. 63 sets all six
		// face bits, so a fully disabled owner never pauses.
		if (legacyAny) paused = disabledFaces != 63 && !powered;
	}

	/** Samples sources and emits host-face-relative power. */
	public void updateOutputs() {
		Level level = owner.getLevel();
		if (level == null || level.isClientSide) return;
		boolean outputsChanged = false;
		int newConnections = 0;
		for (int face = 0; face < 6; face++) {
			int index = source(face), output = 0;
			// The mask is keyed by world direction, not relative face.
			if (connects(face)) newConnections |= 1 << world(face).ordinal();
			if (mode(face) == Mode.EMIT && index >= 0) {
				int earlier = 0;
				while (earlier < face && (mode(earlier) != Mode.EMIT || sourceIndexes[earlier] != index)) earlier++;
				output = sampledLevels[face] = earlier < face ? sampledLevels[earlier] : outputs.get(index).level();
				// The inversion applies after sampling, so sampledLevels stays uninverted; for
				// example 4 becomes 11.
				if (inverted[face]) output = 15 - output;
			}
			outputsChanged |= outgoing[face] != output;
			outgoing[face] = output;
		}
		int nextComparator = 0;
		if (comparatorSource >= 0) {
			int sampledFace = 0;
			while (sampledFace < 6 && (mode(sampledFace) != Mode.EMIT || source(sampledFace) != comparatorSource)) sampledFace++;
			// The comparator takes the uninverted level and reuses the face sample when one
			// exists.
			nextComparator = sampledFace < 6 ? sampledLevels[sampledFace] : outputs.get(comparatorSource).level();
		}
		if (nextComparator != comparatorLevel) {
			comparatorLevel = nextComparator;
			level.updateNeighbourForOutputSignal(owner.getBlockPos(), owner.getBlockState().getBlock());
		}
		if (connections != newConnections) {
			// On the first tick only horizontal wire in loaded chunks is reshaped. Later changes
			// resend the block and its neighbour shapes and force a neighbour update.
			boolean firstTick = connections < 0;
			connections = newConnections;
			BlockState state = owner.getBlockState();
			if (firstTick) {
				for (Direction direction : Direction.Plane.HORIZONTAL) {
					BlockPos neighbour = owner.getBlockPos().relative(direction);
					if (!level.hasChunkAt(neighbour)) continue;
					BlockState wire = level.getBlockState(neighbour);
					if (wire.is(Blocks.REDSTONE_WIRE)) {
						BlockState updated = wire.updateShape(direction.getOpposite(), state, level, neighbour, owner.getBlockPos());
						Block.updateOrDestroy(wire, updated, level, neighbour, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
					}
				}
			} else {
				level.sendBlockUpdated(owner.getBlockPos(), state, state, Block.UPDATE_CLIENTS);
				state.updateNeighbourShapes(level, owner.getBlockPos(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
				outputsChanged = true;
			}
		}
		if (outputsChanged) level.updateNeighborsAt(owner.getBlockPos(), owner.getBlockState().getBlock());
	}

	/** Maps fullness to zero through fifteen. */
	public static int level(double fullness) { return Double.isFinite(fullness) ? (int) Math.floor(Math.clamp(fullness, 0.0, 1.0) * 15.0) : 0; }
	/** @return output for the vanilla query direction */
	public int signal(Direction queryDirection) {
		// Vanilla passes the direction from the querying neighbour, so the opposite direction is
		// this block's side.
		return outgoing(RelativeFace.of(RelativeFace.facing(owner.getBlockState()), queryDirection.getOpposite()).ordinal());
	}

	/** @return whether vanilla may connect through a side */
	public boolean connects(@Nullable Direction queryDirection) {
		if (queryDirection == null) return false;
		int face = RelativeFace.of(RelativeFace.facing(owner.getBlockState()), queryDirection.getOpposite()).ordinal();
		return connects(face);
	}

	private boolean connects(int face) {
		return mode(face) == Mode.READ || (mode(face) == Mode.EMIT && source(face) >= 0);
	}

	/** Serialises durable configuration without runtime signal state. */
	public CompoundTag save(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		tag.putIntArray("modes", modes);
		tag.putIntArray("lower", lower);
		tag.putIntArray("upper", upper);
		int mask = 0, invertMask = 0;
		for (int i = 0; i < 6; i++) {
			if (outside[i]) mask |= 1 << i;
			if (inverted[i]) invertMask |= 1 << i;
			tag.putString("source_" + i, sourceIds[i]);
		}
		tag.putInt("outside", mask);
		tag.putInt("inverted", invertMask);
		tag.putBoolean("legacy_any", legacyAny);
		return tag;
	}

	/** Loads configuration and resolves sources against this owner's current outputs. */
	public void load(CompoundTag tag, HolderLookup.Provider registries) {
		int[] saved = tag.getIntArray("modes"), lows = tag.getIntArray("lower"), highs = tag.getIntArray("upper");
		// If "outside" is missing, the mask is read from "without".
		int mask = tag.contains("outside") ? tag.getInt("outside") : tag.getInt("without");
		for (int i = 0; i < 6; i++) {
			// A mode array of the wrong length, or an invalid ordinal, falls back to the default
			// mode.
			modes[i] = saved.length == 6 && saved[i] >= 0 && saved[i] < MODES.length ? saved[i] : defaultMode.ordinal();
			lower[i] = lows.length == 6 ? Math.clamp(lows[i], 0, 15) : 1;
			// Clamped to at least the lower bound, so low <= high holds after load.
			upper[i] = highs.length == 6 ? Math.clamp(highs[i], lower[i], 15) : 15;
			outside[i] = (mask & 1 << i) != 0;
			inverted[i] = (tag.getInt("inverted") & 1 << i) != 0;
			sourceIds[i] = tag.getString(tag.contains("source_" + i) ? "source_" + i : "group_" + i);
			// An unknown ID is kept and saved again, but the index stays -1, so the face emits
			// nothing.
			sourceIndexes[i] = findSource(sourceIds[i]);
		}
		normalizeFaces();
		legacyAny = tag.getBoolean("legacy_any");
		// Load bumps the revision but does not mark the owner dirty.
		revision++;
	}

	/** Replaces rules from the old any/no-pause scalar. */
	public void migrate(int oldMode) {
		// Old mode 1 reads outside the range, old mode 2 reads inside it, and any other value
		// ignores redstone.
		Arrays.fill(modes, oldMode == 1 || oldMode == 2 ? Mode.READ.ordinal() : Mode.IGNORE.ordinal());
		Arrays.fill(lower, 1); Arrays.fill(upper, 15);
		Arrays.fill(outside, oldMode == 1); Arrays.fill(inverted, false);
		Arrays.fill(sourceIds, ""); Arrays.fill(sourceIndexes, -1);
		// Set after changed(), which would otherwise clear it.
		normalizeFaces(); changed(); legacyAny = oldMode == 1;
	}
}
