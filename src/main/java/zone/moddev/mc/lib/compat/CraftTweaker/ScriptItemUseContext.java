/*
 * Script view of one item-use event, passed to ScriptItemUseHandler callbacks for the start, tick,
 * stop and finish hooks. Getters read the wrapped ItemUse. The duration and result setters, and
 * cancel, write back into it, so a handler can change or stop the use in progress.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;

import org.openzen.zencode.java.ZenCodeType.Getter;
import org.openzen.zencode.java.ZenCodeType.Method;
import org.openzen.zencode.java.ZenCodeType.Name;
import org.openzen.zencode.java.ZenCodeType.Setter;

import zone.moddev.mc.lib.api.MaterialEventContexts;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/ItemUseContext")
@Name("mods.mmdlib.ItemUseContext")
public final class ScriptItemUseContext {
    private final MaterialEventContexts.ItemUse use;

    ScriptItemUseContext(MaterialEventContexts.ItemUse use) {
        this.use = use;
    }

    @Getter("phase")
    public String getPhase() { return use.phase().name().toLowerCase(Locale.ROOT); }

    @Getter("entity")
    public LivingEntity getEntity() { return use.entity(); }

    @Getter("client")
    public boolean isClient() { return use.entity().level().isClientSide(); }

    @Getter("stack")
    public IItemStack getStack() { return IItemStack.of(use.stack()); }

    @Getter("duration")
    public int getDuration() { return use.duration(); }

    @Setter("duration")
    public void setDuration(int duration) { use.setDuration(duration); }

    @Getter("result")
    public IItemStack getResult() { return IItemStack.of(use.result()); }

    /**
     * The script stack is unwrapped to its underlying ItemStack before it is stored.
     */
    @Setter("result")
    public void setResult(IItemStack result) { use.setResult(result.getInternal()); }

    @Method
    public void cancel() { use.cancel(); }
}
