package zone.moddev.mc.lib.api.redstone;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.automation.ResourceGroup;

/** One scalar emission published by an upgrade or owner part. */
public record RedstoneOutput(String id, Component name, Component description, int colour, Optional<ResourceLocation> sprite, IntSupplier signal) implements IRedstoneOutput {
	public RedstoneOutput {
		// The ID must be 1 to 128 characters from lowercase letters, digits and _.:/-.
		if (id == null || !id.matches("[a-z0-9_.:/-]{1,128}")) throw new IllegalArgumentException("Invalid redstone output ID: " + id);
		// The alpha byte must be zero; 0xFF8800 passes and 0xFFFF8800 throws.
		if ((colour & 0xFF000000) != 0) throw new IllegalArgumentException("Output colour must be RGB");
		// Copied on entry and on every read, so callers never hold the stored component.
		name = Objects.requireNonNull(name).copy();
		description = Objects.requireNonNull(description).copy();
		sprite = Objects.requireNonNull(sprite);
		signal = Objects.requireNonNull(signal);
	}

	/** @return copied owner-facing name */
	@Override public Component name() { return name.copy(); }
	/** @return copied owner-facing description */
	@Override public Component description() { return description.copy(); }
	/** @return current scalar clamped to redstone range */
	public int level() { return Math.clamp(signal.getAsInt(), 0, 15); }
	/** @return this output */
	@Override public List<RedstoneOutput> redstoneOutputs() { return List.of(this); }

	/** Creates the standard fullness output for a resource group. */
	public static RedstoneOutput resource(ResourceGroup<?> group, DoubleSupplier fullness) {
		// Uses the group's ID, name and colour. Fullness maps through RedstoneControl.level, so
		// the signal already lies in 0..15.
		return new RedstoneOutput(group.id(), group.name(), Component.translatable("screen.mmdlib.redstone.source.fullness", group.name()), group.colour(), Optional.empty(), () -> RedstoneControl.level(fullness.getAsDouble()));
	}
}
