/*
 * Membership store for multiblock structures, kept in the level's block entities and exposed as a
 * single enum instance. A position's link comes from its block entity: a controller with a
 * structure reports that structure's controller link, and a linked member reports its stored link.
 * claim and release change a member's link only when it matches the expected one, resolve follows
 * a link back to its controller and returns the structure only if it owns the position, and
 * reconcile removes member blocks whose link no longer leads to an owning formed structure.
 * Positions in unloaded chunks are treated as having no link.
 */
package zone.moddev.mc.lib.machine.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import zone.moddev.mc.lib.machine.multiblock.LinkedMember;
import zone.moddev.mc.lib.machine.multiblock.MemberLink;
import zone.moddev.mc.lib.machine.multiblock.MultiblockController;
import zone.moddev.mc.lib.machine.multiblock.MultiblockInstance;
import zone.moddev.mc.lib.machine.multiblock.StructureMembership;

public enum MultiblockMembers implements StructureMembership {
    INSTANCE;

    @Override
    public MemberLink link(Level level, BlockPos pos) {
        // An unloaded chunk gives no link, so the chunk is not loaded just to answer.
        if (!level.hasChunkAt(pos)) return null;
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity instanceof MultiblockController controller && controller.multiblock() != null)
            return controller.multiblock().controllerLink();
        return entity instanceof LinkedMember linked ? linked.memberLink() : null;
    }

    @Override
    public boolean claim(Level level, BlockPos pos, MemberLink expected) {
        if (!level.hasChunkAt(pos)) return false;
        MemberLink current = link(level, pos);
        // A position already linked to a different structure cannot be claimed; an unlinked
        // position or the same link passes.
        if (current != null && !current.equals(expected)) return false;
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity instanceof LinkedMember linked) {
            linked.memberLink(expected);
            return true;
        }
        // A controller cannot store a link, so claiming one succeeds only when it already reports
        // the expected link.
        return entity instanceof MultiblockController && expected.equals(current);
    }

    @Override
    public void release(Level level, BlockPos pos, MemberLink expected) {
        // Cleared only when the current link is the expected one, so a release for one structure
        // never unlinks a member of another.
        if (expected.equals(link(level, pos)) && level.getBlockEntity(pos) instanceof LinkedMember linked) linked.memberLink(null);
    }

    public static MultiblockInstance resolve(Level level, BlockPos pos) {
        MemberLink link = INSTANCE.link(level, pos);
        // The link must point into this dimension and the controller's chunk must be loaded,
        // otherwise nothing is resolved.
        if (link == null || !link.dimension().equals(level.dimension().location()) || !level.hasChunkAt(link.controller())) return null;
        BlockEntity entity = level.getBlockEntity(link.controller());
        if (!(entity instanceof MultiblockController controller && controller.multiblock() != null)) return null;
        MultiblockInstance instance = controller.multiblock();
        // The ownership check rejects stale links, such as a member whose controller has since
        // formed a structure that does not include it.
        return instance.owns(pos, link) ? instance : null;
    }

    @Override
    public void availabilityChanged(Level level, BlockPos pos) {
        // Capabilities at the position are invalidated so cached lookups query it again after
        // membership changes.
        if (level.hasChunkAt(pos)) level.invalidateCapabilities(pos);
    }

    public static void reconcile(Level level, BlockPos pos) {
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof LinkedMember member)) return;
        MemberLink link = member.memberLink();
        if (link == null || !link.dimension().equals(level.dimension().location())) return;
        // With the controller's chunk unloaded nothing is decided, and the check runs again in 20
        // ticks.
        if (!level.hasChunkAt(link.controller())) { level.scheduleTick(pos, level.getBlockState(pos).getBlock(), 20); return; }
        BlockEntity controller = level.getBlockEntity(link.controller());
        if (controller instanceof MultiblockController multiblockController && multiblockController.multiblock() != null) {
            var instance = multiblockController.multiblock();
            // leave the member alone while the controller's structure is not formed or is changing
            if (instance.formation() == null || instance.changing()) return;
            // A member still owned by its formed structure is left in place.
            if (instance.owns(pos, link)) return;
        }
        // Reached when the controller is gone, is not a controller, has no structure or does not
        // own this position; the block is removed only if its link still matches what was read
        // above.
        if (link.equals(INSTANCE.link(level, pos))) level.removeBlock(pos, false);
    }
}
