/*
 * Script-side handle that names an item by ID. It is returned by ScriptItemBuilder.reference and
 * accepted by remainder and craftRemainder. The ID is parsed on construction, so an ID without a
 * namespace reads back under minecraft: "stick" gives "minecraft:stick".
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType.Constructor;
import org.openzen.zencode.java.ZenCodeType.Getter;
import org.openzen.zencode.java.ZenCodeType.Name;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/references/ItemReference")
@Name("mods.mmdlib.ItemReference")
public final class ScriptItemReference {
    private final ResourceLocation id;

    @Constructor
    public ScriptItemReference(String id) {
        this.id = ResourceLocation.parse(id);
    }

    @Getter("id")
    public String getId() {
        return id.toString();
    }
}
