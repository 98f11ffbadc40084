/*
 * Draws colored dust spirals above up to four of a machine's work areas on the client. It runs
 * only when the machine is in the currently loaded client level, the game is not paused and there
 * are areas, and then only on alternate ticks. The particle count per strand follows the particle
 * setting, and the shown areas rotate through the list over time.
 */
package zone.moddev.mc.lib.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3f;

/** Client particle display for a machine's work areas. */
public final class MachineWorkDisplay {
  private MachineWorkDisplay() {}

  public static void tick(BlockEntity machine, List<BlockPos> areas, int color) {
    var minecraft = Minecraft.getInstance();
    var level = minecraft.level;
    if (level == null
        || level != machine.getLevel()
        || machine.isRemoved()
        || minecraft.isPaused()
        || areas.isEmpty()) return;

    long tick = level.getGameTime();
    // Emits every second tick. Adding the packed block position staggers machines, and floorMod
    // keeps a negative sum from giving a negative remainder.
    if (Math.floorMod(tick + machine.getBlockPos().asLong(), 2) != 0) return;

    var camera = minecraft.gameRenderer.getMainCamera().getPosition();
    // The color is read as 0xRRGGBB; 0xFF8000 gives red 1.0, green about 0.502 and blue 0.
    var particle = new DustParticleOptions(new Vector3f(
        ((color >> 16) & 0xff) / 255.0F,
        ((color >> 8) & 0xff) / 255.0F,
        (color & 0xff) / 255.0F), 0.35F);
    // Each strand gets 9, 5 or 3 particles; the minimum of 3 keeps levels − 1 from being zero in
    // the division below.
    var levels = switch (minecraft.options.particles().get()) {
      case ALL -> 9;
      case DECREASED -> 5;
      case MINIMAL -> 3;
    };
    int circles = Math.min(areas.size(), 4);
    // The starting area advances by 4 on each emitting tick; with 10 areas at tick 6, 6/2 × 4 = 12
    // and 12 mod 10 = 2, so areas 2 to 5 are shown.
    int firstCircle = Math.floorMod(tick / 2L * 4L, areas.size());

    for (int circle = 0; circle < circles; circle++) {
      var area = areas.get((firstCircle + circle) % areas.size());
      // Skips areas in unloaded chunks and areas more than 64 blocks from the camera.
      if (!level.hasChunkAt(area) || area.distToCenterSqr(camera) > 64.0 * 64.0) continue;
      var shape = level.getBlockState(area).getShape(level, area);
      // Starts the spiral just above the top of the block's shape, or 0.05 above the block's base
      // if its shape is empty.
      double surface = area.getY() + 0.05
          + (shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y));
      for (int i = 0; i < levels; i++) {
        // Position runs from 0 to 1, so each strand rises 1.5 blocks while its angle turns one
        // full circle.
        double position = (double) i / (levels - 1);
        double angle = tick * 0.22 + position * Math.PI * 2.0;
        for (int sign = 0; sign < 2; sign++) {
          // The second strand is offset by π, putting it opposite the first across a radius of
          // 0.2.
          double a = angle + sign * Math.PI;
          var spark = minecraft.particleEngine.createParticle(particle,
              area.getX() + 0.5 + Math.cos(a) * 0.2,
              surface + position * 1.5,
              area.getZ() + 0.5 + Math.sin(a) * 0.2,
              0, 0, 0);
          // createParticle can return null; non-null particles get a 6-tick lifetime, so each
          // spiral fades soon after the next one is drawn.
          if (spark != null) spark.setLifetime(6);
        }
      }
    }
  }
}
