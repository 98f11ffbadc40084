package zone.moddev.mc.lib.api.redstone;

import java.util.List;

/// Implemented by classes that can act as redstone outputs.
public interface IRedstoneOutput {
    /// Returns a list of redstone outputs this object can emit from.
    List<RedstoneOutput> redstoneOutputs();
}
