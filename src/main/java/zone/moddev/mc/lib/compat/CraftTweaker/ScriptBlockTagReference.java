/*
 * Script-visible handle for a block tag id, which ScriptBlockProperties.addTag reads. The string
 * is parsed in the constructor, so "foo" comes back from the getter as "minecraft:foo".
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/references/BlockTagReference")
@ZenCodeType.Name("mods.mmdlib.BlockTagReference")
public final class ScriptBlockTagReference {
    private final ResourceLocation id;

    @ZenCodeType.Constructor
    public ScriptBlockTagReference(String id) {
        this.id = ResourceLocation.parse(id);
    }

    @ZenCodeType.Getter("id")
    public String getId() {
        return id.toString();
    }
}
