// Stand-in for NeoForge's net.neoforged.neoforge.common.util.TriState: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE;

    public boolean isTrue() { return this == TRUE; }
    public boolean isDefault() { return this == DEFAULT; }
    public boolean isFalse() { return this == FALSE; }
}
