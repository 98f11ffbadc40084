/*
 * Lets scripts register named screen value providers of four kinds: whole, decimal, flag and text.
 * Each public method adapts the script function's result to the matching ValueType and passes it
 * to register. register builds the mmdlib id, wraps the function in error handling, stores it in
 * the global provider registry and returns the id as text. exists queries that same global
 * registry.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;
import com.mojang.logging.LogUtils;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.openzen.zencode.java.ZenCodeType;
import org.slf4j.Logger;

import zone.moddev.mc.lib.gui.value.ScreenValueProviders;
import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypes;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/screens/ScreenValues")
@ZenCodeType.Name("mods.mmdlib.ScreenValues")
public final class ScriptScreenValues {
	private static final Logger LOGGER = LogUtils.getLogger();

	private ScriptScreenValues() {
	}

	@ZenCodeType.Method
	public static String whole(
		String name,
		ScriptScreenWholeValue function
	) {
		return register(
			name,
			ValueTypes.WHOLE,
			entity -> BigInteger.valueOf(function.read(entity))
		);
	}

	@ZenCodeType.Method
	public static String decimal(
		String name,
		ScriptScreenDecimalValue function
	) {
		return register(
			name,
			ValueTypes.DECIMAL,
			function::read
		);
	}

	@ZenCodeType.Method
	public static String flag(
		String name,
		ScriptScreenFlagValue function
	) {
		return register(
			name,
			ValueTypes.BOOLEAN,
			function::read
		);
	}

	@ZenCodeType.Method
	public static String text(
		String name,
		ScriptScreenTextValue function
	) {
		return register(
			name,
			ValueTypes.TEXT,
			entity -> Component.literal(function.read(entity))
		);
	}

	@ZenCodeType.Method
	public static boolean exists(String id) {
		// ResourceLocation.parse throws on a malformed id rather than returning false.
		return ScreenValueProviders.GLOBAL.get(ResourceLocation.parse(id)).isPresent();
	}

	private static <T> String register(
		String name,
		ValueType<T> kind,
		Function<BlockEntity, ? extends T> function
	) {
		ScriptDefinitions.catalog();
		ResourceLocation id = ScriptDefinitionProperties.mmdlibId(
			name,
			"screen value provider"
		);
		// Only the first failure is logged so a broken script does not flood the log every frame
		AtomicBoolean failed = new AtomicBoolean();
		// The failed flag is created per registration, so each provider logs its own first failure
		// independently of the others.
		ScreenValueProviders.GLOBAL.register(
			id,
			kind,
			entity -> {
				try {
					return function.apply(entity);
				} catch (RuntimeException ex) {
					// getAndSet returns false only on the first failure, so later failures from
					// the same provider are silent.
					if (!failed.getAndSet(true)) {
						LOGGER.error(
							"Script screen value provider {} failed; showing no value",
							id,
							ex
						);
					}
					// A failing read yields null instead of throwing, and the provider keeps being
					// called on later reads.
					return null;
				}
			}
		);
		return id.toString();
	}
}
