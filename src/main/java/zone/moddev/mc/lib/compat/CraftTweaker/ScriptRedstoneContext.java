/*
 * Script view of a redstone change at a block. Level and position are handed to the block context
 * base class, while power, previous and powered are read from the wrapped change each time they
 * are asked for.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.api.MaterialEventContexts;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/RedstoneContext")
@ZenCodeType.Name("mods.mmdlib.RedstoneContext")
public final class ScriptRedstoneContext extends ScriptBlockContext {
	private final MaterialEventContexts.RedstoneChange change;

	ScriptRedstoneContext(MaterialEventContexts.RedstoneChange change) {
		super(change.level(), change.position());
		this.change = change;
	}

	@ZenCodeType.Getter("power")
	public int getPower() {
		return change.power();
	}

	@ZenCodeType.Getter("previous")
	public int getPrevious() {
		return change.previous();
	}

	@ZenCodeType.Getter("powered")
	public boolean isPowered() {
		return change.powered();
	}
}
