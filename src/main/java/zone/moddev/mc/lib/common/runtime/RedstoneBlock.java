package zone.moddev.mc.lib.common.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import zone.moddev.mc.lib.api.MaterialEventContexts;
import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.api.MaterialEvents;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialPart;

/**
 * A "redstone" block: it can emit power and react to incoming power, with only what each MMD opts in
 * to (a constant output, a state-dependent output, strong power, comparator power, a power
 * input whose changes dispatch {@code REDSTONE_CHANGED}).
 *
 * <p>An input ({@code input: true}) adds an {@code input} (0-15) block-state property the incoming
 * signal is stored in; an output ({@code output: "state"}) adds an {@code output} property the block
 * drives via {@link #setOutput(Level, BlockPos, int)}. A block declaring none of these keeps the default
 * property-less state table.
 */
public class RedstoneBlock extends Block {
    /** The 0-15 signal received on the watched faces (the max), set while {@code input: true}. */
    public static final IntegerProperty INPUT = IntegerProperty.create("input", 0, 15);
    /** The 0-15 signal the block emits, driven by {@link #setOutput}, set while {@code output: "state"}. */
    public static final IntegerProperty OUTPUT = IntegerProperty.create("output", 0, 15);

    /** A horizontal {@code facing} property, set while {@code facing: true}. */
    public static final DirectionProperty FACING =
        DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);

    /** The parsed {@code redstone:} settings feeding this block's properties and behaviour. */
    public record Settings(boolean input, Optional<Integer> constantOutput, boolean stateOutput,
                           boolean strong, Set<Direction> faces, Optional<Integer> constantComparator,
                           Optional<IntegerProperty> comparatorProperty,
                           // Placement orientation and power flow; the shorter constructor defaults them.
                           boolean facing, Set<Direction> inputs, int delay) {
        /** Constructor defaulting the flow knobs to "no opt-in": no facing, every face an input, no delay. */
        public Settings(boolean input, Optional<Integer> constantOutput, boolean stateOutput,
                        boolean strong, Set<Direction> faces, Optional<Integer> constantComparator,
                        Optional<IntegerProperty> comparatorProperty) {
            // Every face listed as an input makes perFace false, so this constructor never uses
            // the face-power memory.
            this(input, constantOutput, stateOutput, strong, faces, constantComparator, comparatorProperty,
                false, Set.of(Direction.values()), 0);
        }

        /** {@code true} when only a subset of faces is watched, so a face blip can be told apart from held power. */
        public boolean perFace() {
            // Example: inputs [front] gives 1 of 6 faces, which is per-face. The default, all six,
            // is not.
            return inputs.size() < Direction.values().length;
        }

        /** {@code true} when this block emits any power (so it must propagate updates). */
        public boolean emits() {
            // A constant output of 0 counts as not emitting, so that block is not a signal source
            // and publishes no updates.
            return stateOutput || constantOutput.filter(power -> power > 0).isPresent();
        }

        /**
         * Parses the optional {@code redstone:} settings from a part, or empty when it has none.
         *
         * @throws IllegalArgumentException on a malformed {@code redstone} object
         */
        public static Optional<Settings> of(MaterialPart part) {
            JsonElement json = part.factoryData().json();
            // A part whose data is not an object, or has no redstone key, is an ordinary block
            // with no redstone settings.
            if (!json.isJsonObject() || !json.getAsJsonObject().has("redstone")) {
                return Optional.empty();
            }
            if (!json.getAsJsonObject().get("redstone").isJsonObject()) {
                throw error(part, "redstone must be an object");
            }
            JsonObject redstone = json.getAsJsonObject().getAsJsonObject("redstone");
            for (String key : redstone.keySet()) {
                // Any key outside this list fails, so a misspelled key is an error rather than
                // silently ignored.
                if (!Set.of("input", "output", "strong", "faces", "comparator", "facing", "inputs", "delay").contains(key)) {
                    throw error(part, "unknown redstone key '" + key + "'");
                }
            }

            boolean input = redstone.has("input") && redstone.get("input").getAsBoolean();
            Optional<Integer> constantOutput = Optional.empty();
            boolean stateOutput = false;
            if (redstone.has("output")) {
                JsonElement output = redstone.get("output");
                if (output.isJsonPrimitive() && output.getAsJsonPrimitive().isString()) {
                    if (!output.getAsString().equals("state")) {
                        throw error(part, "output must be 0-15 or \"state\"");
                    }
                    stateOutput = true;
                } else {
                    constantOutput = Optional.of(power(part, output, "output"));
                }
            }

            boolean strong = redstone.has("strong") && redstone.get("strong").getAsBoolean();
            // Parsed before the face lists, since faceList needs it to accept or reject relative
            // names.
            boolean facing = redstone.has("facing") && redstone.get("facing").getAsBoolean();
            // Relative names (front/back/left/right) are only allowed when facing is on, since without a
            // facing there is nothing to turn them by.
            // Which faces emit.
            Set<Direction> faces = faceList(part, redstone, "faces", facing);
            // Which faces are watched for power; defaults to every face, and a subset enables per-face tracking.
            Set<Direction> inputs = faceList(part, redstone, "inputs", facing);
            // An absent inputs key still yields all six faces, so only an explicit key is checked
            // against input.
            if (redstone.has("inputs") && !input) {
                throw error(part, "inputs needs input: true");
            }
            // An explicit empty list parses to an empty set, whereas an absent key means every
            // face.
            if (redstone.has("inputs") && inputs.isEmpty()) {
                throw error(part, "inputs must name at least one face");
            }
            int delay = redstone.has("delay") ? redstone.get("delay").getAsInt() : 0;
            // Parsed before the input check, so an out-of-range delay is reported even without
            // input.
            if (delay < 0 || delay > 100) {
                throw error(part, "delay must be 0-100 ticks");
            }
            if (delay > 0 && !input) {
                throw error(part, "delay needs input: true");
            }

            Optional<Integer> constantComparator = Optional.empty();
            Optional<IntegerProperty> comparatorProperty = Optional.empty();
            if (redstone.has("comparator")) {
                JsonElement comparator = redstone.get("comparator");
                if (comparator.isJsonPrimitive() && comparator.getAsJsonPrimitive().isString()) {
                    // A comparator property is only accepted when that property is declared, so
                    // getAnalogOutputSignal's getValue always finds it on the state.
                    comparatorProperty = Optional.of(switch (comparator.getAsString()) {
                        case "input" -> {
                            if (!input) {
                                throw error(part, "comparator \"input\" needs input: true");
                            }
                            yield INPUT;
                        }
                        case "output" -> {
                            if (!stateOutput) {
                                throw error(part, "comparator \"output\" needs output: \"state\"");
                            }
                            yield OUTPUT;
                        }
                        default -> throw error(part, "comparator must be 0-15, \"input\", or \"output\"");
                    });
                } else {
                    constantComparator = Optional.of(power(part, comparator, "comparator"));
                }
            }

            // An empty faces list is accepted only when the block emits nothing; with an output it
            // would never reach anyone.
            if ((constantOutput.isPresent() || stateOutput) && faces.isEmpty()) {
                throw error(part, "faces must name at least one face");
            }
            // Copies the mutable EnumSets into unmodifiable sets.
            return Optional.of(new Settings(input, constantOutput, stateOutput, strong, Set.copyOf(faces),
                constantComparator, comparatorProperty, facing, Set.copyOf(inputs), delay));
        }

        /**
         * Parses a face list under {@code key} into block-relative directions, or every face when the key is
         * absent, failing fast on a bad name or a relative face used without {@code facing: true}.
         */
        private static Set<Direction> faceList(MaterialPart part, JsonObject redstone, String key, boolean facing) {
            if (!redstone.has(key)) {
                // An absent key means every face, so a block with no faces or inputs key emits
                // from and watches all six.
                return EnumSet.allOf(Direction.class);
            }
            if (!redstone.get(key).isJsonArray()) {
                throw error(part, key + " must be a list of faces");
            }

            Set<Direction> faces = EnumSet.noneOf(Direction.class);

            for (JsonElement face : redstone.getAsJsonArray(key)) {
                String name = face.getAsString();
                Direction resolved = switch (name) {
                    case "front", "back", "left", "right" -> {
                        if (!facing) {
                            throw error(part, "'" + name + "' in " + key + " needs facing: true");
                        }
                        yield relative(name);
                    }
                    // An unrecognised name resolves to null here and is rejected just below.
                    default -> Direction.byName(name);
                };
                if (resolved == null) {
                    throw error(part, "unknown face '" + name + "'");
                }
                faces.add(resolved);
            }

            return faces;
        }

        /**
         * A {@code front/back/left/right} name mapped to the block-relative direction it stands for, taking
         * {@code front} as north.
         */
        private static Direction relative(String name) {
            return switch (name) {
                case "front" -> Direction.NORTH;
                case "back" -> Direction.SOUTH;
                case "left" -> Direction.WEST; // 90 degrees counterclockwise of north
                default -> Direction.EAST;     // 90 degrees clockwise of north ("right")
            };
        }

        /** A signal level 0-15, failing loudly outside it. */
        private static int power(MaterialPart part, JsonElement value, String key) {
            int power = value.getAsInt();
            if (power < 0 || power > 15) {
                throw error(part, key + " must be 0-15");
            }
            return power;
        }

        private static IllegalArgumentException error(MaterialPart part, String message) {
            return new IllegalArgumentException("Invalid redstone settings for " + part + ": " + message);
        }
    }

    /**
     * Per-position, per-face power memory for {@linkplain Settings#perFace per-face} blocks, so a block can tell
     * when a watched face's power changed. Weakly keyed by {@link ServerLevel} so a level's memory can be
     * collected once the level is gone. Never read when a block watches every face.
     */
    private static final Map<ServerLevel, Long2ObjectMap<int[]>> FACE_POWER = new WeakHashMap<>();

    // CONSTRUCTING bridges the property-declaration problem: the super constructor calls createBlockStateDefinition
    // BEFORE the constructor body runs, so the properties must be chosen from the Settings before it can be assigned.
    // It is kept per thread so each constructing thread sees its own value.
    private static final ThreadLocal<Settings> CONSTRUCTING = new ThreadLocal<>();

    private final Settings settings;
    private final MaterialEvents events;
    private final MMDBlock definition;
    private final MMDMaterial material;
    // Shared stepped-on and random-tick behaviour.
    private final BlockHooks hooks;

    public RedstoneBlock(BlockBehaviour.Properties properties, Settings settings, MaterialEvents events,
                         MMDBlock definition, MMDMaterial material) {
        // The settings must be stored before the super constructor runs, because it calls
        // createBlockStateDefinition while the settings field below is still unassigned; a call
        // inside the super arguments is the only code allowed to run that early.
        super(constructing(properties, settings));
        // The super constructor has already read the value, so it is cleared here; the field
        // assigned next is what every later method uses.
        CONSTRUCTING.remove();
        this.settings = settings;
        this.events = events;
        this.definition = definition;
        this.material = material;
        this.hooks = new BlockHooks(events, definition, material);
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        super.stepOn(level, pos, state, entity);
        hooks.steppedOn(level, pos, state, entity);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        super.randomTick(state, level, pos, random);
        hooks.randomTick(level, pos, state);
    }

    /** Records which {@link Settings} the imminent block is being constructed for, returning the properties unchanged. */
    private static BlockBehaviour.Properties constructing(BlockBehaviour.Properties properties, Settings settings) {
        CONSTRUCTING.set(settings);
        return properties;
    }

    /** Adds the {@code input} / {@code output} / {@code facing} properties this MMD's {@code redstone:} settings declare. */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The instance field is still null here, so the settings come from the thread-local set by
        // constructing; without that call this get returns null and the next line throws.
        Settings settings = CONSTRUCTING.get();
        if (settings.input()) {
            builder.add(INPUT);
        }
        if (settings.stateOutput()) {
            builder.add(OUTPUT);
        }
        if (settings.facing()) {
            builder.add(FACING);
        }
    }

    /** Turns a faced block the horizontal way the placing player is looking. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        // Relative front maps to north, which rotate turns to the facing, so front ends up
        // pointing the way the player looks.
        return settings.facing() ? state.setValue(FACING, context.getHorizontalDirection()) : state;
    }

    /** Rotates the block's {@code facing} with the structure (so a placed blueprint keeps its relative face). */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return settings.facing() ? state.setValue(FACING, rotation.rotate(state.getValue(FACING))) : state;
    }

    /** Mirrors the block's {@code facing} with the structure. */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it induces on the current facing, keeping FACING
        // horizontal.
        return settings.facing() ? state.rotate(mirror.getRotation(state.getValue(FACING))) : state;
    }

    /**
     * Rotates a block-RELATIVE face to the WORLD direction this (possibly faced) block presents it at -- the direction
     * power is emitted toward and world-neighbours are checked from. A no-facing block is unchanged.
     */
    public Direction toWorld(BlockState state, Direction face) {
        return settings.facing() ? rotate(face, state.getValue(FACING)) : face;
    }

    /** Rotates a WORLD direction back to the block-RELATIVE face (the inverse of {@link #toWorld}). */
    public Direction toLocal(BlockState state, Direction face) {
        return settings.facing() ? unrotate(face, state.getValue(FACING)) : face;
    }

    /** Rotates a block-relative horizontal {@code face} by the number of 90-degree turns the {@code facing} encodes. */
    public static Direction rotate(Direction face, Direction facing) {
        if (face.getAxis().isVertical()) {
            return face; // up/down are unaffected by a horizontal facing
        }
        // The sum can reach 6 and relies on from2DDataValue wrapping it. Example: left (WEST, 1)
        // on a block facing east (1 turn) gives 2, NORTH, and front (NORTH, 2) gives 3, EAST, the
        // facing itself.
        return Direction.from2DDataValue(face.get2DDataValue() + turns(facing));
    }

    /** The inverse of {@link #rotate}. */
    public static Direction unrotate(Direction face, Direction facing) {
        if (face.getAxis().isVertical()) {
            return face;
        }
        // Adding 4 keeps the argument at 1 or more (a face of 0 minus 3 turns gives 1), because
        // from2DDataValue wraps a positive value mod 4. Example: SOUTH (0) with facing east (1
        // turn) gives 0 - 1 + 4 = 3, EAST, and rotate(EAST, east) gives 4, back to SOUTH.
        return Direction.from2DDataValue(face.get2DDataValue() - turns(facing) + 4);
    }

    /** How many 90-degree clockwise turns a horizontal {@code facing} is away from {@code north}. */
    private static int turns(Direction facing) {
        // With the horizontal data values south 0, west 1, north 2, east 3: facing east gives (3 -
        // 2 + 4) % 4 = 1 turn, and facing south gives (0 - 2 + 4) % 4 = 2.
        return (facing.get2DDataValue() - Direction.NORTH.get2DDataValue() + 4) % 4;
    }

    /** The parsed {@code redstone:} settings. */
    public Settings settings() {
        return settings;
    }

    /**
     * Drives a {@code output: "state"} block's {@code output} property to {@code power} (clamped 0-15) and
     * republishes its neighbours. Does nothing when the output already has that value.
     *
     * @throws IllegalArgumentException if the block at {@code pos} isn't a redstone block with a state output
     */
    public static void setOutput(Level level, BlockPos pos, int power) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof RedstoneBlock redstone) || !redstone.settings.stateOutput()) {
            // Not a redstone block that drives its own `output` property, so fail fast.
            throw new IllegalArgumentException(
                "Not a redstone block with output \"state\": " + state
            );
        }
        // Example: 20 becomes 15 and -3 becomes 0.
        int clamped = Math.max(0, Math.min(15, power));
        // Safe to read, because the check above guarantees the OUTPUT property exists.
        if (state.getValue(OUTPUT) == clamped) {
            return;
        }
        level.setBlock(pos, state.setValue(OUTPUT, clamped), Block.UPDATE_ALL); // UPDATE_ALL = notify + update neighbours
        // Passes the old state, which carries the same facing; the facing is the only part
        // updateNeighbours reads.
        redstone.updateNeighbours(level, pos, state);
    }

    /** On a fresh placement, samples the input and tells neighbours about the emitted power. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A state change within the same block does not count as placement, so it neither
        // re-samples nor republishes.
        if (!oldState.is(state.getBlock())) {
            if (settings.input()) {
                inputChanged(state, level, pos);
            }
            if (settings.emits()) {
                updateNeighbours(level, pos, state);
            }
        }
    }

    /** Publishes the neighbour update when this block stops powering its neighbours because it was removed. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Worked out before super.onRemove. A piston move or a same-block state change publishes
        // nothing, and neither does a block that never emits.
        boolean wasEmitting = !movedByPiston && !state.is(newState.getBlock()) && settings.emits();
        // Drop the per-position face-power memory. Guarded on !is(newState) so a same-block state change
        // (such as checkInput's own setBlock, made after it stored the memory) does NOT wipe it.
        // Clear only on genuine removal/replacement.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            Long2ObjectMap<int[]> memory = FACE_POWER.get(server);
            if (memory != null) {
                memory.remove(pos.asLong());
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
        // Runs after super.onRemove, so the neighbours re-read power from the block that replaced
        // this one.
        if (wasEmitting) {
            updateNeighbours(level, pos, state);
        }
    }

    /** {@inheritDoc} — a changed neighbour is a power change the block reacts to. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                   boolean movedByPiston) {
        super.neighborChanged(state, level, pos, block, fromPos, movedByPiston);
        if (settings.input()) {
            inputChanged(state, level, pos);
        }
    }

    /** A power change arrived: apply {@code delay} (scheduling a deferred {@link #tick}) or reconcile immediately. */
    private void inputChanged(BlockState state, Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        if (settings.delay() == 0) {
            checkInput(state, server, pos);
        } else if (!server.getBlockTicks().hasScheduledTick(pos, this)) {
            // Dedup so rapid neighbour churn schedules one tick, which then samples the CURRENT signal -- the last change wins.
            server.scheduleTick(pos, this, settings.delay());
        }
    }

    /** The deferred {@code input} reconcile fired by {@code delay}. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Guarded because checkInput reads INPUT, which exists only with input on.
        if (settings.input()) {
            checkInput(state, level, pos);
        }
    }

    /**
     * Raw signal ({@code 0-15}) arriving at a block's {@code face} (a WORLD direction).
     */
    public static int signal(Level world, BlockPos pos, Direction face) {
        return MaterialEventContexts.RedstoneChange.signal(world, pos, face);
    }

    /**
     * Reconciles the {@code input} property and dispatches {@code REDSTONE_CHANGED} on a real change -- the max
     * over the watched faces, or on the {@linkplain Settings#perFace per-face} path any watched face's change (so
     * covering one watched input fires even with another still held). Unwatched faces are ignored.
     */
    private void checkInput(BlockState state, ServerLevel server, BlockPos pos) {
        // Reading INPUT is only valid because every caller runs this only while settings.input()
        // is true, the only case in which the property exists.
        int previous = state.getValue(INPUT);
        int power = 0;
        // Indexed by ordinal. Unwatched faces stay 0 in every sample, so Arrays.equals differs
        // only when a watched face changed.
        int[] faces = new int[Direction.values().length];
        // Watch only the configured block-relative faces, each read at the world direction it presents.
        for (Direction face : settings.inputs()) {
            // The signal is read in the world direction, but stored under the block-relative face
            // so the memory survives no rotation mismatch.
            int signal = signal(server, pos, toWorld(state, face));
            faces[face.ordinal()] = signal;
            power = Math.max(power, signal);
        }

        if (settings.perFace()) {
            // Per-face path: store every watched face; suppress when EVERY face is unchanged (a held poll),
            // and fire when at least one face changed -- so a face covered while another is still held fires.
            // The memory persists per position and is freed on remove.
            Long2ObjectMap<int[]> memory = FACE_POWER.computeIfAbsent(server, level -> new Long2ObjectOpenHashMap<>());
            // The new sample always replaces the stored one before the comparison. The first
            // sample at a position has no old entry and always goes on to dispatch.
            int[] old = memory.put(pos.asLong(), faces);
            // On this path a dispatch can carry equal previous and power values, for example when
            // one watched face drops while another still holds the maximum.
            if (old != null && Arrays.equals(old, faces)) {
                return; // every face unchanged
            }
        } else {
            // Every face watched: suppress the held-power no-op. No memory touched.
            if (previous == power) {
                return;
            }
        }

        BlockState newState = state.setValue(INPUT, power);
        // On the per-face path the max can be unchanged while a face changed. The state write is
        // then skipped, but the event below still fires.
        if (previous != power) {
            server.setBlock(pos, newState, Block.UPDATE_CLIENTS); // UPDATE_CLIENTS = send to clients without notifying neighbours
            // A comparator wired to the input reads the property just written, so it has to be
            // told the value changed.
            if (settings.comparatorProperty().filter(INPUT::equals).isPresent()) {
                server.updateNeighbourForOutputSignal(pos, this);
            }
        }

        // Dispatch REDSTONE_CHANGED when the definition binds a handler for it.
        ResourceLocation handler = ItemEventBridge.binding(
            this.definition.events(),
            this.material,
            MaterialEventTypes.REDSTONE_CHANGED.name()
        );
        if (handler != null) {
            this.events.dispatch(
                handler,
                MaterialEventTypes.REDSTONE_CHANGED,
                new MaterialEventContexts.RedstoneChange(server, pos, newState, previous, power)
            );
        }
    }

    /** Republishes neighbour updates -- the mechanism that makes a power change reach listeners. */
    private void updateNeighbours(Level level, BlockPos pos, BlockState state) {
        level.updateNeighborsAt(pos, this);
        if (settings.strong()) {
            // A strong emitter also updates the blocks next to each block it powers, found in the world
            // direction each emitting face presents.
            for (Direction face : settings.faces()) {
                // Strong power passes through the powered block, so that block's own neighbours
                // also need an update.
                level.updateNeighborsAt(pos.relative(toWorld(state, face)), this);
            }
        }
    }

    /** The power this block emits: a stored {@code OUTPUT} for state output, else the constant. */
    private int emitted(BlockState state) {
        return settings.stateOutput() ? state.getValue(OUTPUT) : settings.constantOutput().orElse(0);
    }

    /** A signal source only when this block emits any power. */
    @Override
    protected boolean isSignalSource(BlockState state) {
        return settings.emits();
    }

    /** Emits this block's power toward a reading block next to one of its emitting faces. */
    @Override
    protected int getSignal(BlockState state, BlockGetter world, BlockPos pos, Direction face) {
        // {@code face} points from the reading block toward this one, so its opposite is the world face we emit
        // from; turn it back to block-relative to compare against `faces`.
        return settings.faces().contains(toLocal(state, face.getOpposite())) ? emitted(state) : 0;
    }

    /** Direct emission that also powers the block it's touching, when the block is set to emit {@code strong}ly. */
    @Override
    protected int getDirectSignal(BlockState state, BlockGetter world, BlockPos pos, Direction face) {
        // Strong output uses the same face filter and level as the weak signal; a weak-only block
        // gives 0 here.
        return settings.strong() ? getSignal(state, world, pos, face) : 0;
    }

    /** Answers only for the blocks that declared a comparator value/property. */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return settings.constantComparator().isPresent() || settings.comparatorProperty().isPresent();
    }

    /** A constant comparator level, or the live {@code input}/{@code output} property when wired as a meter. */
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level world, BlockPos pos) {
        // A property takes precedence. Parsing sets at most one of the two, so the constant
        // fallback applies only when no property is set.
        return settings.comparatorProperty().map(state::getValue)
            .orElseGet(() -> settings.constantComparator().orElse(0));
    }
}
