package zone.moddev.mc.lib.machine.multiblock;

/** Exposes the multiblock instance owned by a controller. */
public interface MultiblockController {
  /**
   * Instance owned by this controller.
   */
  MultiblockInstance multiblock();
}
