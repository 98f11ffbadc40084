/*
 * Maps a processor variable to an entity snapshot policy and builds detached living entities from
 * snapshots, with or without such a policy.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import zone.moddev.mc.lib.api.entity.EntitySnapshot;
import zone.moddev.mc.lib.api.entity.EntitySnapshotPolicy;
import zone.moddev.mc.lib.gui.model.ProcessorVariable;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;

@FunctionalInterface 
public interface EntityPreviewPolicies {
    Optional<EntitySnapshotPolicy<?>> policy(ProcessorVariable variable);

    static EntityPreviewPolicies forHost(ScreenHost host) {
        // Empty when the host has no screen features; the processor, its portable variable and its
        // entity policy must each be found, or the result is empty.
        return variable -> host.screenFeatures() == null ? Optional.empty() :
            host.screenFeatures().findProcessor(variable.processor())
                .flatMap(processor -> processor.portableVariable(variable.name()))
                .flatMap(reference -> reference.entityPolicy());
    }

    /**
     * Returns null when creation fails or, with a policy, when the created entity is not a
     * LivingEntity.
     */
    static LivingEntity create(EntitySnapshot snapshot, Level level,
        Optional<EntitySnapshotPolicy<?>> policy) {
        return policy.isPresent()
            ? policy.get().createDetached(snapshot, level)
                .filter(LivingEntity.class::isInstance)
                .map(LivingEntity.class::cast)
                .orElse(null)
            : snapshot.createDetached(level, LivingEntity.class)
                .orElse(null);
    }
}
