/*
 * Read-only script view of an item hit. Each getter forwards one field of the wrapped ItemHit
 * context, and the stack is wrapped as an IItemStack for scripts.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.world.entity.LivingEntity;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.api.MaterialEventContexts;

/** Script-facing view of an item hit event context. */
@ZenRegister(loaders = ScriptDefinitions.LOADER)
@Document("mods/MMDLib/events/HitContext")
@ZenCodeType.Name("mods.mmdlib.HitContext")
public final class ScriptHitContext {
    private final MaterialEventContexts.ItemHit hit;

    /**
     * Package-private, so only code in this package creates these contexts.
     */
    ScriptHitContext(MaterialEventContexts.ItemHit hit) {
        this.hit = hit;
    }

    @ZenCodeType.Getter("attacker")
    public LivingEntity getAttacker() {
        return hit.attacker();
    }

    @ZenCodeType.Getter("target")
    public LivingEntity getTarget() {
        return hit.target();
    }

    @ZenCodeType.Getter("stack")
    public IItemStack getStack() {
        // Wraps the hit's stack in a new IItemStack on each call.
        return IItemStack.of(hit.stack());
    }

    @ZenCodeType.Getter("damage")
    public float getDamage() {
        // Returns the damage value recorded in the hit context unchanged.
        return hit.damage();
    }
}
