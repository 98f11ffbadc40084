// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only the members MMDLib calls, written from its callers.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Keeps equipment in a map, runs item use tick by tick through NeoForge's use events and applies
 * damage through the incoming-damage event, the shield and armor, leaving out much of Minecraft's
 * per-tick and combat logic.
 */
public abstract class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private float health = 20.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack previous = getItemBySlot(slot);
        equipment.put(slot, stack);
        onEquipItem(slot, previous, stack);
    }

    public void onEquipItem(EquipmentSlot slot, ItemStack previous, ItemStack next) {
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        var start = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (start.isCanceled() || start.getDuration() <= 0) return;
        useItem = stack;
        useItemRemaining = start.getDuration();
        usedHand = hand;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty() && useItemRemaining > 0;
    }

    // The item use over ticks: each tick posts Tick (a cancel stops it), the last one finishes it (Finish may replace the result).
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }

    @Override
    public void tick() {
        super.tick();
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) { stopUsingItem(); return; }
        useItem = getItemInHand(usedHand);
        // The item's onUseTick is not called here, unlike Minecraft, which calls it on every tick
        // of use.
        var tick = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining));
        if (tick.isCanceled()) { stopUsingItem(); return; }
        useItemRemaining = tick.getDuration();
        if (--useItemRemaining == 0 && !level().isClientSide) completeUsingItem();
    }

    protected void completeUsingItem() {
        ItemStack used = useItem;
        ItemStack result = used.finishUsingItem(level(), this);
        var finish = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used.copy(), useItemRemaining, result));
        if (finish.getResultStack() != used) setItemInHand(usedHand, finish.getResultStack());
        stopUsingItem();
    }

    /** The user lets go early: Stop (a cancel skips the item's release), then the item's release. */
    public void releaseUsingItem() {
        if (!useItem.isEmpty() && !NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining)).isCanceled()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Raising a shield for at least 5 ticks blocks. */
    public boolean isBlocking() {
        return isUsingItem() && useItem.getItem().getUseAnimation(useItem) == net.minecraft.world.item.UseAnim.BLOCK && getTicksUsingItem() >= 5;
    }

    public float getHealth() { return health; }
    /**
     * Only floors at 0 here, unlike Minecraft, which also caps health at the max-health attribute.
     */
    public void setHealth(float health) { this.health = Math.max(0, health); }

    /** The armor points of the worn armor pieces. */
    public int getArmorValue() {
        int armor = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (getItemBySlot(slot).getItem() instanceof net.minecraft.world.item.ArmorItem piece && piece.getType().getSlot() == slot) {
                armor += piece.getMaterial().value().defense().getOrDefault(piece.getType(), 0);
            }
        }
        return armor;
    }

    private float armorToughness() {
        float toughness = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (getItemBySlot(slot).getItem() instanceof net.minecraft.world.item.ArmorItem piece && piece.getType().getSlot() == slot) {
                toughness += piece.getMaterial().value().toughness();
            }
        }
        return toughness;
    }

    /** Damage: LivingIncomingDamageEvent, a raised shield takes it, armor absorbs part, then LivingDamageEvent.Post. */
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || health <= 0) return false;
        var container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        float damage = container.getNewDamage();
        // Any hit with a direct entity is blocked whatever its direction, and the shield always
        // loses durability, unlike Minecraft, which checks that the source is in front and wears a
        // player's shield only from 3 damage up.
        if (isBlocking() && source.getDirectEntity() != null) {
            useItem.hurtAndBreak(1 + (int) Math.floor(damage), this, getSlotForHand(usedHand));
            return false;
        }
        // Vanilla's CombatRules.getDamageAfterAbsorb.
        float armor = getArmorValue(), toughness = armorToughness();
        // Armor applies to every source here, unlike Minecraft, which skips it for sources tagged
        // to bypass armor.
        float reduction = Math.clamp(armor - damage / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        damage *= 1.0F - reduction / 25.0F;
        container.setNewDamage(damage);
        setHealth(health - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
        return true;
    }
}
