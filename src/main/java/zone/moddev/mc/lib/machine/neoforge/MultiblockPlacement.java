/*
 * Places a multiblock structure from a block placement so that either every member block is
 * written and the structure is formed, or none of its writes remain. `place` resolves the layout
 * through the definition's resolver, reading the world at a transform anchored on the clicked
 * block. It then checks every member position and every requirement before writing anything.
 * Members are written controller first, and the controller's instance is staged before the
 * NeoForge multi-place event fires; the world is re-verified, the instance is committed and
 * neighbours are updated. A thread-local attempt exposes the positions being written, and the
 * finally block undoes, in reverse, each write that still holds what was placed.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

import zone.moddev.mc.lib.machine.multiblock.LinkedMember;
import zone.moddev.mc.lib.machine.multiblock.MultiblockController;
import zone.moddev.mc.lib.machine.multiblock.MultiblockDefinition;
import zone.moddev.mc.lib.machine.multiblock.MultiblockInstance;
import zone.moddev.mc.lib.machine.multiblock.ResolvedStructure;
import zone.moddev.mc.lib.machine.multiblock.StructureMember;
import zone.moddev.mc.lib.machine.multiblock.StructureRequirement;
import zone.moddev.mc.lib.machine.multiblock.StructureResolver;
import zone.moddev.mc.lib.machine.multiblock.StructureTransform;

/** Writes multiblock members, controller first, and rolls every written block back on failure. */
public final class MultiblockPlacement {

    /**
     * Holds the level together with the member positions of the running attempt, so that
     * `writing(level, pos)` can match both.
     */
    private record Attempt(Level level, Set<BlockPos> positions) {}

    /**
     * Set just before the first write and removed in the finally block, so it is non-null only
     * during the write phase of `place` on this thread.
     */
    private static final ThreadLocal<Attempt> WRITING = new ThreadLocal<>();

    private MultiblockPlacement() {}

    /** True while a placement is writing blocks on this thread. */
    public static boolean writing() { return WRITING.get() != null; }

    /** True only for a declared multiblock position on the exact active world. */
    public static boolean writing(Level level, BlockPos pos) {
        Attempt attempt = WRITING.get();
        // The level is compared by reference, so an equal position in any other level instance
        // reports false.
        return attempt != null && attempt.level() == level && attempt.positions().contains(pos);
    }

    /** Server-side formation result carrying a short diagnostic. */
    public record Result(boolean success, String diagnostic) {
        static Result refused(String reason) { return new Result(false, reason); }
    }

    /** Resolves, validates and forms one placement, always committing all blocks or none. */
    public static Result place(BlockPlaceContext context, MultiblockDefinition definition) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // A player is required by the NeoForge multiblock placement event.
        if (level.isClientSide || writing() || player == null) return Result.refused("server_player_required");

        // The structure faces back toward the placing player, because the player's horizontal
        // direction is reversed.
        StructureTransform transform = new StructureTransform(
                context.getClickedPos(),
                context.getHorizontalDirection().getOpposite());
        // The resolver must call `loaded` before `state`, because reading an unloaded chunk
        // throws. That exception escapes `place` before anything is written, so nothing needs
        // undoing.
        StructureResolver.Resolution resolution = definition.resolver().resolve(new StructureResolver.WorldView() {
            @Override
            public boolean loaded(BlockPos pos) { return level.hasChunkAt(pos); }

            @Override
            public BlockState state(BlockPos pos) {
                if (!loaded(pos)) throw new IllegalStateException("Resolver read an unloaded chunk");
                return level.getBlockState(pos);
            }
        }, transform);
        // A null structure means resolution failed, and the resolver's own diagnostic is passed on
        // to the caller.
        if (resolution.structure() == null) return Result.refused(resolution.diagnostic());
        ResolvedStructure structure = resolution.structure();
        definition.validate(structure);

        // `previous` keeps the state each position held when checked, and `placed` keeps the
        // rotated state to write there. Both are keyed by world position in member order, and
        // later steps read them back for re-checks, rollback and neighbour updates.
        LinkedHashMap<BlockPos, BlockState> previous = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, BlockState> placed = new LinkedHashMap<>();
        for (StructureMember member : structure.members()) {
            BlockPos pos = transform.position(member.offset());
            // Each position must be loaded, inside build height and inside the world border; the
            // refusal names the member's key.
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos))
                return Result.refused("unavailable_position:" + member.key());
            BlockState old = level.getBlockState(pos);
            BlockState state = member.state().rotate(transform.rotation());
            // Refuses a position that already has a block entity, is already linked to a
            // multiblock, cannot be replaced in this placement context, is not usable by the
            // player, or whose new collision shape is obstructed.
            if (level.getBlockEntity(pos) != null
                    || MultiblockMembers.INSTANCE.link(level, pos) != null
                    || !old.canBeReplaced(BlockPlaceContext.at(context, pos, context.getClickedFace()))
                    || !level.mayInteract(player, pos)
                    || !player.mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand())
                    || !level.isUnobstructed(state, pos, CollisionContext.empty()))
                return Result.refused("blocked_position:" + member.key());
            previous.put(pos, old);
            placed.put(pos, state);
        }
        // Requirements are checked only after every member position has passed, and a failing one
        // is reported by its rule name.
        for (StructureRequirement requirement : structure.requirements()) {
            BlockPos pos = transform.position(requirement.offset());
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)
                    || !definition.rules().get(requirement.rule()).test(level, pos))
                return Result.refused("requirement:" + requirement.rule());
        }

        ArrayList<StructureMember> order = new ArrayList<>(structure.members());
        // The key is false for the controller, and false sorts before true. The sort is stable, so
        // [casing, controller, port] becomes [controller, casing, port]. The controller must come
        // first because other parts take their link from `instance`, which only the controller
        // sets.
        order.sort(Comparator.comparing(member -> !member.role().equals("controller")));
        ArrayList<BlockSnapshot> snapshots = new ArrayList<>();
        LinkedHashMap<BlockPos, BlockEntity> written = new LinkedHashMap<>();
        MultiblockInstance instance = null;
        boolean succeeded = false;
        // The level's capture flag is saved here and restored in the finally block on every path.
        boolean previousCapture = level.captureBlockSnapshots;
        WRITING.set(new Attempt(level, Set.copyOf(placed.keySet())));
        // Capture is turned off so `setBlock` writes directly; the snapshots for the event are
        // taken by hand before each write instead.
        level.captureBlockSnapshots = false;
        try {
            for (StructureMember member : order) {
                BlockPos pos = transform.position(member.offset());
                // Another write may have changed a block between the checks and this step, so the
                // state is compared again with the one recorded earlier.
                if (!level.getBlockState(pos).equals(previous.get(pos))) return Result.refused("world_changed");
                snapshots.add(BlockSnapshot.create(level.dimension(), level, pos));
                // Only clients are updated at this point; neighbours are notified after the
                // commit.
                if (!level.setBlock(pos, placed.get(pos), Block.UPDATE_CLIENTS)) return Result.refused("write_failed");
                BlockEntity entity = level.getBlockEntity(pos);
                // Records the exact block entity object, which may be null, so later checks and
                // rollback can tell whether something else replaced it.
                written.put(pos, entity);
                if (member.role().equals("controller")) {
                    if (!(entity instanceof MultiblockController controller) || controller.multiblock() == null)
                        return Result.refused("controller_missing");
                    instance = controller.multiblock();
                    // The controller's instance must share this definition's id and version and
                    // must accept staging of this structure and facing.
                    if (!instance.definition().id().equals(definition.id())
                            || instance.definition().version() != definition.version()
                            || !instance.stage(structure, transform.facing()))
                        return Result.refused("controller_definition_mismatch");
                } else if (entity instanceof LinkedMember part) {
                    // Non-controller parts are given the staged instance's link for their member
                    // key.
                    part.memberLink(instance.memberLink(member.key()));
                } else {
                    return Result.refused("part_missing");
                }
            }
            // A true result means an event listener cancelled the placement.
            if (EventHooks.onMultiBlockPlace(player, snapshots, context.getClickedFace()))
                return Result.refused("placement_denied");
            // Listeners may have changed the world, so each position must still hold the same
            // block entity object and the placed state, and that state must be able to survive
            // there.
            for (Map.Entry<BlockPos, BlockState> entry : placed.entrySet()) {
                BlockEntity expected = written.get(entry.getKey());
                if (level.getBlockEntity(entry.getKey()) != expected
                        || !level.getBlockState(entry.getKey()).equals(entry.getValue())
                        || !entry.getValue().canSurvive(level, entry.getKey()))
                    return Result.refused("world_changed");
            }
            if (instance == null || !instance.commit()) return Result.refused("formation_failed");
            // `succeeded` is set before neighbour updates, so an exception thrown during those
            // updates leaves the formed structure in place.
            succeeded = true;
            for (Map.Entry<BlockPos, BlockState> entry : placed.entrySet())
                level.updateNeighborsAt(entry.getKey(), entry.getValue().getBlock());
            return new Result(true, "formed");
        } finally {
            // Runs after every refusal and every exception thrown once writing began.
            if (!succeeded) {
                // A staged but uncommitted instance is discarded before its blocks are restored.
                if (instance != null && !instance.committed()) instance.discard();
                ArrayList<Map.Entry<BlockPos, BlockEntity>> restore = new ArrayList<>(written.entrySet());
                // Reversing the order restores the controller last.
                Collections.reverse(restore);
                boolean previousRestore = level.restoringBlockSnapshots;
                // The restoring flag is raised for the undo writes and put back to its earlier
                // value afterwards, even if a restore throws.
                level.restoringBlockSnapshots = true;
                try {
                    for (Map.Entry<BlockPos, BlockEntity> entry : restore) {
                        BlockPos pos = entry.getKey();
                        // Only positions still holding the written block entity and the placed
                        // state are restored, so blocks that something else changed are left as
                        // they are.
                        if (level.getBlockEntity(pos) == entry.getValue()
                                && level.getBlockState(pos).equals(placed.get(pos)))
                            level.setBlock(pos, previous.get(pos), Block.UPDATE_ALL);
                    }
                } finally {
                    level.restoringBlockSnapshots = previousRestore;
                }
            }
            level.captureBlockSnapshots = previousCapture;
            WRITING.remove();
        }
    }
}
