/*
 * Builds one machine recipe for each ore item tag c:ores/<metal> that has a matching non-empty
 * c:ingots/<metal> tag, turning one ore into two ingots. The ingot is chosen by preferred mod
 * namespace, then by item id. With both ratio settings at zero, a single recipe takes the whole
 * ore tag. Otherwise each ore item gets its own recipe, with time and energy scaled by its block's
 * tool level and hardness. Tags come from the context's sorted snapshot, so recipe order and ids
 * are repeatable across reloads.
 */
package zone.moddev.mc.lib.machine.recipe.generation;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

import zone.moddev.mc.lib.machine.recipe.MachineRecipeBuilder;

public class OreToIngotGenerator implements MachineRecipeGenerator {
    public static final int INPUT_COUNT = 1, OUTPUT_COUNT = 2, DEFAULT_TIME = 100;
    public static final long DEFAULT_ENERGY = 2_000; public static final String DEFAULT_PREFERRED_MODS = "minecraft;mmdlib";
    @Override public void generate(RecipeGenerationContext ctx, MachineRecipeOutput output) {
        // Any setting outside this list throws before any recipe is emitted.
        GeneratorProperties p=ctx.properties(); p.requireOnly("input-group","output-group","energy-group","time","energy","preferred-mods","tool-level-ratio","hardness-level-ratio");
        String input=p.string("input-group","input"), result=p.string("output-group","output"), power=p.string("energy-group","energy");
        int ticks=p.integer("time",DEFAULT_TIME,1,Integer.MAX_VALUE); long energy=p.longValue("energy",DEFAULT_ENERGY,1,Long.MAX_VALUE);
        double toolRatio=p.decimal("tool-level-ratio",0,0,Double.MAX_VALUE), hardnessRatio=p.decimal("hardness-level-ratio",0,0,Double.MAX_VALUE);
        // Namespaces missing from the preferred list rank last at Integer.MAX_VALUE, and the item
        // id breaks ties. With the default list, a minecraft ingot beats an mmdlib ingot, which
        // beats any other namespace.
        Map<String,Integer> preferred=preferredMods(p); Comparator<Holder<Item>> order=Comparator.comparingInt((Holder<Item> h)->preferred.getOrDefault(BuiltInRegistries.ITEM.getKey(h.value()).getNamespace(),Integer.MAX_VALUE)).thenComparing(h->BuiltInRegistries.ITEM.getKey(h.value()));
        for (ResourceLocation tag : ctx.tags().items().keySet()) {
            if (!tag.getNamespace().equals("c") || !tag.getPath().startsWith("ores/") || ctx.tags().members(tag).isEmpty()) continue;
            // A bare "ores/" tag leaves an empty metal name and is skipped.
            String metal=tag.getPath().substring("ores/".length()); if (metal.isEmpty()) continue;
            var ingots=ctx.tags().members(ResourceLocation.fromNamespaceAndPath("c","ingots/"+metal)); if (ingots.isEmpty()) continue;
            // One stack is shared by every recipe for this metal; emit copies it for each recipe.
            ItemStack stack=new ItemStack(ingots.stream().min(order).orElseThrow().value(),OUTPUT_COUNT); if (OUTPUT_COUNT>stack.getMaxStackSize()) throw p.error("Output count exceeds stack limit for "+metal);
            // For a recipe type id ns:grind and metal iron this gives
            // ns:generated/grind/ores/iron.
            ResourceLocation id=ResourceLocation.fromNamespaceAndPath(ctx.recipeType().id().getNamespace(),"generated/"+ctx.recipeType().id().getPath()+"/ores/"+metal);
            if (toolRatio==0 && hardnessRatio==0) { emit(ctx,output,id,input,result,power,ctx.tags().ingredient(tag),stack,ticks,energy); continue; }
            // Ores are sorted by id so the per-ore recipes come out in a fixed order.
            for (Holder<Item> ore : ctx.tags().members(tag).stream().sorted(Comparator.comparing(h->BuiltInRegistries.ITEM.getKey(h.value()))).toList()) {
                Item item=ore.value(); double hardness=0; int level=0;
                if (item instanceof BlockItem bi) {
                    // A negative destroy time marks an unbreakable block, which gets no recipe.
                    // Items that are not blocks keep hardness 0 and level 0, so their factor is 1.
                    var block=bi.getBlock(); hardness=block.defaultDestroyTime(); if (hardness<0) continue; if (!Double.isFinite(hardness)) throw p.error("Invalid block hardness: "+BuiltInRegistries.ITEM.getKey(item)); level=toolLevel(ctx.tags(),block);
                }
                // For example, level 2, hardness 3, tool ratio 0.5 and hardness ratio 0.1 give 1 +
                // 1 + 0.3 = 2.3. Both ratios are at least 0, so the factor is never below 1.
                double factor=1+level*toolRatio+hardness*hardnessRatio; ResourceLocation oreId=BuiltInRegistries.ITEM.getKey(item);
                ResourceLocation recipeId=ResourceLocation.fromNamespaceAndPath(id.getNamespace(),id.getPath()+"/"+oreId.getNamespace()+"/"+oreId.getPath());
                emit(ctx,output,recipeId,input,result,power,Ingredient.of(item),stack,(int)scaled(ticks,factor,Integer.MAX_VALUE,p,"time"),scaled(energy,factor,Long.MAX_VALUE,p,"energy"));
            }
        }
    }
    private static Map<String,Integer> preferredMods(GeneratorProperties p) {
        // split with limit -1 keeps empty pieces, so "a;;b" or a trailing ';' fails the namespace
        // pattern. Ranks follow list position, and a repeated namespace throws.
        LinkedHashMap<String,Integer> out=new LinkedHashMap<>(); for (String part:p.string("preferred-mods",DEFAULT_PREFERRED_MODS).split(";",-1)) { String mod=part.trim(); if (!mod.matches("[a-z0-9_.-]+")) throw p.error("preferred-mods must be a ';'-separated list of namespaces"); if (out.putIfAbsent(mod,out.size())!=null) throw p.error("Duplicate preferred mod "+mod); }
        return out;
    }
    private static long scaled(long base,double factor,long max,GeneratorProperties p,String name) {
        // A factor of exactly 1 returns the base untouched, skipping the floating-point path.
        if (factor==1) return base; double raw=base*factor; if (!Double.isFinite(raw)) throw p.error("Scaled "+name+" exceeds 1.."+max);
        // Results within four ulps of an integer snap to it, so 100 × 1.1 = 110.00000000000001
        // gives 110, not 111. Genuine fractions round up, so 150.5 becomes 151. The Long.MAX_VALUE
        // check catches values the long cast would clamp.
        double nearest=Math.rint(raw); double value=Math.abs(raw-nearest)<=4*Math.ulp(raw)?nearest:Math.ceil(raw); if (value<1||value>=Long.MAX_VALUE||value>max) throw p.error("Scaled "+name+" exceeds 1.."+max); return (long)value;
    }
    private static int toolLevel(ReloadTags tags, Block block) {
        // Tags are tested from strongest to weakest, so a block in several tool tags gets the
        // highest level. Blocks that drop without the correct tool are level 0 whatever their
        // tags.
        if (!block.defaultBlockState().requiresCorrectToolForDrops()) return 0; if (tags.contains(BlockTags.INCORRECT_FOR_NETHERITE_TOOL,block)) return 5; if (tags.contains(BlockTags.INCORRECT_FOR_DIAMOND_TOOL,block)) return 4; if (tags.contains(BlockTags.NEEDS_DIAMOND_TOOL,block)||tags.contains(BlockTags.INCORRECT_FOR_IRON_TOOL,block)) return 3; if (tags.contains(BlockTags.NEEDS_IRON_TOOL,block)||tags.contains(BlockTags.INCORRECT_FOR_STONE_TOOL,block)) return 2; if (tags.contains(BlockTags.NEEDS_STONE_TOOL,block)||tags.contains(BlockTags.INCORRECT_FOR_WOODEN_TOOL,block)) return 1; return 0;
    }
    private static void emit(RecipeGenerationContext ctx, MachineRecipeOutput output, ResourceLocation id, String input, String result, String power, Ingredient ingredient, ItemStack product, int ticks, long energy) {
        output.accept(id,MachineRecipeBuilder.recipe(ctx.recipeType()).inputItems(input,ingredient,INPUT_COUNT).inputEnergy(power,energy).outputItem(result,product.copy()).time(ticks).build());
    }
}
