// Stand-in for Minecraft's net.minecraft.world.item.AnimalArmorItem: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public class AnimalArmorItem extends ArmorItem {
    private final boolean hasOverlay;

    public AnimalArmorItem(Holder<ArmorMaterial> material, BodyType bodyType, boolean hasOverlay, Item.Properties properties) {
        super(material, ArmorItem.Type.BODY, properties);
        this.hasOverlay = hasOverlay;
    }

    public boolean hasOverlay() {
        return hasOverlay;
    }

    public enum BodyType {
        EQUESTRIAN,
        CANINE
    }
}
