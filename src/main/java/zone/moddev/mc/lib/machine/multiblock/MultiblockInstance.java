/*
 * Tracks one multiblock machine anchored at a block entity, from staging through committing,
 * per-tick checking, dismantling and persistence. stage records a structure, a transform anchored
 * at the owner and a fresh formation id. commit then verifies each block, claims each position
 * through StructureMembership and checks the requirements before marking the machine committed.
 * tick re-checks the world and moves the machine between READY and SUSPENDED, or dismantles it;
 * dismantle releases the owned positions. The changing flag blocks nested calls while commit or
 * dismantle runs, and every status or diagnostic change goes through transition, which syncs
 * clients and notifies the Listener.
 */
package zone.moddev.mc.lib.machine.multiblock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MultiblockInstance {
    /**
     * READY is set only by a successful commit or a tick that passes every check; SUSPENDED covers
     * unloaded chunks, failing continuous rules and the state right after load; DISASSEMBLING
     * lasts only while dismantle runs.
     */
    public enum Status {UNFORMED, READY, SUSPENDED, DISASSEMBLING}

    /**
     * The lower-cased name becomes the DISASSEMBLING diagnostic, so EXPLOSION gives "explosion";
     * tick itself uses RECOVERY for an uncommitted structure and INVALIDATED for a member
     * mismatch.
     */
    public enum Cause {SURVIVAL, CREATIVE, EXPLOSION, RECOVERY, INVALIDATED}

    /**
     * Both callbacks default to no-ops; changed fires only when the status itself changes, and
     * dismantling fires only when a committed machine is dismantled.
     */
    public interface Listener {
        default void changed(Status before, Status after, String diagnostic) {
        }

        default void dismantling(Cause cause) {
        }
    }

    private final BlockEntity owner;
    private final MultiblockDefinition definition;
    private final StructureMembership membership;
    private final Listener listener;
    private ResolvedStructure structure;
    /**
     * Key lookup for the current structure's members, rebuilt by stage and load and empty before
     * either runs.
     */
    private Map<String, StructureMember> memberIndex = Map.of();
    private StructureTransform transform;
    /**
     * A random id per stage; every MemberLink carries it, so links from an earlier formation of
     * the same controller fail contains.
     */
    private UUID formation;
    private Status status = Status.UNFORMED;
    private String diagnostic = "unformed";
    private boolean committed;
    /**
     * Set while commit or dismantle runs, so nested calls to stage, commit, tick or dismantle
     * return early.
     */
    private boolean changing;
    /**
     * Incremented by each successful stage and each dismantle, and persisted through save and
     * load.
     */
    private long revision;
    /**
     * A copy of saved data that load could not read; save writes it back unchanged, and stage
     * refuses while it is set.
     */
    private CompoundTag incompatible;

    public MultiblockInstance(BlockEntity owner, MultiblockDefinition definition, StructureMembership membership,
                              Listener listener) {
        this.owner = Objects.requireNonNull(owner);
        this.definition = Objects.requireNonNull(definition);
        this.membership = Objects.requireNonNull(membership);
        this.listener = Objects.requireNonNull(listener);
    }

    public BlockEntity owner() {return owner;}

    public MultiblockDefinition definition() {return definition;}

    public ResolvedStructure structure() {return structure;}

    public StructureTransform transform() {return transform;}

    public UUID formation() {return formation;}

    public long revision() {return revision;}

    public Status status() {return status;}

    public String diagnostic() {return diagnostic;}

    public boolean changing() {return changing;}

    public boolean committed() {return committed;}

    /**
     * Refuses on the client, mid-change, while something is already staged, or while unreadable
     * data is held. validate runs before any field is assigned, so a rejected structure throws and
     * leaves the state as it was. Success touches no blocks; it only records the structure, its
     * key index, the transform and a new formation id.
     */
    public boolean stage(ResolvedStructure next, Direction facing) {
        var level = owner.getLevel();
        if (level == null || level.isClientSide || changing || formation != null || incompatible != null) return false;
        definition.validate(next);
        structure = next;
        memberIndex = next.members().stream()
                .collect(Collectors.toUnmodifiableMap(StructureMember::key, member -> member));
        transform = new StructureTransform(owner.getBlockPos(), facing);
        formation = UUID.randomUUID();
        ++revision;
        owner.setChanged();
        return true;
    }

    /**
     * A failed commit is discarded, which clears formation so a later stage can succeed.
     */
    public boolean form(ResolvedStructure next, Direction facing) {
        if (!stage(next, facing)) return false;
        if (commit()) return true;
        discard();
        return false;
    }

    /**
     * Returns false on the client, mid-change, when nothing is staged, or when already committed.
     */
    public boolean commit() {
        var level = owner.getLevel();
        if (level == null || level.isClientSide || changing || structure == null || committed) return false;
        changing = true;
        var claimed = new ArrayList<StructureMember>();
        // Members are checked and claimed one at a time; each must sit in a loaded chunk and hold
        // its stored state rotated to the facing, so a member stored facing north must be found
        // facing east when the transform faces east.
        try {
            for (var member : structure.members()) {
                var position = transform.position(member.offset());
                if (!level.hasChunkAt(position) ||
                        !level.getBlockState(position).equals(member.state().rotate(transform.rotation())))
                    return false;
                // A position that already has a link is accepted only if it is this exact link,
                // meaning the same dimension, controller, formation and key.
                var previous = membership.link(level, position);
                if (previous != null && !previous.equals(link(member))) return false;
                if (!membership.claim(level, position, link(member))) return false;
                claimed.add(member);
            }
            // Requirements are tested only after every member is claimed, and each rule is looked
            // up by name in the definition.
            for (var requirement : structure.requirements()) {
                var position = transform.position(requirement.offset());
                if (!level.hasChunkAt(position) ||
                        !definition.rules().get(requirement.rule()).test(level, position))
                    return false;
            }
            // matchesAll repeats the state and link checks through owns, confirming that every
            // claim took hold before the machine counts as committed.
            if (!matchesAll()) return false;
            committed = true;
            owner.setChanged();
        } finally {
            // Roll back partial claims when the commit did not go through
            if (!committed) for (var member : claimed)
                membership.release(level, transform.position(member.offset()), link(member));
            // Cleared in finally, so an exception thrown by a rule or a membership call still
            // leaves the instance able to retry.
            changing = false;
        }
        // Runs after changing is cleared, so ready() already returns true while the READY
        // notifications are sent.
        transition(Status.READY, "formed");
        return true;
    }

    /**
     * Valid only before commit; a committed machine must go through dismantle instead.
     */
    public void discard() {
        if (committed) throw new IllegalStateException("Cannot discard a committed machine");
        structure = null;
        transform = null;
        formation = null;
        owner.setChanged();
    }

    /**
     * Builds the link the member under key would carry; structure.member throws for an unknown
     * key.
     */
    public MemberLink memberLink(String key) {
        return link(structure.member(key));
    }

    /**
     * Returns null when nothing is staged or the owner has no level; orElseThrow cannot fire,
     * because ResolvedStructure requires exactly one controller.
     */
    public MemberLink controllerLink() {
        if (structure == null || formation == null || owner.getLevel() == null) return null;
        return link(structure.members().stream()
                .filter(member -> member.role().equals("controller")).findFirst().orElseThrow());
    }

    /**
     * Dimension, controller position, formation and member key together form the identity that
     * claim, owns and contains compare.
     */
    private MemberLink link(StructureMember member) {
        return new MemberLink(owner.getLevel().dimension().location(), owner.getBlockPos(),
                formation, member.key());
    }

    /**
     * Adds two world checks to contains: the block must still match the rotated member state, and
     * the membership store must hold exactly this link at the position.
     */
    public boolean owns(BlockPos position, MemberLink expected) {
        if (!contains(position, expected)) return false;
        var member = memberIndex.get(expected.member());
        return owner.getLevel().getBlockState(position)
                .equals(member.state().rotate(transform.rotation())) &&
                expected.equals(membership.link(owner.getLevel(), position));
    }

    /**
     * Reads no block state: the link must name this controller, dimension and current formation,
     * the chunk must be loaded, and the named member must map to exactly this position after
     * rotation.
     */
    public boolean contains(BlockPos position, MemberLink expected) {
        var level = owner.getLevel();
        if (level == null || owner.isRemoved() || structure == null || formation == null ||
                expected == null || !formation.equals(expected.formation()) ||
                !expected.controller().equals(owner.getBlockPos()) ||
                !expected.dimension().equals(level.dimension().location()) ||
                !level.hasChunkAt(position)) return false;
        var member = memberIndex.get(expected.member());
        return member != null && transform.position(member.offset()).equals(position);
    }

    private boolean matchesAll() {
        for (var member : structure.members())
            if (!owns(transform.position(member.offset()), link(member))) return false;
        return true;
    }

    /**
     * Order matters here. A structure that is staged but uncommitted, such as one loaded with
     * committed false, is recovered by dismantling. Unloaded members or continuous requirements
     * only suspend the machine, so unloading chunks never tears it down. A member mismatch
     * invalidates it only once everything is loaded. Non-continuous requirements are checked only
     * in commit.
     */
    public void tick() {
        var level = owner.getLevel();
        if (level == null || level.isClientSide || changing || structure == null) return;
        if (!committed) {
            dismantle(Cause.RECOVERY);
            return;
        }
        for (var member : structure.members())
            if (!level.hasChunkAt(transform.position(member.offset()))) {
                transition(Status.SUSPENDED, "unloaded_member:" + member.key());
                return;
            }
        for (var requirement : structure.requirements())
            if (requirement.continuous() && !level.hasChunkAt(transform.position(requirement.offset()))) {
                transition(Status.SUSPENDED, "unloaded_requirement:" + requirement.rule());
                return;
            }
        if (!matchesAll()) {
            dismantle(Cause.INVALIDATED);
            return;
        }
        for (var requirement : structure.requirements())
            if (requirement.continuous() &&
                    !definition.rules().get(requirement.rule())
                            .test(level, transform.position(requirement.offset()))) {
                transition(Status.SUSPENDED, "obstructed:" + requirement.rule());
                return;
            }
        // When the status is already READY with diagnostic "ready", transition does nothing.
        transition(Status.READY, "ready");
    }

    /**
     * After load the status is SUSPENDED, so this stays false until a tick passes its checks.
     */
    public boolean ready() {
        return committed && !changing && status == Status.READY && !owner.isRemoved();
    }

    /**
     * committed is cleared and revision bumped before any block changes, so ready() turns false at
     * once.
     */
    public void dismantle(Cause cause) {
        var level = owner.getLevel();
        if (level == null || level.isClientSide || changing || structure == null) return;
        changing = true;
        boolean wasCommitted = committed;
        committed = false;
        ++revision;
        try {
            // This transition runs while structure is still set, so every member position gets
            // availabilityChanged; the UNFORMED transition later runs after structure is nulled
            // and notifies no positions.
            transition(Status.DISASSEMBLING, cause.name().toLowerCase(Locale.ROOT));
            if (wasCommitted) listener.dismantling(cause);
            // Booleans sort false before true, which is how the controller ends up last.
            var ordered = new ArrayList<>(structure.members());
            // The controller is handled last
            ordered.sort(Comparator.comparing(member -> member.role().equals("controller")));
            for (var member : ordered) {
                var position = transform.position(member.offset());
                // Positions in unloaded chunks, or no longer owned because the block changed or
                // another link holds them, are left untouched.
                if (!level.hasChunkAt(position) || !owns(position, link(member))) continue;
                membership.release(level, position, link(member));
                // Under REMOVE_OWNED each owned block becomes air with full updates; under any
                // other policy the block stays and only its link is released.
                if (definition.dismantling() == MultiblockDefinition.Dismantling.REMOVE_OWNED)
                    level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            structure = null;
            transform = null;
            formation = null;
            transition(Status.UNFORMED, "dismantled");
            owner.setChanged();
        } finally {
            changing = false;
        }
    }

    /**
     * A change in the status or the diagnostic alone marks the owner dirty, notifies membership
     * for each member and sends a client block update; the listener hears only status changes. A
     * change from SUSPENDED "obstructed:a" to SUSPENDED "obstructed:b" syncs clients but calls no
     * listener.
     */
    private void transition(Status after, String reason) {
        var before = status;
        var changed = before != after || !diagnostic.equals(reason);
        status = after;
        diagnostic = reason;
        if (changed) {
            owner.setChanged();
            var level = owner.getLevel();
            if (level != null) {
                if (structure != null)
                    for (var member : structure.members())
                        membership.availabilityChanged(level, transform.position(member.offset()));
                level.sendBlockUpdated(owner.getBlockPos(), owner.getBlockState(), owner.getBlockState(),
                        Block.UPDATE_CLIENTS);
            }
        }
        if (before != after) listener.changed(before, after, reason);
    }

    /**
     * An unformed instance saves only the schema number. A formed one also records the definition
     * identity, the facing, the formation, the committed flag, the revision and the whole
     * structure, with offsets packed by BlockPos.asLong.
     */
    public CompoundTag save() {
        // Unreadable data is returned verbatim, so saving does not lose it.
        if (incompatible != null) return incompatible.copy();
        var tag = new CompoundTag();
        tag.putInt("schema", 1);
        if (structure == null) return tag;
        tag.putString("definition", definition.id().toString());
        tag.putInt("version", definition.version());
        tag.putString("policy", definition.dismantling().name());
        tag.putUUID("formation", formation);
        tag.putString("facing", transform.facing().getName());
        tag.putBoolean("committed", committed);
        tag.putLong("revision", revision);
        var members = new ListTag();
        for (var member : structure.members()) {
            var entry = new CompoundTag();
            entry.putString("key", member.key());
            entry.putString("role", member.role());
            entry.putLong("offset", member.offset().asLong());
            entry.put("state", NbtUtils.writeBlockState(member.state()));
            members.add(entry);
        }
        tag.put("members", members);
        var requirements = new ListTag();
        for (var requirement : structure.requirements()) {
            var entry = new CompoundTag();
            entry.putString("rule", requirement.rule());
            entry.putLong("offset", requirement.offset().asLong());
            entry.putBoolean("continuous", requirement.continuous());
            requirements.add(entry);
        }
        tag.put("requirements", requirements);
        var measurements = new CompoundTag();
        structure.measurements().forEach(measurements::putInt);
        tag.put("measurements", measurements);
        return tag;
    }

    /**
     * Resets to unformed first; an empty tag, or one without a definition, leaves it that way.
     */
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        structure = null;
        transform = null;
        formation = null;
        committed = false;
        incompatible = null;
        status = Status.UNFORMED;
        diagnostic = "unformed";
        if (tag.isEmpty()) return;
        // Any RuntimeException lands in the catch, which keeps a copy of the tag. This covers the
        // explicit checks, a wrongly typed list entry and a missing facing.
        try {
            if (tag.getInt("schema") != 1) throw new IllegalArgumentException("Unknown schema");
            if (!tag.contains("definition")) return;
            // The id, the version and the dismantling policy must all match the current
            // definition, or the whole manifest is rejected.
            if (!tag.getString("definition").equals(definition.id().toString()) ||
                    tag.getInt("version") != definition.version() ||
                    !tag.getString("policy").equals(definition.dismantling().name()))
                throw new IllegalArgumentException("Definition changed");
            var memberTags = tag.getList("members", Tag.TAG_COMPOUND);
            var requirementTags = tag.getList("requirements", Tag.TAG_COMPOUND);
            // Sizes are checked before any entry is parsed, and ResolvedStructure applies its own
            // limits again when built.
            if (memberTags.size() > definition.maxMembers() || requirementTags.size() > 4096)
                throw new IllegalArgumentException("Manifest too large");
            var members = new ArrayList<StructureMember>();
            for (var raw : memberTags) {
                var entry = (CompoundTag) raw;
                members.add(new StructureMember(entry.getString("key"), entry.getString("role"),
                        BlockPos.of(entry.getLong("offset")),
                        NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK),
                                entry.getCompound("state"))));
            }
            var requirements = new ArrayList<StructureRequirement>();
            for (var raw : requirementTags) {
                var entry = (CompoundTag) raw;
                requirements.add(new StructureRequirement(entry.getString("rule"),
                        BlockPos.of(entry.getLong("offset")), entry.getBoolean("continuous")));
            }
            var measurements = new LinkedHashMap<String, Integer>();
            var values = tag.getCompound("measurements");
            if (values.size() > 64) throw new IllegalArgumentException("Too many measurements");
            for (var key : values.getAllKeys()) measurements.put(key, values.getInt(key));
            var restored = new ResolvedStructure(members, requirements, measurements);
            // Validated before any field is assigned, so a rejection leaves the reset state in
            // place.
            definition.validate(restored);
            var facing = Direction.byName(tag.getString("facing"));
            transform = new StructureTransform(owner.getBlockPos(), Objects.requireNonNull(facing));
            formation = tag.getUUID("formation");
            revision = tag.getLong("revision");
            committed = tag.getBoolean("committed");
            structure = restored;
            memberIndex = restored.members().stream()
                    .collect(Collectors.toUnmodifiableMap(StructureMember::key, member -> member));
            // The restored machine leaves SUSPENDED only through tick, which checks the world
            // again.
            status = Status.SUSPENDED;
            diagnostic = "awaiting_validation";
        } catch (RuntimeException exception) {
            structure = null;
            transform = null;
            formation = null;
            committed = false;
            incompatible = tag.copy();
            diagnostic = "incompatible_manifest";
        }
    }

    /**
     * Carries only the status, the diagnostic and, while a formation exists, its id and facing;
     * the structure itself is not sent.
     */
    public CompoundTag clientState() {
        var tag = new CompoundTag();
        tag.putString("status", status.name());
        tag.putString("diagnostic", diagnostic);
        if (formation != null) {
            tag.putUUID("formation", formation);
            tag.putString("facing", transform.facing().getName());
        }
        return tag;
    }

    /**
     * Ignored on a server level. An unknown status name falls back to UNFORMED, and a missing or
     * vertical facing leaves transform null, in line with the constructor's horizontal-only rule.
     */
    public void readClientState(CompoundTag tag) {
        if (owner.getLevel() != null && !owner.getLevel().isClientSide) return;
        try {
            status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException ignored) {
            status = Status.UNFORMED;
        }
        diagnostic = tag.getString("diagnostic");
        formation = tag.hasUUID("formation") ? tag.getUUID("formation") : null;
        var facing = Direction.byName(tag.getString("facing"));
        transform = facing != null && facing.getAxis().isHorizontal() ?
                new StructureTransform(owner.getBlockPos(), facing) :
                null;
    }
}
