// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: only the members MMDLib calls, written from its callers.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/** A config file of a mod: its type and specification. */
public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
