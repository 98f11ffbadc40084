/*
 * Read-only script view of one machine cycle, wrapping a MachineCycle context. It exposes the
 * machine's block entity, level and position, the machine and recipe IDs as strings, and the cycle
 * time.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.openzen.zencode.java.ZenCodeType.Getter;
import org.openzen.zencode.java.ZenCodeType.Name;

import zone.moddev.mc.lib.api.MaterialEventContexts;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/machines/MachineCycleContext")
@Name("mods.mmdlib.MachineCycleContext")
public final class ScriptMachineCycleContext {
    private final MaterialEventContexts.MachineCycle cycle;

    ScriptMachineCycleContext(MaterialEventContexts.MachineCycle cycle) {
        this.cycle = cycle;
    }

    @Getter("machine")
    public BlockEntity getMachine() { return cycle.machine(); }

    @Getter("level")
    public Level getLevel() { return cycle.level(); }

    @Getter("pos")
    public BlockPos getPos() { return cycle.position(); }

    /**
     * The machine and recipe IDs are converted with toString, so scripts receive their string form
     * rather than the objects themselves.
     */
    @Getter("machineId")
    public String getMachineId() { return cycle.machineId().toString(); }

    @Getter("recipe")
    public String getRecipe() { return cycle.recipe().toString(); }

    @Getter("time")
    public int getTime() { return cycle.time(); }
}
