/*
 * Read-only script view of one tool right-click, handed to ScriptItemClickHandler callbacks. It
 * wraps a single ToolUse and exposes the player, the side, the stack and the kind of target
 * clicked. The block coordinates and face carry data only when the target is a block, and the
 * entity only when the target is an entity.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.openzen.zencode.java.ZenCodeType.Getter;
import org.openzen.zencode.java.ZenCodeType.Name;
import org.openzen.zencode.java.ZenCodeType.Nullable;

import zone.moddev.mc.lib.api.MaterialEventContexts;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/ItemClickContext")
@Name("mods.mmdlib.ItemClickContext")
public final class ScriptItemClickContext {
    private final MaterialEventContexts.ToolUse use;

    ScriptItemClickContext(MaterialEventContexts.ToolUse use) {
        this.use = use;
    }

    @Getter("player")
    public Player getPlayer() { return use.player(); }

    @Getter("client")
    public boolean isClient() { return use.player().level().isClientSide(); }

    @Getter("stack")
    public IItemStack getStack() { return IItemStack.of(use.target().stack()); }

    @Getter("target")
    public String getTarget() {
        // The switch has no default branch, so any new target kind needs its own case here.
        return switch (use.target()) {
            case MaterialEventContexts.BlockTarget ignored -> "block";
            case MaterialEventContexts.EntityTarget ignored -> "entity";
            case MaterialEventContexts.AirTarget ignored -> "air";
        };
    }

    @Nullable @Getter("entity")
    public Entity getEntity() {
        // Block and air targets give null, which is why the getter is marked nullable for scripts.
        return use.target() instanceof MaterialEventContexts.EntityTarget target ? target.entity() : null;
    }

    @Getter("x")
    public int getX() {
        // Targets that are not blocks report 0 for x, y and z, which looks the same as a real
        // block at coordinate 0, so scripts should check target first.
        return use.target() instanceof MaterialEventContexts.BlockTarget block ? block.position().getX() : 0;
    }

    @Getter("y")
    public int getY() {
        return use.target() instanceof MaterialEventContexts.BlockTarget block ? block.position().getY() : 0;
    }

    @Getter("z")
    public int getZ() {
        return use.target() instanceof MaterialEventContexts.BlockTarget block ? block.position().getZ() : 0;
    }

    @Getter("face")
    public String getFace() {
        // The face is the direction's serialized name. Targets that are not blocks give an empty
        // string.
        return use.target() instanceof MaterialEventContexts.BlockTarget block ? block.face().getSerializedName() : "";
    }
}
