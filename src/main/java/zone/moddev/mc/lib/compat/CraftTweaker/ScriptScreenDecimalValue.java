/*
 * Script function that reads a decimal screen value from a block entity. ScreenValues.decimal
 * registers it as a DECIMAL provider.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/screens/ScreenDecimalValue")
@ZenCodeType.Name("mods.mmdlib.ScreenDecimalValue")
@FunctionalInterface
public interface ScriptScreenDecimalValue {
	@ZenCodeType.Method
	double read(BlockEntity entity);
}
