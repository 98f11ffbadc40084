/*
 * Script function that reads a true or false screen value from a block entity. ScreenValues.flag
 * registers it as a BOOLEAN provider.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/screens/ScreenFlagValue")
@ZenCodeType.Name("mods.mmdlib.ScreenFlagValue")
@FunctionalInterface
public interface ScriptScreenFlagValue {
	@ZenCodeType.Method
	boolean read(BlockEntity entity);
}
