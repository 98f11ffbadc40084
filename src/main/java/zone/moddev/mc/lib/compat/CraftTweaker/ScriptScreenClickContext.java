/*
 * Read-only script view of a click on a screen element. Each getter reads the wrapped ScreenClick
 * when called. The block entity, level, position and screen id are reached through the click's
 * menu, while the player, button, modifier keys and option come from the click itself. Instances
 * are built by ScreenHandlers for each click passed to a registered handler.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.gui.runtime.ScreenClick;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/screens/ScreenClickContext")
@ZenCodeType.Name("mods.mmdlib.ScreenClickContext")
public final class ScriptScreenClickContext {
	private final ScreenClick click;

	ScriptScreenClickContext(ScreenClick click) {
		this.click = click;
	}

	@ZenCodeType.Getter("player")
	public Player getPlayer() {
		return click.player();
	}

	@ZenCodeType.Getter("blockEntity")
	public BlockEntity getBlockEntity() {
		return click.menu().blockEntity;
	}

	@ZenCodeType.Getter("level")
	public Level getLevel() {
		return click.menu().blockEntity.getLevel();
	}

	@ZenCodeType.Getter("pos")
	public BlockPos getPos() {
		return click.menu().blockEntity.getBlockPos();
	}

	@ZenCodeType.Getter("screen")
	public String getScreen() {
		// Returns the id of the screen definition bound to the menu, as text.
		return click.menu().bound.screen().id().toString();
	}

	@ZenCodeType.Getter("element")
	public String getElement() {
		// An element with no id yields "", so scripts can test for the empty string instead of
		// handling a missing value.
		return click.element().common().id().orElse("");
	}

	@ZenCodeType.Getter("button")
	public int getButton() {
		return click.button();
	}

	@ZenCodeType.Getter("shift")
	public boolean getShift() {
		return click.shift();
	}

	@ZenCodeType.Getter("control")
	public boolean getControl() {
		return click.control();
	}

	@ZenCodeType.Getter("alt")
	public boolean getAlt() {
		return click.alt();
	}

	@ZenCodeType.Getter("option")
	public int getOption() {
		return click.option();
	}
}
