// Stand-in for NeoForge's net.neoforged.neoforge.client.ChunkRenderTypeSet: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

/** An immutable set of chunk render types. */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(List.of());
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Collection<RenderType> types) {
        // This stub keeps the types in the order given, while NeoForge's set always iterates in
        // chunk layer order, whatever the input order.
        this.types = new LinkedHashSet<>(types);
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(List.of(types));
    }

    public static ChunkRenderTypeSet union(Collection<ChunkRenderTypeSet> sets) {
        List<RenderType> types = new ArrayList<>();
        for (ChunkRenderTypeSet set : sets) types.addAll(set.types);
        return new ChunkRenderTypeSet(types);
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    public List<RenderType> asList() {
        return List.copyOf(types);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return asList().iterator();
    }
}
