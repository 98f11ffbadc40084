/*
 * Read-and-act view over a block-break event context, created by ScriptBlockProperties.onBroken
 * for each call of a script handler. Getters read the player, the tool, the broken block's
 * registry id, the position and the face. cancel and mine forward straight to the wrapped context.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.api.MaterialEventContexts;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/BreakContext")
@ZenCodeType.Name("mods.mmdlib.BreakContext")
public final class ScriptBreakContext {
    private final MaterialEventContexts.BlockBreak broken;

    ScriptBreakContext(MaterialEventContexts.BlockBreak broken) {
        this.broken = broken;
    }

    @ZenCodeType.Getter("player")
    public Player getPlayer() {
        return broken.player();
    }

    @ZenCodeType.Getter("tool")
    public IItemStack getTool() {
        // Wraps the engine tool stack as a CraftTweaker IItemStack.
        return IItemStack.of(broken.tool());
    }

    @ZenCodeType.Getter("block")
    public String getBlock() {
        // Looks up the registry key of the broken state's block and returns it as text, such as
        // "minecraft:stone".
        return BuiltInRegistries.BLOCK.getKey(broken.state().getBlock()).toString();
    }

    @ZenCodeType.Getter("x")
    public int getX() {
        return broken.position().getX();
    }

    @ZenCodeType.Getter("y")
    public int getY() {
        return broken.position().getY();
    }

    @ZenCodeType.Getter("z")
    public int getZ() {
        return broken.position().getZ();
    }

    @ZenCodeType.Getter("face")
    public String getFace() {
        // A null face becomes an empty string instead of throwing.
        return broken.face() == null ? "" : broken.face().getSerializedName();
    }

    @ZenCodeType.Method
    public void cancel() {
        broken.cancel();
    }

    /**
     * Builds a BlockPos from the three coordinates and returns whatever the wrapped context's mine
     * returns.
     */
    @ZenCodeType.Method
    public boolean mine(int x, int y, int z) {
        return broken.mine(new BlockPos(x, y, z));
    }
}
