// Stand-in for Minecraft's net.minecraft.core.HolderOwner: the registry (or lookup) that created a holder.
package net.minecraft.core;

public interface HolderOwner<T> {
}
