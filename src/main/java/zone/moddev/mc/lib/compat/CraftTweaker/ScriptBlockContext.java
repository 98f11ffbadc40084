/*
 * Serves as the base for script event contexts that are tied to one block position in a level. It
 * exposes the coordinates, the client or server side, the facing, and redstone input and output. A
 * side is named either absolutely, such as "up" or "north", or relative to the block's FACING, as
 * front, back, left or right. Relative sides need a block that has a FACING property.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.common.runtime.RedstoneBlock;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/BlockContext")
@ZenCodeType.Name("mods.mmdlib.BlockContext")
public abstract class ScriptBlockContext {
    private final Level level;
    private final BlockPos pos;

    ScriptBlockContext(Level level, BlockPos pos) {
        this.level = level;
        // The position is stored as an immutable copy, so a mutable position passed in cannot
        // shift this context later.
        this.pos = pos.immutable();
    }

    @ZenCodeType.Getter("client")
    public boolean isClient() {
        return level.isClientSide();
    }

    @ZenCodeType.Getter("x")
    public int getX() {
        return pos.getX();
    }

    @ZenCodeType.Getter("y")
    public int getY() {
        return pos.getY();
    }

    @ZenCodeType.Getter("z")
    public int getZ() {
        return pos.getZ();
    }

    @ZenCodeType.Getter("facing")
    public String getFacing() {
        BlockState state = level.getBlockState(pos);
        // Blocks without a FACING property report an empty string.
        return state.hasProperty(RedstoneBlock.FACING)
                ? state.getValue(RedstoneBlock.FACING).getSerializedName() : "";
    }

    @ZenCodeType.Method
    public int input(String side) {
        return RedstoneBlock.signal(level, pos, direction(side));
    }

    @ZenCodeType.Getter("output")
    public int getOutput() {
        BlockState state = level.getBlockState(pos);
        if (state.hasProperty(RedstoneBlock.OUTPUT)) {
            return state.getValue(RedstoneBlock.OUTPUT);
        }
        // Without an OUTPUT property, the value is the RedstoneBlock's constant output if it has
        // one, and 0 otherwise.
        return state.getBlock() instanceof RedstoneBlock block
                ? block.settings().constantOutput().orElse(0) : 0;
    }

    @ZenCodeType.Setter("output")
    public void setOutput(int power) {
        // Writes happen only on the server side, so setting output on the client does nothing.
        if (!level.isClientSide()) {
            RedstoneBlock.setOutput(level, pos, power);
        }
    }

    Direction direction(String side) {
        // Names are matched case-insensitively, so "Front" and "FRONT" are treated the same.
        String name = side.toLowerCase(Locale.ROOT);
        BlockState state = level.getBlockState(pos);
        // Relative names first map to north-based directions, which are then rotated by the
        // block's facing.
        Direction direction = switch (name) {
            case "front" -> Direction.NORTH;
            case "back" -> Direction.SOUTH;
            case "left" -> Direction.WEST;
            case "right" -> Direction.EAST;
            default -> null;
        };
        if (direction == null) {
            // A name that is not relative is read as an absolute direction and returned without
            // rotation. A name that is neither relative nor a direction throws.
            direction = Direction.byName(name);
            if (direction == null) {
                throw new IllegalArgumentException("Unknown side: " + side);
            }
            return direction;
        }
        if (!state.hasProperty(RedstoneBlock.FACING)) {
            throw new IllegalArgumentException("Side '" + side
                    + "' needs a block that faces a way (directional = true)");
        }
        return RedstoneBlock.rotate(direction, state.getValue(RedstoneBlock.FACING));
    }
}
