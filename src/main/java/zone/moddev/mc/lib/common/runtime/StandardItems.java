/*
 * Defines the item classes that bind vanilla item behaviour to an MMDMaterial, each exposing that
 * material through MaterialBacked. The tiered classes take a MaterialToolTier and keep its
 * material. Pickaxe, Shovel, Hoe and Sword bake fixed damage and speed bonuses into the item
 * properties, while Axe reads its attack speed from MaterialStats. Tool is the configurable case:
 * a ToolSettings decoded from a MaterialPart's factory data supplies durability, the mining-rule
 * component, attributes and item abilities before the TieredItem constructor runs. The non-tiered
 * items accept a lazily supplied repair Ingredient on top of vanilla repair rules, and Fuel
 * extends Basic with a fixed burn time.
 */
package zone.moddev.mc.lib.common.runtime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AnimalArmorItem;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialPart;

public final class StandardItems {
    /**
     * Holder for the nested item types only, so it is never instantiated.
     */
    private StandardItems() {
    }

    public static class Pickaxe extends PickaxeItem implements MaterialBacked {
        private final MMDMaterial material;

        public Pickaxe(final MaterialToolTier tier, final Properties properties) {
            // Attribute modifiers must be put on the properties inside the super call, because
            // super has to be the first statement; the pickaxe adds 1.0 damage and uses -2.8
            // attack speed on top of the tier.
            super(tier, properties.attributes(PickaxeItem.createAttributes(tier, 1.0F, -2.8F)));
            this.material = tier.material();
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }
    }

    public static class Axe extends AxeItem implements MaterialBacked {
        private final MMDMaterial material;

        public Axe(final MaterialToolTier tier, final Properties properties) {
            // Unlike the other tools, the axe's attack speed comes from the material's stats
            // rather than a constant; the damage bonus is a fixed 4.0.
            super(tier, properties.attributes(AxeItem.createAttributes(tier, 4.0F, new MaterialStats(tier.material()).axeAttackSpeed())));
            this.material = tier.material();
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }
    }

    public static class Shovel extends ShovelItem implements MaterialBacked {
        private final MMDMaterial material;

        public Shovel(final MaterialToolTier tier, final Properties properties) {
            // Adds 1.5 damage with -3.0 attack speed on top of the tier.
            super(tier, properties.attributes(ShovelItem.createAttributes(tier, 1.5F, -3.0F)));
            this.material = tier.material();
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }
    }

    public static class Hoe extends HoeItem implements MaterialBacked {
        private final MMDMaterial material;

        public Hoe(final MaterialToolTier tier, final Properties properties) {
            // No damage bonus and -1.0 attack speed, so hoes swing faster than the other tools
            // here.
            super(tier, properties.attributes(HoeItem.createAttributes(tier, 0.0F, -1.0F)));
            this.material = tier.material();
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }
    }

    public static class Sword extends SwordItem implements MaterialBacked {
        private final MMDMaterial material;

        public Sword(final MaterialToolTier tier, final Properties properties) {
            // The sword's damage bonus is an int (3), matching the signature of the sword
            // attribute factory, with -2.4 attack speed.
            super(tier, properties.attributes(SwordItem.createAttributes(tier, 3, -2.4F)));
            this.material = tier.material();
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }
    }

    public static class Tool extends TieredItem implements MaterialBacked {
        private final MMDMaterial material;
        private final Set<ItemAbility> abilities;

        public Tool(final MaterialToolTier tier, final ToolSettings settings, final Properties properties) {
            // The tier is rebuilt with the same material, incorrect-block tag and repair, but with
            // the use count from the settings, so the tier's durability matches the durability
            // that apply() writes into the properties.
            super(new MaterialToolTier(tier.material(), tier.incorrect(), tier.repair(), settings.uses(tier)), settings.apply(tier, properties));
            this.material = tier.material();
            this.abilities = settings.abilities();
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }

        @Override
        public boolean canPerformAction(final ItemStack stack, final ItemAbility action) {
            // Abilities are a plain membership test, so a tool decoded without "abilities"
            // performs none.
            return this.abilities.contains(action);
        }

        @Override
        public boolean hurtEnemy(final ItemStack stack, final LivingEntity target, final LivingEntity attacker) {
            // Always reports the hit; the durability cost is charged separately in postHurtEnemy.
            return true;
        }

        @Override
        public void postHurtEnemy(final ItemStack stack, final LivingEntity target, final LivingEntity attacker) {
            // Each hit costs two points of durability, charged to the main-hand slot.
            stack.hurtAndBreak(2, attacker, EquipmentSlot.MAINHAND);
        }
    }

    /**
     * A stat that is either a named material stat scaled by toolFactor or, when stat is absent,
     * the material's base tool stat times toolFactor, floored at minimum. In the codec both
     * numbers default when missing and decoding fails on negatives.
     */
    public record ScaledStat(Optional<String> stat, double toolFactor, double minimum) {
        public static final Codec<ScaledStat> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("stat").forGetter(ScaledStat::stat),
                Codec.doubleRange(0.0D, Double.MAX_VALUE)
                        .optionalFieldOf("tool_factor", 1.0D)
                        .forGetter(ScaledStat::toolFactor),
                Codec.doubleRange(0.0D, Double.MAX_VALUE)
                        .optionalFieldOf("minimum", 0.0D)
                        .forGetter(ScaledStat::minimum)
        ).apply(instance, ScaledStat::new));

        /**
         * Default for a missing durability or speed block: base tool stat, factor 1, no floor.
         */
        public static final ScaledStat TOOL = new ScaledStat(Optional.empty(), 1.0D, 0.0D);
    }

    public record ToolSettings(TagKey<Block> mineable,
                               Optional<TagKey<Block>> fastOn,
                               float attackDamage,
                               float attackSpeed,
                               ScaledStat durability,
                               ScaledStat speed,
                               Set<ItemAbility> abilities) {
        // Tool type names expand to the default ability set of that tool; any other name is a single ability.
        private static final Codec<Set<ItemAbility>> ABILITIES = Codec.STRING.listOf()
                .xmap(names -> {
                    // A HashSet merges overlaps, so listing ["axe", "axe"] adds the axe defaults
                    // once.
                    final HashSet<ItemAbility> result = new HashSet<>();
                    for (final String name : names) {
                        switch (name) {
                            case "pickaxe" -> result.addAll(ItemAbilities.DEFAULT_PICKAXE_ACTIONS);
                            case "axe" -> result.addAll(ItemAbilities.DEFAULT_AXE_ACTIONS);
                            case "shovel" -> result.addAll(ItemAbilities.DEFAULT_SHOVEL_ACTIONS);
                            case "hoe" -> result.addAll(ItemAbilities.DEFAULT_HOE_ACTIONS);
                            case "sword" -> result.addAll(ItemAbilities.DEFAULT_SWORD_ACTIONS);
                            case "shears" -> result.addAll(ItemAbilities.DEFAULT_SHEARS_ACTIONS);
                            // Any other string is accepted as an ability name; nothing here
                            // rejects unknown names.
                            default -> result.add(ItemAbility.get(name));
                        }
                    }
                    // Encoding writes every ability name, sorted, and never the tool type names,
                    // so decoding ["axe"] and re-encoding yields the axe default abilities listed
                    // one by one.
                    return Set.copyOf(result);
                }, abilities -> abilities.stream()
                        .map(ItemAbility::name)
                        .sorted()
                        .toList());

        /**
         * Only "mineable" is required; missing fields fall back to 0 damage, -2.8 speed, default
         * scaled stats and no abilities.
         */
        public static final Codec<ToolSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                TagKey.codec(Registries.BLOCK).fieldOf("mineable").forGetter(ToolSettings::mineable),
                TagKey.codec(Registries.BLOCK).optionalFieldOf("fast_on").forGetter(ToolSettings::fastOn),
                Codec.FLOAT.optionalFieldOf("attack_damage", 0.0F).forGetter(ToolSettings::attackDamage),
                Codec.FLOAT.optionalFieldOf("attack_speed", -2.8F).forGetter(ToolSettings::attackSpeed),
                ScaledStat.CODEC.optionalFieldOf("durability", ScaledStat.TOOL).forGetter(ToolSettings::durability),
                ScaledStat.CODEC.optionalFieldOf("speed", ScaledStat.TOOL).forGetter(ToolSettings::speed),
                ABILITIES.optionalFieldOf("abilities", Set.of()).forGetter(ToolSettings::abilities)
        ).apply(instance, ToolSettings::new));

        /**
         * Decodes the part's factory data and throws IllegalArgumentException, naming the template
         * id and the codec message, when decoding fails.
         */
        public static ToolSettings of(final MaterialPart part) {
            return part.factoryData().decode(CODEC)
                    .getOrThrow(message -> new IllegalArgumentException(
                            "Invalid mmdlib:tool factory_data for " + part.templateId() + ": " + message));
        }

        /**
         * With a named stat the scaling is delegated to MaterialStats; otherwise factor times base
         * tool durability is truncated and kept at least 1. The minimum is applied last,
         * truncated: factor 1.5 on 250 gives 375, and a minimum of 400 raises that to 400; factor
         * 0 gives 1.
         */
        int uses(final MaterialToolTier tier) {
            final MaterialStats stats = new MaterialStats(tier.material());
            int uses = this.durability.stat()
                    .map(key -> stats.scaledDurability(key, this.durability.toolFactor()))
                    .orElseGet(() -> Math.max(1, (int) (this.durability.toolFactor() * stats.toolDurability())));
            return Math.max(uses, (int) this.durability.minimum());
        }

        /**
         * Called from Tool's super call with the original tier; computes mining speed, then writes
         * durability, the tool component and attributes into the properties.
         */
        Item.Properties apply(final MaterialToolTier tier, final Item.Properties properties) {
            final MaterialStats stats = new MaterialStats(tier.material());
            // Without a named stat the speed is factor times base efficiency, floored at minimum:
            // factor 0.5 on 6.0 gives 3.0, and a minimum of 4 lifts it to 4.0.
            final float miningSpeed = this.speed.stat()
                    .map(key -> stats.scaledEfficiency(key, this.speed.toolFactor(), this.speed.minimum()))
                    .orElseGet(() -> (float) Math.max(this.speed.minimum(), this.speed.toolFactor() * stats.toolEfficiency()));
            // Blocks the tier cannot harvest never drop; the fast set mines at full speed; the rest of
            // the mineable set (when a separate fast set exists) still drops at default speed.
            final ArrayList<net.minecraft.world.item.component.Tool.Rule> rules = new ArrayList<>();
            // Tool rules are matched in list order, so this rule must come first to win for blocks
            // that are also in the mineable or fast tags.
            rules.add(new net.minecraft.world.item.component.Tool.Rule(
                    BuiltInRegistries.BLOCK.getOrCreateTag(tier.getIncorrectBlocksForDrops()),
                    Optional.of(1.0F),
                    Optional.of(Boolean.FALSE)
            ));
            // When no fast set is given the whole mineable tag gets the computed speed and drops.
            rules.add(net.minecraft.world.item.component.Tool.Rule.minesAndDrops(this.fastOn.orElse(this.mineable), miningSpeed));
            if (this.fastOn.isPresent()) {
                // Leaves speed empty so the component's default of 1.0 applies, while still
                // marking these blocks as correct for drops.
                rules.add(new net.minecraft.world.item.component.Tool.Rule(
                        BuiltInRegistries.BLOCK.getOrCreateTag(this.mineable),
                        Optional.empty(),
                        Optional.of(Boolean.TRUE)
                ));
            }

            // Durability is recomputed here from the same tier, and the component uses default
            // speed 1.0 and one damage per block mined.
            return properties.durability(uses(tier))
                    .component(DataComponents.TOOL, new net.minecraft.world.item.component.Tool(rules, 1.0F, 1))
                    .attributes(DiggerItem.createAttributes(tier, this.attackDamage, this.attackSpeed));
        }
    }

    /**
     * A general material item with an optional timed use action and an extra repair ingredient.
     */
    public static class Basic extends Item implements MaterialBacked {
        private final MMDMaterial material;
        private final Supplier<Ingredient> repair;
        private final int useDuration;
        private final UseAnim useAnimation;

        public Basic(final MMDMaterial material, final Supplier<Ingredient> repair, final Properties properties) {
            // A use duration of 0 turns the custom use behaviour off.
            this(material, repair, 0, UseAnim.NONE, properties);
        }

        public Basic(final MMDMaterial material, final Supplier<Ingredient> repair, final int useDuration, final UseAnim useAnimation, final Properties properties) {
            super(properties);
            this.material = Objects.requireNonNull(material);
            this.repair = Objects.requireNonNull(repair);
            this.useDuration = useDuration;
            this.useAnimation = Objects.requireNonNull(useAnimation);
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }

        @Override
        public boolean isValidRepairItem(final ItemStack damaged, final ItemStack ingredient) {
            // The supplier is queried on every check; either the material ingredient or vanilla
            // repair rules allow repair.
            return this.repair.get().test(ingredient) || super.isValidRepairItem(damaged, ingredient);
        }

        @Override
        public int getUseDuration(final ItemStack stack, final LivingEntity entity) {
            // Only positive durations override; zero or negative fall back to the inherited
            // duration, and getUseAnimation follows the same test so the animation is ignored
            // without a duration.
            return this.useDuration > 0 ? this.useDuration : super.getUseDuration(stack, entity);
        }

        @Override
        public UseAnim getUseAnimation(final ItemStack stack) {
            return this.useDuration > 0 ? this.useAnimation : super.getUseAnimation(stack);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
            // Food items are handled by the default use logic
            if (this.useDuration > 0 && !player.getItemInHand(hand).has(DataComponents.FOOD)) {
                // Starting the use and returning consume holds the item in use for useDuration
                // ticks.
                player.startUsingItem(hand);
                return InteractionResultHolder.consume(player.getItemInHand(hand));
            }
            return super.use(level, player, hand);
        }
    }

    public static class Bow extends BowItem implements MaterialBacked {
        private final MMDMaterial material;
        private final Supplier<Ingredient> repair;

        /**
         * Same repair rule as Basic: the material ingredient or whatever the bow accepts by
         * default.
         */
        public Bow(final MMDMaterial material, final Supplier<Ingredient> repair, final Properties properties) {
            super(properties);
            this.material = Objects.requireNonNull(material);
            this.repair = Objects.requireNonNull(repair);
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }

        @Override
        public boolean isValidRepairItem(final ItemStack damaged, final ItemStack ingredient) {
            return this.repair.get().test(ingredient) || super.isValidRepairItem(damaged, ingredient);
        }
    }

    public static class Crossbow extends CrossbowItem implements MaterialBacked {
        private final MMDMaterial material;
        private final Supplier<Ingredient> repair;

        /**
         * Same repair rule as Basic, applied to crossbows.
         */
        public Crossbow(final MMDMaterial material, final Supplier<Ingredient> repair, final Properties properties) {
            super(properties);
            this.material = Objects.requireNonNull(material);
            this.repair = Objects.requireNonNull(repair);
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }

        @Override
        public boolean isValidRepairItem(final ItemStack damaged, final ItemStack ingredient) {
            return this.repair.get().test(ingredient) || super.isValidRepairItem(damaged, ingredient);
        }
    }

    public static class Shield extends ShieldItem implements MaterialBacked {
        private final MMDMaterial material;
        private final Supplier<Ingredient> repair;

        /**
         * Same repair rule as Basic, applied to shields.
         */
        public Shield(final MMDMaterial material, final Supplier<Ingredient> repair, final Properties properties) {
            super(properties);
            this.material = Objects.requireNonNull(material);
            this.repair = Objects.requireNonNull(repair);
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }

        @Override
        public boolean isValidRepairItem(final ItemStack damaged, final ItemStack ingredient) {
            return this.repair.get().test(ingredient) || super.isValidRepairItem(damaged, ingredient);
        }
    }

    public static class Shears extends ShearsItem implements MaterialBacked {
        private final MMDMaterial material;
        private final Supplier<Ingredient> repair;

        /**
         * Same repair rule as Basic, applied to shears.
         */
        public Shears(final MMDMaterial material, final Supplier<Ingredient> repair, final Properties properties) {
            super(properties);
            this.material = Objects.requireNonNull(material);
            this.repair = Objects.requireNonNull(repair);
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }

        @Override
        public boolean isValidRepairItem(final ItemStack damaged, final ItemStack ingredient) {
            return this.repair.get().test(ingredient) || super.isValidRepairItem(damaged, ingredient);
        }
    }

    public static class FishingRod extends FishingRodItem implements MaterialBacked {
        private final MMDMaterial material;
        private final Supplier<Ingredient> repair;

        /**
         * Same repair rule as Basic, applied to fishing rods.
         */
        public FishingRod(final MMDMaterial material, final Supplier<Ingredient> repair, final Properties properties) {
            super(properties);
            this.material = Objects.requireNonNull(material);
            this.repair = Objects.requireNonNull(repair);
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }

        @Override
        public boolean isValidRepairItem(final ItemStack damaged, final ItemStack ingredient) {
            return this.repair.get().test(ingredient) || super.isValidRepairItem(damaged, ingredient);
        }
    }

    public static class Armor extends ArmorItem implements MaterialBacked {
        private final MMDMaterial material;

        public Armor(final MMDMaterial material, final Holder<ArmorMaterial> armor, final Type slot, final Properties properties) {
            // Durability is the slot's base value times the material's armor durability factor;
            // with the vanilla slot bases a chestplate (16) at factor 15 gets 240.
            super(armor, slot, properties.durability(slot.getDurability(new MaterialStats(material).armorDurabilityFactor())));
            this.material = material;
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }
    }

    public static class HorseArmor extends AnimalArmorItem implements MaterialBacked {
        private final MMDMaterial material;

        public HorseArmor(final MMDMaterial material, final Holder<ArmorMaterial> armor, final Properties properties) {
            // Horse armor uses the equestrian body type and is forced to a stack size of 1.
            super(armor, BodyType.EQUESTRIAN, false, properties.stacksTo(1));
            this.material = material;
        }

        @Override
        public MMDMaterial material() {
            return this.material;
        }
    }

    public static class Fuel extends Basic {
        private final int burn;

        public Fuel(final MMDMaterial material, final int burn, final Properties properties) {
            this(material, burn, 0, UseAnim.NONE, properties);
        }

        public Fuel(final MMDMaterial material, final int burn, final int useDuration, final UseAnim useAnimation, final Properties properties) {
            // The repair ingredient is always empty, so only inherited repair rules apply to fuel
            // items.
            super(material, () -> Ingredient.EMPTY, useDuration, useAnimation, properties);
            this.burn = burn;
        }

        @Override
        public int getBurnTime(final ItemStack stack, final RecipeType<?> recipe) {
            // The same burn value is returned for every recipe type and stack.
            return this.burn;
        }
    }
}
