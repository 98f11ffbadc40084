package zone.moddev.mc.lib.machine.inventory;

import java.util.Set;

/**
 * Internal keys that must never be emitted as machine resources.
 */
public final class MachineStorageKeys {
    /**
     * Names that must not be used as machine resource keys.
     */
    public static final Set<String> RESERVED = Set.of(
            "automation",
            "features",
            "redstone_control",
            "redstone_mode",
            "id",
            "components",
            "mmdlib_features",
            "mmdlib_machine");

    private MachineStorageKeys() {
    }
}
