package zone.moddev.mc.lib.machine.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/// Finite recipe lineage rooted at one exact item.
public final class RecipeGraph {
    private final List<ItemStack> nodes;
    private final List<Edge> edges;
    private final List<Edge> parents;
    private final boolean truncated;

    /// Creates a resolver operation.
    ///
    /// @param id operation id, unique per resolved item
    /// @param kind namespaced recipe type
    /// @param inputCount total input count
    /// @param output exact output represented by the graph
    /// @param recipe machine recipe backing the operation
    public record Operation(ResourceLocation id, ResourceLocation kind, int inputCount, ItemStack output,
                            MachineRecipe recipe) {
        /// Creates a resolver operation.
        ///
        /// @param id operation id, unique per resolved item
        /// @param kind namespaced recipe type
        /// @param inputCount total input count
        /// @param output exact output represented by the graph
        /// @param recipe machine recipe backing the operation
        public Operation {
            Objects.requireNonNull(id);
            Objects.requireNonNull(kind);
            Objects.requireNonNull(recipe);
            // The output is copied on the way in and on the way out, so callers cannot change a
            // stored operation.
            output = output.copy();
            if (inputCount < 1 || output.isEmpty() || recipe.time() < 1)
                throw new IllegalArgumentException("Invalid recipe operation");
        }

        @Override
        public ItemStack output() {
            return output.copy();
        }
    }

    /// One caller-resolved operation connecting two item nodes.
    ///
    /// @param from source node index
    /// @param to target node index
    /// @param operation resolver operation
    public record Edge(int from, int to, Operation operation) {
    }

    /// Graph size limits.
    ///
    /// @param nodes maximum nodes
    /// @param edges maximum edges
    /// @param depth inclusive maximum depth
    public record Limits(int nodes, int edges, int depth) {
        /// Creates validated limits.
        ///
        /// @param nodes maximum nodes
        /// @param edges maximum edges
        /// @param depth inclusive maximum depth
        public Limits {
            if (nodes < 1 || nodes > 4096 || edges < 1 || edges > 16_384 || depth < 1 || depth > 63)
                throw new IllegalArgumentException("Invalid recipe graph limits");
        }

        /// Default limits.
        ///
        /// @return limits
        public static Limits defaults() {
            return new Limits(512, 2048, 32);
        }
    }

    private RecipeGraph(List<ItemStack> nodes, List<Edge> edges, List<Edge> parents, boolean truncated) {
        // Stacks are mutable, so every stored node is a private copy and item() hands out copies.
        this.nodes = nodes.stream().map(ItemStack::copy).toList();
        this.edges = List.copyOf(edges);
        // Not List.copyOf, which rejects the root's null parent entry.
        this.parents = Collections.unmodifiableList(new ArrayList<>(parents));
        this.truncated = truncated;
    }

    /// Discovers a bounded graph by breadth-first resolver expansion.
    ///
    /// @param root exact root item
    /// @param resolver resolver
    /// @param limits graph bounds
    /// @return bounded recipe graph
    public static RecipeGraph discover(ItemStack root, Function<ItemStack, List<Operation>> resolver, Limits limits) {
        if (root.isEmpty()) throw new IllegalArgumentException("Empty recipe root");
        Objects.requireNonNull(resolver);
        Objects.requireNonNull(limits);

        var nodes = new ArrayList<ItemStack>();
        var edges = new ArrayList<Edge>();
        var parents = new ArrayList<Edge>();
        var depths = new ArrayList<Integer>();
        // Nodes are keyed by item and components with count ignored, so the root and every output
        // are stored with count 1.
        nodes.add(root.copyWithCount(1));
        // The root has no parent edge; pathTo stops at index 0 before reading this entry.
        parents.add(null);
        depths.add(0);
        var truncated = false;

        expand:
        for (int node = 0; node < nodes.size(); node++) {
            // Sorting by id, then kind, makes edge order and node indices independent of the order
            // the resolver returns operations in.
            var operations = resolver.apply(nodes.get(node).copy()).stream()
                    .sorted(Comparator.comparing(Operation::id).thenComparing(Operation::kind))
                    .toList();
            // The resolver still runs for nodes at the depth limit, but only to learn whether
            // expansion stopped early; such nodes never get edges or children.
            if (depths.get(node) == limits.depth()) {
                truncated |= !operations.isEmpty();
                continue;
            }
            var ids = new HashSet<ResourceLocation>();
            for (var operation : operations) {
                // Operation ids must be unique among one node's operations; the same id may appear
                // under different nodes.
                if (!ids.add(operation.id())) throw new IllegalArgumentException("Duplicate operation ID: " + operation.id());
                // The edge limit ends the whole expansion, not just this node.
                if (edges.size() == limits.edges()) {
                    truncated = true;
                    break expand;
                }
                int index = indexOf(nodes, operation.output());
                // The node limit only drops operations that would add a new node; edges to nodes
                // already found are still recorded.
                if (index < 0 && nodes.size() == limits.nodes()) {
                    truncated = true;
                    continue;
                }
                boolean added = index < 0;
                if (added) index = nodes.size();
                var edge = new Edge(node, index, operation);
                edges.add(edge);
                // Only the first edge to reach a node becomes its parent, so under breadth-first
                // order the parent chain has the fewest edges. Depth is the parent's depth plus
                // one.
                if (added) {
                    nodes.add(operation.output().copyWithCount(1));
                    parents.add(edge);
                    depths.add(depths.get(node) + 1);
                }
            }
        }
        return new RecipeGraph(nodes, edges, parents, truncated);
    }

    /**
     * This is a linear scan, so discovery grows quadratically with the node count, bounded by
     * Limits.
     */
    private static int indexOf(List<ItemStack> nodes, ItemStack item) {
        for (int index = 0; index < nodes.size(); index++)
            if (ItemStack.isSameItemSameComponents(nodes.get(index), item)) return index;
        return -1;
    }

    /// Number of nodes.
    ///
    /// @return node count
    public int size() {
        return nodes.size();
    }

    /// Finds a stable item node.
    ///
    /// @param item item
    /// @return node index or `-1`
    public int indexOf(ItemStack item) {
        return indexOf(nodes, item);
    }

    /// Returns one node.
    ///
    /// @param node node index
    /// @return item stack
    public ItemStack item(int node) {
        return nodes.get(node).copy();
    }

    /// Returns discovered edges.
    ///
    /// @return immutable edges
    public List<Edge> edges() {
        return edges;
    }

    /// Reports omitted frontier or edges.
    ///
    /// @return `true` when incomplete
    public boolean truncated() {
        return truncated;
    }

    /// Returns the stable parent chain to one node.
    ///
    /// @param node node index
    /// @return operations ordered from root to node
    public List<Operation> pathTo(int node) {
        // An out-of-range node index fails here with the list's exception before any walking.
        nodes.get(node);
        var path = new ArrayList<Operation>();
        // Parent edges always point from a lower index to a higher one, so this walk ends at the
        // root.
        while (node != 0) {
            var edge = parents.get(node);
            path.add(edge.operation());
            node = edge.from();
        }
        Collections.reverse(path);
        return List.copyOf(path);
    }

    /// Reuses one graph only for the same revision, root and limits.
    public static final class Cache {
        private Object revision;
        private RecipeGraph graph;
        private Limits bounds;

        /// Returns the current graph or rebuilds when inputs change.
        ///
        /// @param snapshot revision object, compared by identity
        /// @param root root item
        /// @param resolver resolver
        /// @param limits bounds
        /// @return graph
        public RecipeGraph get(Object snapshot, ItemStack root, Function<ItemStack, List<Operation>> resolver, Limits limits) {
            Objects.requireNonNull(snapshot);
            // The snapshot is compared by identity, and the root by item and components, ignoring
            // count. The resolver is not part of the key.
            if (graph == null || revision != snapshot || !limits.equals(bounds)
                    || !ItemStack.isSameItemSameComponents(graph.item(0), root)) {
                graph = discover(root, resolver, limits);
                revision = snapshot;
                bounds = limits;
            }
            return graph;
        }

        /// Clears cached lineage.
        public void invalidate() {
            revision = null;
            graph = null;
            bounds = null;
        }
    }
}
