/*
 * Keeps a client-side set of highlighted working areas and draws them as line boxes in the world.
 * Each area is keyed by a packed block position and a processor string. toggle adds or removes an
 * area from tag data, update changes the bounds and color of one already shown, and visible
 * reports whether one is shown. Every entry point first calls refresh, which empties the set when
 * the client level changes and drops areas whose block entity is gone; logging out empties it too.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import zone.moddev.mc.lib.machine.presentation.VisualizerStyle;

@EventBusSubscriber(modid = "mmdlib", value = Dist.CLIENT)
public final class WorkingAreaDisplay {
    /**
     * Insertion order matters here: the first key is the oldest area, which toggle evicts when the
     * set is full.
     */
    private static final Map<Key, Entry> AREAS = new LinkedHashMap<>();
    /**
     * The level the entries belong to; refresh compares it by identity with the current client
     * level to detect a world or dimension switch.
     */
    private static ClientLevel level;

    private WorkingAreaDisplay() {
    }

    @SubscribeEvent
    public static void disconnected(ClientPlayerNetworkEvent.LoggingOut event) {

        AREAS.clear();
        level = null;
    }

    private static void refresh() {

        var current = Minecraft.getInstance().level;
        if (level != current) {
            AREAS.clear();
            level = current;
        }
        if (level != null) {
            // An entry is pruned when its block entity was removed, its chunk is no longer loaded,
            // or the position now holds a different block entity object.
            AREAS.entrySet().removeIf(entry -> entry.getValue().owner().isRemoved() || !level.hasChunkAt(entry.getKey().origin())
                    || level.getBlockEntity(entry.getKey().origin()) != entry.getValue().owner());
        }
    }

    // Ignore requests whose dimension does not match the client level.
    private static boolean valid(CompoundTag data) {

        // Besides the dimension check, the tag needs an origin key and a non-empty processor
        // string, and nothing is valid while there is no client level.
        return level != null && data.contains("origin") && !data.getString("processor").isEmpty() && level.dimension().location().toString().equals(data.getString("dimension"));
    }

    public static boolean visible(CompoundTag data) {

        refresh();
        return valid(data) && data.getBoolean("available") && AREAS.containsKey(Key.of(data));
    }

    public static void update(CompoundTag data) {

        refresh();
        if (!valid(data)) {
            return;
        }
        var key = Key.of(data);
        if (!data.getBoolean("available")) {
            AREAS.remove(key);
            return;
        }
        // Only areas already shown are changed; an unknown key is not added here, so update never
        // makes an area appear.
        AREAS.computeIfPresent(key, (ignored, previous) -> new Entry(previous.owner(), bounds(data), color(data)));
    }

    // At most 32 areas are shown; the oldest one is dropped to make room.
    public static void toggle(CompoundTag data) {

        refresh();
        if (!valid(data)) {
            return;
        }
        var key = Key.of(data);
        // A successful remove means the area was shown, so the toggle turns it off; otherwise it
        // is added only when the tag marks it available.
        if (AREAS.remove(key) == null && data.getBoolean("available")) {

            var pos = key.origin();
            if (!level.hasChunkAt(pos)) {
                return;
            }
            // The block entity found now becomes the owner that refresh later compares against.
            var owner = level.getBlockEntity(pos);
            if (owner == null) {
                return;
            }
            if (AREAS.size() >= 32) {
                // LinkedHashMap iterates in insertion order, so the first key is the earliest
                // added area.
                AREAS.remove(AREAS.keySet().iterator().next());
            }
            AREAS.put(key, new Entry(owner, bounds(data), color(data)));
        }
    }

    public static int color(CompoundTag data) {

        // The mask drops any alpha byte and keeps 24-bit RGB, so 0xFF96B9A5 becomes 0x96B9A5.
        return data.contains("color") ? data.getInt("color") & 0x00FFFFFF : VisualizerStyle.DEFAULT.rangeColor();
    }

    private static AABB bounds(CompoundTag data) {

        // Coordinate keys missing from the tag read as 0.0.
        return new AABB(data.getDouble("minX"), data.getDouble("minY"), data.getDouble("minZ"), data.getDouble("maxX"), data.getDouble("maxY"), data.getDouble("maxZ"));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {

        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        refresh();
        if (AREAS.isEmpty()) {
            return;
        }
        var camera = event.getCamera().getPosition();
        var pose = event.getPoseStack();
        pose.pushPose();
        // Shifts the pose so that boxes given in world coordinates are placed relative to the
        // camera.
        pose.translate(-camera.x, -camera.y, -camera.z);
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        var lines = buffers.getBuffer(RenderType.lines());
        for (var entry : AREAS.values()) {
            // 16384 is 128 squared, so areas whose owner block centre is more than 128 blocks from
            // the camera are skipped.
            if (entry.owner().getBlockPos().distToCenterSqr(camera) > 16384D) {
                continue;
            }
            // The color is split into red, green and blue bytes scaled to 0..1; for example
            // 0x96B9A5 gives 150/255, 185/255 and 165/255. The box is grown slightly so its lines
            // sit just outside block faces it coincides with.
            LevelRenderer.renderLineBox(pose, lines, entry.bounds().inflate(0.002D), ((entry.color() >> 16) & 255) / 255F, ((entry.color() >> 8) & 255) / 255F, (entry.color() & 255) / 255F, 0.85F);
        }
        // Flushes the line batch within this stage, before the pose is popped.
        buffers.endBatch(RenderType.lines());
        pose.popPose();
    }

    private record Key(BlockPos origin, String processor) {
        static Key of(CompoundTag data) {

            // The origin is decoded from a packed long, so two processors at one position form
            // separate keys.
            return new Key(BlockPos.of(data.getLong("origin")), data.getString("processor"));
        }
    }

    private record Entry(BlockEntity owner, AABB bounds, int color) {

    }
}
