// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: the type DamageTypes' keys name.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
