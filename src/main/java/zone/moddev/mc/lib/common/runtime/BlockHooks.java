/*
 * Turns a block's step and random-tick callbacks into material events. Each callback wraps its
 * arguments in a BlockAction context. fire looks up which handler the block definition and
 * material bind to that event name, then dispatches through the shared events registry.
 */
package zone.moddev.mc.lib.common.runtime;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import zone.moddev.mc.lib.api.MaterialEvent;
import zone.moddev.mc.lib.api.MaterialEventContexts;
import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.api.MaterialEvents;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDMaterial;

/** Dispatches block action events to their bound handlers. */
public record BlockHooks(MaterialEvents events, MMDBlock definition, MMDMaterial material) {
    public void steppedOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        fire(MaterialEventTypes.BLOCK_STEPPED_ON, new MaterialEventContexts.BlockAction(level, pos, state, entity));
    }

    public void randomTick(ServerLevel level, BlockPos pos, BlockState state) {
        // Random ticks have no entity involved, so the context carries null in that slot.
        fire(MaterialEventTypes.BLOCK_RANDOM_TICK, new MaterialEventContexts.BlockAction(level, pos, state, null));
    }

    private void fire(MaterialEvent<MaterialEventContexts.BlockAction> event, MaterialEventContexts.BlockAction action) {
        // A null binding means no handler is tied to this event for the block, and the call does
        // nothing.
        ResourceLocation id = ItemEventBridge.binding(definition.events(), material, event.name());
        if (id != null) events.dispatch(id, event, action);
    }
}
