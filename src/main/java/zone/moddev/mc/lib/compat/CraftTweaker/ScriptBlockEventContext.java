/*
 * Provides the context passed to script block event handlers, adding the acting entity to the
 * position-based block context taken from a BlockAction.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.world.entity.Entity;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.api.MaterialEventContexts;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/BlockEventContext")
@ZenCodeType.Name("mods.mmdlib.BlockEventContext")
public final class ScriptBlockEventContext extends ScriptBlockContext {
    private final MaterialEventContexts.BlockAction action;

    /**
     * The level and position come from the action, and the action is kept so that the entity can
     * be read on demand.
     */
    ScriptBlockEventContext(MaterialEventContexts.BlockAction action) {
        super(action.level(), action.position());
        this.action = action;
    }

    @ZenCodeType.Getter("entity")
    public @ZenCodeType.Nullable Entity getEntity() {
        return action.entity();
    }
}
