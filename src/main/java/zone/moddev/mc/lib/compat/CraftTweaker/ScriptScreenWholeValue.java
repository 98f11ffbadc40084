/*
 * Script function that reads a whole-number screen value from a block entity as a long.
 * ScreenValues.whole widens it to BigInteger.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/screens/ScreenWholeValue")
@ZenCodeType.Name("mods.mmdlib.ScreenWholeValue")
@FunctionalInterface
public interface ScriptScreenWholeValue {
	@ZenCodeType.Method
	long read(BlockEntity entity);
}
