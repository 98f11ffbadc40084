/*
 * Holds the context objects handed to material event callbacks, one type per kind of event: weapon
 * and tool use, harvests, projectile hits and damage, redstone changes, block clicks and breaks,
 * item use phases, melee hits, block actions and machine cycles. Constructors reject null
 * components, except the fields documented as nullable, and store block positions through
 * immutable(). BlockUse, ItemUse and BlockBreak are mutable classes whose flags and values a
 * callback sets and the code that fired the event can read back.
 */
package zone.moddev.mc.lib.api;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

/** Runtime contexts passed to material callbacks. */
public final class MaterialEventContexts {

	/**
	 * Serves only as a namespace for the nested types and is never instantiated.
	 */
	private MaterialEventContexts() {
	}

	public record WeaponUse(Player player, LivingEntity target) {
		public WeaponUse {
			Objects.requireNonNull(player);
			Objects.requireNonNull(target);
		}
	}

	public record ToolUse(Player player, ToolTarget target) {
		public ToolUse {
			Objects.requireNonNull(player);
			Objects.requireNonNull(target);
		}
	}

	public record ToolHarvest(Player player, Harvest harvest) {
		public ToolHarvest {
			Objects.requireNonNull(player);
			Objects.requireNonNull(harvest);
		}
	}

	/**
	 * drops must be non-null but may be an empty list.
	 */
	public record Harvest(ServerLevel level, BlockPos position, BlockState state, ItemStack tool,
	                      List<ItemEntity> drops) {
		public Harvest {
			Objects.requireNonNull(level);
			// immutable() gives a fixed position, so a mutable BlockPos reused by the caller
			// cannot change this context afterwards; the other contexts store positions the same
			// way.
			position = Objects.requireNonNull(position).immutable();
			Objects.requireNonNull(state);
			Objects.requireNonNull(tool);
			Objects.requireNonNull(drops);
		}
	}

	/**
	 * Carries NeoForge's DamageContainer for the hit, through which a callback can read the damage
	 * being applied.
	 */
	public record ProjectileDamage(Projectile projectile, LivingEntity target, ItemStack ammo,
	                               DamageContainer damage) {
		public ProjectileDamage {
			Objects.requireNonNull(projectile);
			Objects.requireNonNull(target);
			Objects.requireNonNull(ammo);
			Objects.requireNonNull(damage);
		}
	}

	public record ProjectileHit(Projectile projectile, LivingEntity target, ItemStack ammo) {
		public ProjectileHit {
			Objects.requireNonNull(projectile);
			Objects.requireNonNull(target);
			Objects.requireNonNull(ammo);
		}
	}

	public record RedstoneChange(ServerLevel level, BlockPos position, BlockState state,
	                             int previous, int power) {
		public RedstoneChange {
			Objects.requireNonNull(level);
			position = Objects.requireNonNull(position).immutable();
			Objects.requireNonNull(state);
			// Both levels must lie in the 0 to 15 signal range; for example, previous 0 with power
			// 16 throws.
			if (previous < 0 || previous > 15 || power < 0 || power > 15) {
				throw new IllegalArgumentException("Redstone power is 0-15");
			}
		}

		/**
		 * True for any power from 1 to 15; only 0 counts as unpowered.
		 */
		public boolean powered() {
			return power > 0;
		}

		/**
		 * Reads the live signal from a neighbour in the world, not the power stored in this
		 * record.
		 */
		public int signal(Direction face) {
			return signal(level, position, face);
		}

		public static int signal(Level level, BlockPos pos, Direction face) {
			// Queries the block at pos.relative(face) with face as the direction, so face UP reads
			// the block above pos.
			return level.getSignal(pos.relative(face), face);
		}
	}

	public record BlockClick(Player player, BlockUse use) {
		public BlockClick {
			Objects.requireNonNull(player);
			Objects.requireNonNull(use);
		}
	}

	/** Consumable right-click context. */
	public static final class BlockUse {
		private final Level level;
		private final BlockPos position;
		private final BlockState state;
		private final Direction face;
		private final InteractionHand hand;
		private final ItemStack stack;
		/**
		 * Set by consume() and never reset, so once one callback claims the click, every later
		 * read of consumed() sees it.
		 */
		private boolean consumed;

		public BlockUse(Level level, BlockPos position, BlockState state, Direction face,
		                InteractionHand hand, ItemStack stack) {
			this.level = Objects.requireNonNull(level);
			this.position = Objects.requireNonNull(position).immutable();
			this.state = Objects.requireNonNull(state);
			this.face = Objects.requireNonNull(face);
			this.hand = Objects.requireNonNull(hand);
			this.stack = Objects.requireNonNull(stack);
		}

		public Level level() {
			return level;
		}

		public BlockPos position() {
			return position;
		}

		public BlockState state() {
			return state;
		}

		public Direction face() {
			return face;
		}

		public InteractionHand hand() {
			return hand;
		}

		public ItemStack stack() {
			return stack;
		}

		public void consume() {
			consumed = true;
		}

		public boolean consumed() {
			return consumed;
		}
	}

	/**
	 * Sealed to three kinds, so a pattern switch over BlockTarget, EntityTarget and AirTarget
	 * covers every tool target.
	 */
	public sealed interface ToolTarget permits BlockTarget, EntityTarget, AirTarget {
		InteractionHand hand();

		ItemStack stack();
	}

	public record BlockTarget(Level level, BlockPos position, BlockState state, Direction face,
	                          InteractionHand hand, ItemStack stack) implements ToolTarget {
		public BlockTarget {
			Objects.requireNonNull(level);
			position = Objects.requireNonNull(position).immutable();
			Objects.requireNonNull(state);
			Objects.requireNonNull(face);
			Objects.requireNonNull(hand);
			Objects.requireNonNull(stack);
		}
	}

	public record EntityTarget(Entity entity, InteractionHand hand, ItemStack stack) implements ToolTarget {
		public EntityTarget {
			Objects.requireNonNull(entity);
			Objects.requireNonNull(hand);
			Objects.requireNonNull(stack);
		}
	}

	public record AirTarget(InteractionHand hand, ItemStack stack) implements ToolTarget {
		public AirTarget {
			Objects.requireNonNull(hand);
			Objects.requireNonNull(stack);
		}
	}

	/**
	 * The phase decides which ItemUse setters are allowed: duration only in START, result only in
	 * FINISH, and cancel only in START or TICK.
	 */
	public enum UsePhase {START, TICK, STOP, FINISH}

	public static final class ItemUse {
		private final UsePhase phase;
		private final LivingEntity entity;
		private final ItemStack stack;
		/**
		 * Changes after construction only through setDuration during START.
		 */
		private int duration;
		private ItemStack result;
		private boolean cancelled;

		public ItemUse(UsePhase phase, LivingEntity entity, ItemStack stack,
		               int duration, ItemStack result) {
			this.phase = Objects.requireNonNull(phase);
			this.entity = Objects.requireNonNull(entity);
			this.stack = Objects.requireNonNull(stack);
			this.duration = duration;
			this.result = Objects.requireNonNull(result);
		}

		public UsePhase phase() {
			return phase;
		}

		public LivingEntity entity() {
			return entity;
		}

		public ItemStack stack() {
			return stack;
		}

		public int duration() {
			return duration;
		}

		/** Override the starting use duration in ticks. */
		public void setDuration(int duration) {
			if (phase != UsePhase.START) {
				throw new IllegalStateException("The use duration can only change when use starts");
			}
			// Negative requests clamp to 0: setDuration(-5) stores 0, while setDuration(40) stores
			// 40.
			this.duration = Math.max(0, duration);
		}

		public ItemStack result() {
			return result;
		}

		/** Replace the finished result stack. Non-FINISH phases have no result to change. */
		public void setResult(ItemStack result) {
			if (phase != UsePhase.FINISH) {
				throw new IllegalStateException("The result can only be set when use finishes");
			}
			// Null is rejected here as in the constructor, so result() never returns null.
			this.result = Objects.requireNonNull(result);
		}

		/** Cancel active use during the START or TICK phase. */
		public void cancel() {
			// Throws in STOP and FINISH; once set, the flag stays true.
			if (phase != UsePhase.START && phase != UsePhase.TICK) {
				throw new IllegalStateException("Only starting or ongoing use can be cancelled");
			}
			cancelled = true;
		}

		public boolean cancelled() {
			return cancelled;
		}
	}

	/** Melee hit made with an item. */
	public record ItemHit(LivingEntity attacker, LivingEntity target, ItemStack stack, float damage) {
		/**
		 * Only the object components are checked; damage is taken as given, with no range check.
		 */
		public ItemHit {
			Objects.requireNonNull(attacker);
			Objects.requireNonNull(target);
			Objects.requireNonNull(stack);
		}
	}

	/** Cancellable block-break context. */
	public static final class BlockBreak {
		/**
		 * Per-thread flag that is true while mine() is breaking another block, so handlers running
		 * for that nested break can detect it through mining().
		 */
		private static final ThreadLocal<Boolean> MINING =
				ThreadLocal.withInitial(() -> false);
		private final Player player;
		private final ServerLevel level;
		private final BlockPos position;
		private final BlockState state;
		private final ItemStack tool;
		private final Direction face;
		private boolean cancelled;

		public BlockBreak(Player player, ServerLevel level, BlockPos position, BlockState state,
		                  ItemStack tool, Direction face) {
			this.player = Objects.requireNonNull(player);
			this.level = Objects.requireNonNull(level);
			this.position = Objects.requireNonNull(position).immutable();
			this.state = Objects.requireNonNull(state);
			this.tool = Objects.requireNonNull(tool);
			this.face = face; // May be null.
		}

		public Player player() {
			return player;
		}

		public ServerLevel level() {
			return level;
		}

		public BlockPos position() {
			return position;
		}

		public BlockState state() {
			return state;
		}

		public ItemStack tool() {
			return tool;
		}

		/**
		 * Callers must null-check the face before using it.
		 */
		public Direction face() {
			return face;
		}

		/**
		 * One-way: nothing clears the flag once it is set.
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean cancelled() {
			return cancelled;
		}

		/** Break another block with Minecraft's normal server mining logic. */
		public boolean mine(BlockPos other) {
			// Refuses when the player is not a server player or when other is the block already
			// being broken, so mine() never re-breaks its own position.
			if (!(player instanceof ServerPlayer server) || other.equals(position)) {
				return false;
			}
			BlockState target = level.getBlockState(other);
			// Also refuses air, unbreakable blocks (destroy speed below 0, such as bedrock's -1)
			// and blocks that need a correct tool when the held tool is not one; each refusal
			// returns false without touching the world.
			if (target.isAir() || target.getDestroySpeed(level, other) < 0
					|| target.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(target)) {
				return false;
			}
			// Flag nested mining so it can be detected through mining().
			boolean outer = MINING.get();
			// Saving and restoring the previous value, instead of resetting to false, keeps the
			// flag true for an outer mine() when a handler of the nested break calls mine() again.
			MINING.set(true);
			try {
				// Runs the server's normal break path for the other block and returns whether that
				// block was destroyed.
				return server.gameMode.destroyBlock(other);
			} finally {
				// Runs in finally, so the flag is restored even if destroyBlock throws and the
				// thread is not left marked as mining.
				MINING.set(outer);
			}
		}

		/**
		 * True only while a mine() call on the current thread is inside destroyBlock.
		 */
		public static boolean mining() {
			return MINING.get();
		}
	}

	/** Block action at a block location; the entity may be null. */
	public record BlockAction(Level level, BlockPos position, BlockState state, Entity entity) {
		public BlockAction {
			Objects.requireNonNull(level);
			position = Objects.requireNonNull(position).immutable();
			Objects.requireNonNull(state);
		}
	}

	public record MachineCycle(BlockEntity machine, ServerLevel level, BlockPos position,
				ResourceLocation machineId, ResourceLocation recipe, int time, String processor) {

		public MachineCycle(BlockEntity machine, ServerLevel level, BlockPos position,
				ResourceLocation machineId, ResourceLocation recipe, int time) {
			// The short form fills processor with an empty string, so processor is never null.
			this(machine, level, position, machineId, recipe, time, "");
		}

		/**
		 * Both constructors pass through these checks because the short form delegates to the
		 * canonical one.
		 */
		public MachineCycle {
			Objects.requireNonNull(machine);
			Objects.requireNonNull(level);
			position = Objects.requireNonNull(position).immutable();
			Objects.requireNonNull(machineId);
			Objects.requireNonNull(recipe);
			Objects.requireNonNull(processor);
		}
	}
}
