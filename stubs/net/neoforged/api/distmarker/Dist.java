// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist: only the members MMDLib calls, written from its callers.
package net.neoforged.api.distmarker;

/** The physical side the game runs as. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
    }
