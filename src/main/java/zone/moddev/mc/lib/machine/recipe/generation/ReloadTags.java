/*
 * Keeps item and block tag members from a reload in tag-id order, exposing member lookup, block
 * tag tests and ingredient building. Missing tags read as empty, so generators need no null
 * checks.
 */
package zone.moddev.mc.lib.machine.recipe.generation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/** Sorted, immutable snapshot of item and block tag members. */
public record ReloadTags(Map<ResourceLocation,List<Holder<Item>>> items,Map<ResourceLocation,List<Holder<Block>>> blocks) {
    /**
     * TreeMap ordering gives generators a fixed tag iteration order; the member lists are copied
     * immutably.
     */
    public ReloadTags { items=snapshot(items); blocks=snapshot(blocks); }
    /**
     * With no block tags, contains returns false for every tag.
     */
    public ReloadTags(Map<ResourceLocation,List<Holder<Item>>> items){this(items,Map.of());}
    private static <T> Map<ResourceLocation,List<Holder<T>>> snapshot(Map<ResourceLocation,List<Holder<T>>> tags){TreeMap<ResourceLocation,List<Holder<T>>> copy=new TreeMap<>();tags.forEach((id,values)->copy.put(id,List.copyOf(values)));return Collections.unmodifiableMap(copy);}
    /**
     * Blocks are compared by identity against each member holder's value.
     */
    public boolean contains(TagKey<Block> tag,Block block){return blocks.getOrDefault(tag.location(),List.of()).stream().anyMatch(holder->holder.value()==block);}
    public List<Holder<Item>> members(ResourceLocation id){return items.getOrDefault(id,List.of());}
    /**
     * An unknown tag yields an ingredient built from no stacks.
     */
    public Ingredient ingredient(ResourceLocation id){return Ingredient.of(members(id).stream().map(h -> new ItemStack(h.value())));}
}
