// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec: a config specification (ModConfigSpec is one).
package net.neoforged.fml.config;

public interface IConfigSpec {
}
