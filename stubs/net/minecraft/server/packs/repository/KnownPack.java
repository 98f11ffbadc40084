// Stand-in for Minecraft's net.minecraft.server.packs.repository.KnownPack: only the members MMDLib calls, written from its callers.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
