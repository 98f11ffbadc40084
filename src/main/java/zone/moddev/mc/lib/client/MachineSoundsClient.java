/*
 * Plays looping block sounds for machines whose processors are running. tick is called per machine
 * and starts a Loop for each processor that has a running sound, is processing and has no live
 * loop yet. Each Loop follows the same processing check every sound tick, stops itself when the
 * machine is removed or the processor goes idle, and then clears its own entry from the shared
 * LOOPS map.
 */
package zone.moddev.mc.lib.client;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import zone.moddev.mc.lib.common.types.SoundDefinition;
import zone.moddev.mc.lib.machine.feature.Processor;
import zone.moddev.mc.lib.machine.neoforge.DefinedMachineEntity;

/** Client runtime for definition-authored machine sounds. */
public final class MachineSoundsClient {
  /**
   * Weak keys mean a machine entity that is no longer referenced elsewhere is not kept alive by
   * its entry. The inner map holds one loop per processor id.
   */
  private static final Map<DefinedMachineEntity, Map<String, Loop>> LOOPS =
      new WeakHashMap<>();

  private MachineSoundsClient() {}

  public static void tick(DefinedMachineEntity machine) {
    for (var definition : machine.processorConfigurations()) {
      var sound = definition.sounds().running().orElse(null);
      // Processors without a running sound, or that are idle, are skipped before any map entry is
      // created for the machine.
      if (sound == null || !running(machine, definition.id())) continue;
      var loops = LOOPS.computeIfAbsent(machine, ignored -> new HashMap<>());
      var active = loops.get(definition.id());
      // A loop that is still playing is left alone; a stopped one is replaced, so a processor that
      // restarts gets a new sound.
      if (active != null && !active.isStopped()) continue;

      var replacement = new Loop(machine, definition.id(), sound);
      loops.put(definition.id(), replacement);
      Minecraft.getInstance().getSoundManager().play(replacement);
    }
  }

  private static boolean running(DefinedMachineEntity machine, String key) {
    return machine.features.findProcessor(key)
        .map(Processor::processing)
        .orElse(false);
  }

  private static final class Loop extends AbstractTickableSoundInstance {
    private final DefinedMachineEntity machine;
    private final String processor;

    Loop(DefinedMachineEntity machine, String processor, ResourceLocation event) {
      super(SoundDefinition.event(event), SoundSource.BLOCKS, RandomSource.create());
      this.machine = machine;
      this.processor = processor;
      var pos = machine.getBlockPos();
      // Places the sound at the block's center.
      x = pos.getX() + 0.5;
      y = pos.getY() + 0.5;
      z = pos.getZ() + 0.5;
      looping = true;
      delay = 0;
      attenuation = SoundInstance.Attenuation.LINEAR;
    }

    @Override
    public void tick() {
      // Stopping happens inside the sound's own tick, so an idle or removed machine goes quiet
      // without needing another call to tick.
      if (machine.isRemoved() || !running(machine, processor)) {
        stop();
        var loops = LOOPS.get(machine);
        // The entry is removed only if it still points to this loop, so a stale loop cannot delete
        // a newer replacement for the same processor.
        if (loops != null && loops.get(processor) == this) {
          loops.remove(processor);
          // Empty per-machine maps are dropped so that a silent machine leaves no entry.
          if (loops.isEmpty()) LOOPS.remove(machine);
        }
      }
    }
  }
}
