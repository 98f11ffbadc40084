// Stand-in for Minecraft's net.minecraft.world.item.component.Tool: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock) {
    public static final Codec<Tool> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Rule.CODEC.listOf().fieldOf("rules").forGetter(Tool::rules),
            Codec.FLOAT.optionalFieldOf("default_mining_speed", 1.0F).forGetter(Tool::defaultMiningSpeed),
            Codec.INT.optionalFieldOf("damage_per_block", 1).forGetter(Tool::damagePerBlock)
    ).apply(instance, Tool::new));

    public boolean isCorrectForDrops(BlockState state) {
        for (Rule rule : rules) {
            if (rule.correctForDrops().isPresent() && rule.matches(state)) return rule.correctForDrops().get();
        }
        return false;
    }

    public record Rule(HolderSet<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
        // A block tag written "#namespace:path", or a list of block ids.
        private static final Codec<HolderSet<Block>> BLOCKS = Codec.either(
                Codec.STRING.comapFlatMap(
                        text -> text.startsWith("#") && ResourceLocation.tryParse(text.substring(1)) != null
                                ? DataResult.success(TagKey.create(Registries.BLOCK, ResourceLocation.parse(text.substring(1))))
                                : DataResult.error(() -> "Not a block tag: " + text),
                        tag -> "#" + tag.location()),
                BuiltInRegistries.BLOCK.holderByNameCodec().listOf()
        ).xmap(either -> either.map(BuiltInRegistries.BLOCK::getOrCreateTag, HolderSet::direct),
                set -> set.unwrapKey().<Either<TagKey<Block>, List<Holder<Block>>>>map(Either::left)
                        .orElseGet(() -> Either.right(set.stream().toList())));

        /**
         * Blocks here take a tag or a list of ids, unlike Minecraft's codec, which also accepts a
         * single block id written alone.
         */
        public static final Codec<Rule> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BLOCKS.fieldOf("blocks").forGetter(Rule::blocks),
                Codec.FLOAT.optionalFieldOf("speed").forGetter(Rule::speed),
                Codec.BOOL.optionalFieldOf("correct_for_drops").forGetter(Rule::correctForDrops)
        ).apply(instance, Rule::new));

        public static Rule minesAndDrops(TagKey<Block> blocks, float speed) {
            return new Rule(BuiltInRegistries.BLOCK.getOrCreateTag(blocks), Optional.of(speed), Optional.of(true));
        }

        public static Rule deniesDrops(TagKey<Block> blocks) {
            return new Rule(BuiltInRegistries.BLOCK.getOrCreateTag(blocks), Optional.empty(), Optional.of(false));
        }

        boolean matches(BlockState state) {
            return blocks.stream().anyMatch(holder -> state.is(holder.value()));
        }
    }
}
