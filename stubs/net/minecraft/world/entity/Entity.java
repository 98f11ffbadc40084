// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only the members MMDLib calls, written from its callers.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.EntityCapability;

/**
 * Holds position, angles, motion and flags in plain fields and derives the box, eye point and view
 * from the type's dimensions, unlike Minecraft, which keeps the pose, the shared flags and more in
 * synched entity data.
 */
public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private float yRot, xRot;
    public float yRotO, xRotO;
    public int tickCount;
    private UUID uuid = UUID.randomUUID();
    private boolean removed;
    private boolean shiftKeyDown;
    private Entity vehicle;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /**
     * Always standing here, unlike Minecraft, which reads the pose from synched data, so crouching
     * never changes the dimensions.
     */
    public Pose getPose() {
        return Pose.STANDING;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public float getBbWidth() {
        return getDimensions(getPose()).width();
    }

    public float getBbHeight() {
        return getDimensions(getPose()).height();
    }

    /**
     * Always 0.85 of the height here, so a player's eyes sit at 1.53, unlike Minecraft, where the
     * type sets the eye height and a standing player's is 1.62.
     */
    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    /**
     * The partial tick is ignored here, unlike Minecraft, which blends the old and current angles
     * by it.
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(getXRot());
        double yaw = Math.toRadians(-getYRot());
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public double distanceToSqr(Vec3 point) {
        double dx = x - point.x, dy = y - point.y, dz = z - point.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    // NeoForge IEntityExtension
    public <T, C> T getCapability(EntityCapability<T, C> capability, C context) {
        return capability.getCapability(this, context);
    }

    // NeoForge IEntityExtension
    public <T> T getCapability(EntityCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public void tick() {
        tickCount++;
        if (level != null && !level.isClientSide) touchBlocks();
    }

    // Vanilla's move/checkInsideBlocks: the block stood on is stepped on, the blocks the box is in are entered.
    private void touchBlocks() {
        BlockPos on = new BlockPos((int) Math.floor(x), (int) Math.floor(y - 0.2), (int) Math.floor(z));
        var below = level.getBlockState(on);
        for (AABB part : below.getCollisionShape(level, on, net.minecraft.world.phys.shapes.CollisionContext.empty()).toAabbs()) {
            if (Math.abs(on.getY() + part.maxY - y) < 1.0E-4) {
                below.getBlock().stepOn(level, on, below, this);
                break;
            }
        }
        AABB box = getBoundingBox();
        for (int bx = (int) Math.floor(box.minX + 1.0E-7); bx <= (int) Math.floor(box.maxX - 1.0E-7); bx++)
            for (int by = (int) Math.floor(box.minY + 1.0E-7); by <= (int) Math.floor(box.maxY - 1.0E-7); by++)
                for (int bz = (int) Math.floor(box.minZ + 1.0E-7); bz <= (int) Math.floor(box.maxZ - 1.0E-7); bz++) {
                    BlockPos inside = new BlockPos(bx, by, bz);
                    level.getBlockState(inside).entityInside(level, inside, this);
                }
    }

    /** Writes this entity with its type id; false when it cannot be saved. */
    public boolean save(CompoundTag tag) {
        if (removed || isPassenger()) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null || !type.canSerialize()) return false;
        tag.putString("id", id.toString());
        saveWithoutId(tag);
        return true;
    }

    /**
     * Pos and Motion are written as compounds with x, y and z keys and the angles as separate Yaw
     * and Pitch floats, unlike Minecraft, which writes Pos, Motion and Rotation as list tags.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        CompoundTag pos = new CompoundTag();
        pos.putDouble("x", x);
        pos.putDouble("y", y);
        pos.putDouble("z", z);
        tag.put("Pos", pos);
        CompoundTag motion = new CompoundTag();
        motion.putDouble("x", deltaMovement.x);
        motion.putDouble("y", deltaMovement.y);
        motion.putDouble("z", deltaMovement.z);
        tag.put("Motion", motion);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        CompoundTag pos = tag.getCompound("Pos");
        setPos(pos.getDouble("x"), pos.getDouble("y"), pos.getDouble("z"));
        CompoundTag motion = tag.getCompound("Motion");
        setDeltaMovement(motion.getDouble("x"), motion.getDouble("y"), motion.getDouble("z"));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        yRotO = getYRot();
        xRotO = getXRot();
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
