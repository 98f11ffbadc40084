/*
 * Names one item or block kind that a material can produce, with the factory that builds it,
 * factory data, an optional required mod and metadata. The constructor checks that the metadata's
 * entity and block-entity settings fit each other and fit the kind. Equality, hashing, ordering
 * and toString use only the name. Parts with the same name but different settings therefore count
 * as one part in sets, maps and sorting.
 */
package zone.moddev.mc.lib.common.types;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public final class MaterialPart implements Comparable<MaterialPart> {
    private final ResourceLocation name;
    private final Kind kind;
    private final ResourceLocation factory;
    private final Optional<String> requiredMod;
    private final PartMetadata metadata;
    private final FactoryData factoryData;

    public enum Kind {ITEM, BLOCK}

    /**
     * The factory defaults to the part's own name, and factory data to FactoryData.EMPTY.
     */
    public MaterialPart(ResourceLocation name, Kind kind, Optional<String> requiredMod, PartMetadata metadata) {
        this(name, kind, requiredMod, metadata, name);
    }

    public MaterialPart(
            ResourceLocation name,
            Kind kind,
            Optional<String> requiredMod,
            PartMetadata metadata,
            ResourceLocation factory
    ) {
        this(name, kind, requiredMod, metadata, factory, FactoryData.EMPTY);
    }

    public MaterialPart(
            ResourceLocation name,
            Kind kind,
            Optional<String> requiredMod,
            PartMetadata metadata,
            ResourceLocation factory,
            FactoryData factoryData
    ) {
        this.name = Objects.requireNonNull(name);
        this.kind = Objects.requireNonNull(kind);
        this.factoryData = Objects.requireNonNull(factoryData);
        this.factory = Objects.requireNonNull(factory);
        this.requiredMod = Objects.requireNonNull(requiredMod);
        this.metadata = Objects.requireNonNull(metadata);
        // Entity data is only allowed with an entity factory, a name pattern only without one, and
        // an ITEM part cannot declare a block entity.
        if (metadata.entityFactory().isEmpty() && !metadata.entityData().equals(FactoryData.EMPTY)) {
            throw new IllegalArgumentException("entity_data requires entity_factory: " + name);
        }
        if (metadata.namePattern().isPresent() && metadata.entityFactory().isPresent()) {
            throw new IllegalArgumentException("name_pattern cannot be used with entity_factory: " + name);
        }
        if (kind == Kind.ITEM && metadata.blockEntity().isPresent()) {
            throw new IllegalArgumentException("Block entities require a block module: " + name);
        }
    }

    public boolean inAll() {
        return metadata.inAll();
    }

    public ResourceLocation factory() {
        return factory;
    }

    public FactoryData factoryData() {
        return factoryData;
    }

    public Kind kind() {
        return kind;
    }

    public Optional<String> requiredMod() {
        return requiredMod;
    }

    public PartMetadata metadata() {
        return metadata;
    }

    /**
     * A part with no required mod is always available; otherwise the predicate decides on that mod
     * ID.
     */
    public boolean available(Predicate<String> installed) {
        return requiredMod.isEmpty() || installed.test(requiredMod.get());
    }

    public boolean needsEntity() {
        return metadata.entityFactory().isPresent();
    }

    public Optional<ResourceLocation> entityFactory() {
        return metadata.entityFactory();
    }

    public boolean needsBlockEntity() {
        return metadata.blockEntity().isPresent();
    }

    /**
     * Drops the namespace only for mmdlib parts: mmdlib:ingot gives ingot, while other:gear stays
     * other:gear.
     */
    public String id() {
        return name.getNamespace().equals("mmdlib") ? name.getPath() : name.toString();
    }

    public ResourceLocation templateId() {
        return name;
    }

    @Override
    public int compareTo(final MaterialPart other) {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MaterialPart part && name.equals(part.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
