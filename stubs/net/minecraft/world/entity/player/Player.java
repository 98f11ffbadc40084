// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only the members MMDLib calls, written from its callers.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Backs the hand and armor slots with its inventory, opens menus as a server player would and
 * reduces attacking, ammo lookup and dropping to simple versions of Minecraft's.
 */
public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    private final Map<ResourceLocation, Integer> stats = new HashMap<>();

    public Player(Level level, BlockPos pos, float yRot) {
        super(EntityType.PLAYER, level);
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        setYRot(yRot);
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        containerMenu = inventoryMenu;
    }

    /** The player's tick between NeoForge's PlayerTickEvent.Pre and .Post. */
    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    /** A melee attack: AttackEntityEvent, then 1 + the main hand's attack damage modifiers, then the weapon's hurtEnemy. */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        ItemStack weapon = getMainHandItem();
        // No attack-strength scaling, crits or sweeps here, and each attack-damage modifier's
        // amount is added whatever its operation, unlike Minecraft, which reads the attack damage
        // attribute.
        float damage = 1.0F;
        for (var entry : weapon.getItem().getDefaultAttributeModifiers().modifiers()) {
            if (entry.attribute().getPath().equals("generic.attack_damage")) damage += (float) entry.modifier().amount();
        }
        var source = new net.minecraft.world.damagesource.DamageSource(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK, this, this);
        if (target instanceof LivingEntity living && living.hurt(source, damage) && weapon.getItem().hurtEnemy(weapon, living, this)) {
            weapon.getItem().postHurtEnemy(weapon, living, this);
        }
    }

    /** The hook this player's rod has cast, or null. */
    public net.minecraft.world.entity.projectile.FishingHook fishing;

    /** The ammo a projectile weapon would shoot: the hands first, then the inventory; a creative player always has an arrow. */
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem)) return ItemStack.EMPTY;
        // Only ArrowItem stacks count here, for any projectile weapon, unlike Minecraft, which
        // uses the weapon's own supported projectiles.
        for (ItemStack stack : java.util.stream.Stream.concat(java.util.stream.Stream.of(getOffhandItem(), getMainHandItem()), inventory.items.stream()).toList()) {
            if (stack.getItem() instanceof net.minecraft.world.item.ArrowItem) return stack;
        }
        return isCreative() ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ItemStack.EMPTY;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack previous = getItemBySlot(slot);
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {
                return;
            }
        }
        onEquipItem(slot, previous, stack);
    }

    /** Whether the player may use the stack on that block face; adventure-mode exceptions are not modelled. */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        return abilities.mayBuild;
    }

    public HitResult pick(double range, float partialTick, boolean includeFluids) {
        Vec3 eye = getEyePosition();
        Vec3 end = eye.add(getViewVector(partialTick).scale(range));
        // The stand-in's ClipContext only knows Fluid.NONE: fluids are never hit.
        return level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this));
    }

    public void awardStat(ResourceLocation stat) {
        awardStat(stat, 1);
    }

    public void awardStat(ResourceLocation stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    public double blockInteractionRange() {
        // Fixed here, unlike Minecraft, which reads the block interaction range attribute.
        return 4.5;
    }

    public boolean canInteractWithBlock(BlockPos pos, double extraRange) {
        double range = blockInteractionRange() + extraRange;
        double dx = Math.max(Math.max(pos.getX() - getX(), getX() - (pos.getX() + 1)), 0);
        double eye = getEyePosition().y;
        double dy = Math.max(Math.max(pos.getY() - eye, eye - (pos.getY() + 1)), 0);
        double dz = Math.max(Math.max(pos.getZ() - getZ(), getZ() - (pos.getZ() + 1)), 0);
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // The second argument is ignored and the item gets no throw motion, unlike Minecraft,
        // which can set the thrower and gives the item random motion.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        level().addFreshEntity(entity);
        return entity;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    // NeoForge IPlayerExtension: the extra data only travels to the client, which this stand-in has not got.
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        return openMenu(provider);
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
