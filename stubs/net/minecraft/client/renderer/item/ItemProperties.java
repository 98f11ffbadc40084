// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemProperties: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Per-item model property functions, registered and looked up by item and property id. */
public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    // The game's own properties that MMDLib copies to its bows, crossbows, fishing rods and shields, read from the holder's item use.
    static {
        ClampedItemPropertyFunction using = (stack, level, entity, seed) -> using(stack, entity) ? 1 : 0;
        register(Items.BOW, id("pull"), (stack, level, entity, seed) -> using(stack, entity) ? entity.getTicksUsingItem() / 20F : 0);
        register(Items.BOW, id("pulling"), using);
        register(Items.CROSSBOW, id("pull"), (stack, level, entity, seed) -> using(stack, entity) && !CrossbowItem.isCharged(stack)
                ? entity.getTicksUsingItem() / (float) CrossbowItem.getChargeDuration(stack, entity) : 0);
        register(Items.CROSSBOW, id("pulling"), (stack, level, entity, seed) -> using(stack, entity) && !CrossbowItem.isCharged(stack) ? 1 : 0);
        register(Items.CROSSBOW, id("charged"), (stack, level, entity, seed) -> CrossbowItem.isCharged(stack) ? 1 : 0);
        register(Items.CROSSBOW, id("firework"), (stack, level, entity, seed) -> CrossbowItem.isCharged(stack)
                && stack.get(DataComponents.CHARGED_PROJECTILES).items().stream().anyMatch(ammo -> ammo.is(Items.FIREWORK_ROCKET)) ? 1 : 0);
        register(Items.FISHING_ROD, id("cast"), (stack, level, entity, seed) -> entity instanceof Player player && player.fishing != null
                && (entity.getMainHandItem() == stack || entity.getOffhandItem() == stack && !(entity.getMainHandItem().getItem() instanceof FishingRodItem)) ? 1 : 0);
        register(Items.SHIELD, id("blocking"), using);
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.withDefaultNamespace(name);
    }

    private static boolean using(ItemStack stack, LivingEntity entity) {
        return entity != null && entity.isUsingItem() && entity.getUseItem() == stack;
    }

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, ignored -> new HashMap<>()).put(name, property);
    }

    /**
     * This stub finds only properties registered for the stack's own item, and gives null for any
     * other name. Minecraft also answers game-wide properties for every item, such as damaged,
     * damage, lefthanded and cooldown.
     */
    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        Map<ResourceLocation, ItemPropertyFunction> properties = PROPERTIES.get(stack.getItem());
        return properties == null ? null : properties.get(name);
    }
}
