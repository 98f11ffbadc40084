/*
 * Read-only script view of a hover event on a screen element. Each getter reads the wrapped
 * ScreenHover when called, reaching the block entity, level, position and screen id through its
 * menu. Unlike the click context it carries no player, button, modifier keys or option.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.gui.runtime.ScreenHover;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/screens/ScreenHoverContext")
@ZenCodeType.Name("mods.mmdlib.ScreenHoverContext")
public final class ScriptScreenHoverContext {
	private final ScreenHover hover;

	ScriptScreenHoverContext(ScreenHover hover) {
		this.hover = hover;
	}

	@ZenCodeType.Getter("blockEntity")
	public BlockEntity getBlockEntity() {
		return hover.menu().blockEntity;
	}

	@ZenCodeType.Getter("level")
	public Level getLevel() {
		return hover.menu().blockEntity.getLevel();
	}

	@ZenCodeType.Getter("pos")
	public BlockPos getPos() {
		return hover.menu().blockEntity.getBlockPos();
	}

	@ZenCodeType.Getter("screen")
	public String getScreen() {
		return hover.menu().bound.screen().id().toString();
	}

	@ZenCodeType.Getter("element")
	public String getElement() {
		// An element with no id yields "", as it does for clicks.
		return hover.element().common().id().orElse("");
	}

	@ZenCodeType.Getter("entered")
	public boolean getEntered() {
		return hover.entered();
	}
}
