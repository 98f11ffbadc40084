/*
 * Builds item templates immutably: each setter checks its argument, copies the key-to-value map
 * with one entry changed and returns a new ItemBuilder. As a result, the shared INSTANCE and any
 * intermediate builder stay reusable. build requires a name and a material, fills every unset key
 * with a fixed default and passes all values to the MMDItem constructor.
 */
package zone.moddev.mc.lib.common.builders;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.UseAnim;

import zone.moddev.mc.lib.common.types.AttributeModifierDefinition;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.util.StackContext;

public final class ItemBuilder extends Builder<MMDItem, ItemBuilder> {
	public static final ItemBuilder INSTANCE = new ItemBuilder(Map.of());

	private final Map<Key, Object> values;
	private ItemBuilder(Map<Key, Object> values) { this.values = Map.copyOf(values); }

	private enum Key {
		NAME, REGISTRY_NAME, MATERIAL, PARENT, TYPE, STACK_SIZE, DAMAGE, FIRE_RESISTANT, FOOD, CONTAINER,
		USE_TIME, USE_ANIM, USE_FINISH, COLOR, LORE, ACTIONS, EVENTS, CREATIVE, ATTRIBUTES
	}

	public static ItemBuilder create() { return INSTANCE; }

	/**
	 * A null value fails with the key's name as the exception message, which tells which setter
	 * received it.
	 */
	private ItemBuilder with(Key key, Object value) {
		EnumMap<Key, Object> next = new EnumMap<>(Key.class);
		next.putAll(this.values);
		next.put(key, Objects.requireNonNull(value, key.name()));
		return new ItemBuilder(next);
	}

	@SuppressWarnings("unchecked")
	private <T> T value(Key key, T fallback) { return (T) this.values.getOrDefault(key, fallback); }

	@Override public ItemBuilder setName(ResourceLocation name) { return this.with(Key.NAME, name); }
	@Override public ItemBuilder setName(String name) { return this.setName(ResourceLocation.parse(name)); }
	public ResourceLocation getTemplateName() { return this.value(Key.NAME, null); }
	public ResourceLocation getMaterialName() { return this.value(Key.MATERIAL, null); }
	public ItemBuilder forMaterial(ResourceLocation material) { return this.with(Key.MATERIAL, material); }
	public ItemBuilder forMaterial(String material) { return this.forMaterial(ResourceLocation.parse(material)); }

	public ItemBuilder setRegistryName(ResourceLocation id) { return this.with(Key.REGISTRY_NAME, id); }

	@Override
	public ResourceLocation getRegistryName() {
		// Same rule as for fluids: an explicit id wins, otherwise the material namespace with
		// material path, underscore and template path, or null if either name is missing.
		if (this.values.containsKey(Key.REGISTRY_NAME)) return this.value(Key.REGISTRY_NAME, null);
		var template = this.getTemplateName(); var material = this.getMaterialName();
		return template == null || material == null ? null : ResourceLocation.fromNamespaceAndPath(
				material.getNamespace(), material.getPath() + "_" + template.getPath());
	}

	@Override public ItemBuilder setParent(ResourceLocation parent) { return this.with(Key.PARENT, parent); }

	public ItemBuilder setType(String type) {
		if (type == null || type.isBlank()) throw new IllegalArgumentException("Item type must not be blank");
		return this.with(Key.TYPE, type);
	}

	public ItemBuilder setMaxStackSize(int stackSize) {
		// Accepts 1 to 99 inclusive; 0 or 100 throw.
		if (stackSize < 1 || stackSize > 99) throw new IllegalArgumentException("Stack size must be between 1 and 99");
		return this.with(Key.STACK_SIZE, stackSize);
	}

	/**
	 * A positive damage also forces the stack size to 1: setMaxDamage(250) stores damage 250 and
	 * stack size 1, while damage 0 leaves the stack size as it was. A later setMaxStackSize
	 * replaces that 1.
	 */
	public ItemBuilder setMaxDamage(int damage) {
		if (damage < 0) throw new IllegalArgumentException("Damage must not be negative");
		var next = this.with(Key.DAMAGE, damage);
		return damage > 0 ? next.with(Key.STACK_SIZE, 1) : next;
	}

	public ItemBuilder setFireResistant(boolean fireResistant) { return this.with(Key.FIRE_RESISTANT, fireResistant); }
	public ItemBuilder setFood(ResourceLocation food) { return this.with(Key.FOOD, food); }
	public ItemBuilder setContainerItem(ResourceLocation container) { return this.with(Key.CONTAINER, container); }

	public ItemBuilder setUseTime(int ticks) {
		// Zero is accepted and equals the value build uses when no use time is set.
		if (ticks < 0) throw new IllegalArgumentException("Use time must not be negative");
		return this.with(Key.USE_TIME, ticks);
	}

	public ItemBuilder setUseAnim(UseAnim animation) { return this.with(Key.USE_ANIM, animation); }
	public ItemBuilder setUseFinishMode(ResourceLocation action) { return this.with(Key.USE_FINISH, action); }

	public ItemBuilder setColorHandler(String handler) {
		if (handler == null || handler.isBlank()) throw new IllegalArgumentException("Color handler must not be blank");
		return this.with(Key.COLOR, handler);
	}

	/**
	 * List.copyOf snapshots the lore and rejects null lines.
	 */
	public ItemBuilder setLore(List<String> lore) { return this.with(Key.LORE, List.copyOf(lore)); }

	/**
	 * Null or blank entries throw, and duplicates collapse in the LinkedHashSet. Set.copyOf then
	 * yields an immutable set with unspecified iteration order, so the input order is not kept.
	 */
	public ItemBuilder setToolActions(String[] actions) {
		var next = new LinkedHashSet<String>();
		for (var action : actions) {
			if (action == null || action.isBlank()) throw new IllegalArgumentException("Tool action must not be blank");
			next.add(action);
		}
		return this.with(Key.ACTIONS, Set.copyOf(next));
	}

	@Override
	public ItemBuilder setEventMap(Map<String, ResourceLocation> events) {
		events.forEach((event, action) -> {
			if (event.isBlank()) throw new IllegalArgumentException("Event name must not be blank");
			Objects.requireNonNull(action, "event action");
		});
		return this.with(Key.EVENTS, Map.copyOf(events));
	}

	/**
	 * Appends to the existing creative stacks rather than replacing them. The list is copied, a
	 * CreativeStack built from the context's item, tag and count plus a copy of locations is
	 * added, and the result is stored as a new immutable list. A null locations array or a null
	 * element throws.
	 */
	public ItemBuilder withCreativeMenuStack(StackContext stack, String[] locations) {
		Objects.requireNonNull(stack, "stack");
		var next = new ArrayList<>(this.value(Key.CREATIVE, List.of()));
		next.add(new MMDItem.CreativeStack(stack.item, stack.tag, stack.count, List.of(locations.clone())));
		return this.with(Key.CREATIVE, List.copyOf(next));
	}

	public ItemBuilder setAttributeModifiers(List<AttributeModifierDefinition> modifiers) {
		return this.with(Key.ATTRIBUTES, List.copyOf(modifiers));
	}

	public MMDItem buildFor(ResourceLocation materialName) { return this.forMaterial(materialName).build(); }

	@Override
	public MMDItem build() {
		// Both names are required because getRegistryName would otherwise return null for the
		// item's id.
		if (this.getTemplateName() == null) throw new IllegalStateException("Item template needs a name");
		if (this.getMaterialName() == null) throw new IllegalStateException("Item template must be bound to a material");
		// Unset keys take defaults: type item, stack size 64, damage 0, not fire resistant, use
		// time 0 and UseAnim.NONE. Lore, tool actions, events, creative stacks and attribute
		// modifiers default to empty, while parent, food, container, use-finish action and colour
		// handler stay null.
		return new MMDItem(getRegistryName(), getTemplateName(), getMaterialName(), this.value(Key.PARENT, null),
				this.value(Key.TYPE, "item"), this.value(Key.STACK_SIZE, 64), this.value(Key.DAMAGE, 0),
				this.value(Key.FIRE_RESISTANT, false), this.value(Key.FOOD, null), this.value(Key.CONTAINER, null),
				this.value(Key.USE_TIME, 0), this.value(Key.USE_ANIM, UseAnim.NONE), this.value(Key.USE_FINISH, null),
				this.value(Key.COLOR, null), this.value(Key.LORE, List.of()), this.value(Key.ACTIONS, Set.of()),
				this.value(Key.EVENTS, Map.of()), this.value(Key.CREATIVE, List.of()),
				this.value(Key.ATTRIBUTES, List.of()));
	}
}
