/*
 * Click context for script right-click handlers, built by ScriptBlockProperties.onRightClick. It
 * takes its level and position from the click's use, and adds the player, the sneak state and the
 * clicked face.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.world.entity.player.Player;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.api.MaterialEventContexts;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/ClickContext")
@ZenCodeType.Name("mods.mmdlib.ClickContext")
public final class ScriptClickContext extends ScriptBlockContext {
    private final MaterialEventContexts.BlockClick click;

    ScriptClickContext(MaterialEventContexts.BlockClick click) {
        super(click.use().level(), click.use().position());
        this.click = click;
    }

    @ZenCodeType.Getter("player")
    public Player getPlayer() {
        return click.player();
    }

    @ZenCodeType.Getter("sneaking")
    public boolean isSneaking() {
        // Sneaking is read from the player's shift-key state at the moment the getter is called.
        return click.player().isShiftKeyDown();
    }

    @ZenCodeType.Getter("face")
    public String getFace() {
        // Returns the clicked face's serialized name.
        return click.use().face().getSerializedName();
    }
}
