// Stand-in for NeoForge's net.neoforged.neoforge.client.model.data.ModelProperty: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.client.model.data;

/** A key into ModelData, compared by identity. */
public class ModelProperty<T> {
}
