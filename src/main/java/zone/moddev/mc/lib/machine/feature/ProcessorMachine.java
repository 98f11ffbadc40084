package zone.moddev.mc.lib.machine.feature;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import zone.moddev.mc.lib.machine.inventory.MachineInventory;

/** Machine capabilities available to processors. */
public interface ProcessorMachine {
    /** Processing resources of the host; unsupported by default. */
    default MachineInventory resources() {throw new UnsupportedOperationException("Host has no processing resources");}

    Level level();
    BlockPos position();

    /** Marks the host as changed. */
    void changed();

    /** Marks the host as changed; hosts may decide how to synchronize. */
    default void changed(boolean synchronize) {changed();}
    BlockState blockState();
    ItemStack item();
    /**
     * Zero means no range upgrades are installed.
     */
    default int rangeUpgrades() {return 0;}

    /** Contents of the named inventory; unknown names are rejected. */
    default List<ItemStack> inventoryContents(String inventoryKey) {
        throw new IllegalArgumentException("Unknown inventory: " + inventoryKey);
    }

    /** Whether the player may pick up this machine; denied by default. */
    default boolean authorizePickup(Player player) {return false;}

    /**
     * Removal may be refused; callers check removed() afterwards, as the pickup action does before
     * handing out the item.
     */
    void remove();
    boolean removed();
}
