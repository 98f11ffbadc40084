/*
 * Connects a block entity's registered screen definition to a container menu, with native slots,
 * pluggable menu components and a per-session element-action channel. The constructor does the
 * setup in order: it looks up the screen by the block entity type's registry key and indexes its
 * elements. It then builds element states and the action session, computes the layout, and
 * installs component slots at the laid-out positions. On the server, broadcastChanges merges the
 * screen snapshot, element-state samples and component snapshot into one integer-keyed map and
 * sends only the changed entries. On the client, apply feeds received deltas back into the same
 * structures. Clicks and quick moves are wrapped in component interaction hooks. Button actions
 * run only for the owning player on a visible, enabled element.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.Screens;
import zone.moddev.mc.lib.gui.WidgetAction;
import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;
import zone.moddev.mc.lib.gui.layout.ScreenLayout;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.load.ScreenBinder;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.containers.NavigableElement;
import zone.moddev.mc.lib.gui.model.containers.SelectiveContainer;
import zone.moddev.mc.lib.gui.model.elements.ButtonControl;
import zone.moddev.mc.lib.gui.model.elements.CustomElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.component.InventoryAccess;
import zone.moddev.mc.lib.gui.runtime.component.MenuComponentRegistry;
import zone.moddev.mc.lib.gui.runtime.component.MenuComponents;
import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;
import zone.moddev.mc.lib.gui.sync.ElementStates;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;

public class MachineMenu extends AbstractContainerMenu {
    public final BlockEntity blockEntity;
    public final ScreenBinder.Bound bound;
    public final List<Element> elements;
    private final ElementStates elementStates;

    /**
     * Delegates to the InventoryAccess component capability, which only exists once the
     * constructor has created the components.
     */
    public ItemStack slotHint(SlotElement slot) {
        return components.requireCapability(InventoryAccess.class).hint(slot);
    }
    /**
     * Lazily filled cache of each element's visibility. An empty map means stale: visible()
     * rebuilds it, and stateLayoutChanged clears it.
     */
    private final Map<Element, Boolean> visibility = new IdentityHashMap<>();
    /**
     * Position of each element in elements, keyed by identity, so two equal but distinct element
     * objects get separate indexes.
     */
    private final Map<Element, Integer> elementIndexes = new IdentityHashMap<>();
    /**
     * Last known wire values, shared with the action session. Element values sit at index*2 for
     * the current value and index*2+1 for the maximum, so element 3 uses keys 6 and 7. Keys from
     * state samples and components share this map. On the server it holds what was sent; on the
     * client it holds what was applied.
     */
    private final Map<Integer, Object> values = new HashMap<>();
    private final ScreenHost host;
    /**
     * The anchor and identity are captured when the menu opens and rechecked by stillValid, so the
     * menu stops being valid if the host reports a different identity at that anchor.
     */
    private final BlockPos interactionAnchor;
    private final String interactionIdentity;
    private final Player owner;
    private final MenuComponents components;
    private final MenuSlots nativeSlots = new MenuSlots();

    public MenuComponents components() {
        return components;
    }

    public MenuSlots nativeSlots() {
        return nativeSlots;
    }
    /**
     * Stays true until a broadcast reaches the diff step, and is passed to ScreenValues.changed
     * for that first diff.
     */
    private boolean initial = true;
    /**
     * True while clicked or quickMoveStack is running, including nested calls.
     */
    private boolean interacting;
    private final ElementActionSession elementActions;
    private ScreenLayout layout;

    public boolean interacting() {
        return interacting;
    }

    /**
     * Java evaluates arguments left to right, so the buffer is read as block position and
     * fingerprint (in readEntity), then the session id, then the anchor. The writer must use this
     * same order.
     */
    public MachineMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        this(id, inventory, readEntity(inventory, data), data.readLong(), data.readBlockPos());
    }

    public MachineMenu(int id, Inventory inventory, BlockEntity entity, long session, BlockPos anchor) {
        this(id, inventory, entity, inventory.player.level().isClientSide, session, anchor);
    }

    public MachineMenu(int id, Inventory inventory, BlockEntity entity, long session) {
        this(id, inventory, entity, inventory.player.level().isClientSide, session);
    }

    public long sessionId() {
        return elementActions.id();
    }

    public <T> Optional<ScreenNetwork.Widget> prepareElementAction(Element element, ElementAction<T> action, T value) {
        return elementActions.prepare(element, action, value);
    }

    public boolean elementPending(Element element) {
        return elementActions.pending(element);
    }

    public void receiveElementResult(ScreenNetwork.WidgetResult result) {
        elementActions.receive(result);
    }

    public ScreenNetwork.WidgetResult takeElementResult(Element element) {
        return elementActions.takeResult(element);
    }

    public void tickClientActions() {
        tickElementActions();
        components.tickClient();
    }

    public void tickElementActions() {
        elementActions.tickClient();
    }

    public ScreenNetwork.WidgetResult elementAction(ServerPlayer player, ScreenNetwork.Widget packet) {
        return elementActions.handle(player, packet);
    }

    /**
     * Only the owning player, while this is still their open menu and stillValid holds.
     */
    boolean authorizesElementAction(ServerPlayer player) {
        return player == owner && player.containerMenu == this && stillValid(player);
    }

    /**
     * The entity is marked dirty only for an accepted action, but the snapshot cache is always
     * invalidated. This makes the following read reflect whatever the action did, and the returned
     * snapshot pairs it with fresh state samples.
     */
    ElementActionSession.Snapshot snapshotAfterElementAction(boolean accepted) {
        if (accepted) {
            blockEntity.setChanged();
        }
        ScreenSnapshots.invalidate(blockEntity);
        return new ElementActionSession.Snapshot(ScreenSnapshots.read(blockEntity, bound),
                elementStates.sample(blockEntity, owner));
    }

    /**
     * The widget* methods are aliases that forward to the matching element-action methods.
     */
    public long widgetSession() {
        return sessionId();
    }

    public <T> Optional<ScreenNetwork.Widget> prepareWidgetAction(CustomElement element, WidgetAction<T> action, T value) {
        return prepareElementAction(element, action, value);
    }

    public boolean widgetPending(Element element) {
        return elementPending(element);
    }

    public void receiveWidgetResult(ScreenNetwork.WidgetResult result) {
        receiveElementResult(result);
    }

    public ScreenNetwork.WidgetResult takeWidgetResult(Element element) {
        return takeElementResult(element);
    }

    public void tickWidgetActions() {
        tickElementActions();
    }

    public ScreenNetwork.WidgetResult widgetAction(ServerPlayer player, ScreenNetwork.Widget packet) {
        return elementAction(player, packet);
    }

    /**
     * Reads the block position and a fingerprint of at most 64 characters, then recomputes the
     * fingerprint locally. Any mismatch throws instead of opening the screen.
     */
    private static BlockEntity readEntity(Inventory inventory, RegistryFriendlyByteBuf data) {
        var entity = Objects.requireNonNull(inventory.player.level().getBlockEntity(data.readBlockPos()), "Screen block entity missing");
        var expected = data.readUtf(64);
        var screen = Screens.get(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())).orElseThrow();
        if (!ScreenRuntime.fingerprint(screen.screen(), entity).equals(expected))
            throw new IllegalStateException("Client/server screen or machine definitions differ: " + screen.screen().id());
        return entity;
    }

    public MachineMenu(int id, Inventory inventory, BlockEntity entity) {
        this(id, inventory, entity, inventory.player.level().isClientSide);
    }

    protected MachineMenu(int id, Inventory inventory, BlockEntity entity, boolean client) {
        // Constructors that get no session id use a random one.
        this(id, inventory, entity, client, ThreadLocalRandom.current().nextLong());
    }

    private MachineMenu(int id, Inventory inventory, BlockEntity entity, boolean client, long session) {
        // Without an explicit anchor, the interaction anchor is the block entity's own position.
        this(id, inventory, entity, client, session, entity.getBlockPos());
    }

    private MachineMenu(
            int id,
            Inventory inventory,
            BlockEntity entity,
            boolean client,
            long session,
            BlockPos anchor
    ) {
        super(ScreenRuntime.MENUS.get(), id);
        owner = inventory.player;
        blockEntity = entity;
        // orElseThrow fails construction when no screen is registered for this block entity type.
        bound = Screens.get(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())).orElseThrow();
        if (!bound.blockEntityClass().isInstance(entity)) throw new IllegalArgumentException("Wrong screen block entity");
        elements = bound.screen().elements();
        for (var i = 0; i < elements.size(); ++i) elementIndexes.put(elements.get(i), i);
        // The limit is checked after indexing. With at most 4096 elements, value keys (index*2+1)
        // stay below 8192.
        if (elements.size() > 4096) throw new IllegalArgumentException("A screen may have at most 4096 elements");
        // host is null when the entity is not a ScreenHost. Then identity is empty and stillValid
        // requires the anchor to equal the entity's position.
        host = entity instanceof ScreenHost h ? h : null;
        interactionAnchor = anchor.immutable();
        interactionIdentity = host == null ? "" : host.screenInteractionIdentity(anchor);
        // The state-change callback can fire before layout is assigned, which is why
        // stateLayoutChanged checks layout for null.
        elementStates = new ElementStates(elements, owner.registryAccess(), this::stateLayoutChanged);
        elementActions = new ElementActionSession(this, session, owner.registryAccess(), values, elementStates);
        if (host != null) ScreenInventoryValidation.validate(bound.screen(), host);
        // Only the client measures text; the server lays out with TextMeasure.NONE.
        layout = ScreenLayout.of(bound.screen(), owner.level().isClientSide ? ScreenRuntime.textMeasure : TextMeasure.NONE, host, elementStates);
        components = MenuComponentRegistry.GLOBAL.create(new MenuComponentRegistry.Context(this, inventory, host, client));
        // Slots are installed after the layout exists because their positions come from it.
        components.installSlots(nativeSlots.registrar(this::addSlot), layout);
    }

    public ElementStates elementStates() {
        return elementStates;
    }

    /**
     * Maps each navigable element's id to its selected view. Elements without an id are skipped,
     * and the result is an immutable copy.
     */
    public Map<String, String> views() {
        var selections = new HashMap<String, String>();
        for (var element : elements) if (element instanceof NavigableElement navigation)
            element.common().id().ifPresent(id -> selections.put(id, navigation.selected(elementStates)));
        return Map.copyOf(selections);
    }

    /**
     * State changes can alter visibility and sizes, so the cache is dropped and the layout
     * rebuilt. The null check covers callbacks during construction.
     */
    private void stateLayoutChanged() {
        visibility.clear();
        if (layout != null) relayout();
    }

    public ScreenLayout layout() {
        return layout;
    }

    private void relayout() {
        layout = ScreenLayout.of(
                bound.screen(),
                owner.level().isClientSide ? ScreenRuntime.textMeasure : TextMeasure.NONE,
                host,
                elementStates
        );
        // Components move their slots to match the new layout.
        components.position(layout);
    }

    /**
     * Only slot entries that have an element and belong to the player inventory.
     */
    public List<SlotElement> playerSlotElements() {
        return nativeSlots.entries().stream().map(MenuSlots.Entry::element)
                .filter(Objects::nonNull).filter(SlotElement::playerInventory).toList();
    }

    public int slotIndex(SlotElement element) {
        return nativeSlots.slot(element).index;
    }

    public Slot slot(SlotElement element) {
        return nativeSlots.slot(element);
    }

    public SlotElement slotElement(int index) {
        return nativeSlots.element(index);
    }

    public int menuSlot(int index) {
        return components.requireCapability(InventoryAccess.class).menuSlot(index);
    }

    public int menuSlot(ItemInventories.Address address) {
        return components.requireCapability(InventoryAccess.class).menuSlot(address);
    }

    /**
     * Throws for foreign elements, whereas findIndex returns -1 for them.
     */
    public int index(Element element) {
        var index = elementIndexes.get(element);
        if (index == null) throw new IllegalArgumentException("Element is not on this screen");
        return index;
    }

    int findIndex(Element element) {
        return elementIndexes.getOrDefault(element, -1);
    }

    /**
     * For example, the maximum of element 2 is read from key 5.
     */
    public Object value(Element element, boolean maximum) {
        return values.get(index(element) * 2 + (maximum ? 1 : 0));
    }

    public Object wireValue(int key) {
        return values.get(key);
    }

    /**
     * The delta is applied to element states first, then stored, then passed to components.
     */
    public void apply(Map<Integer, Object> delta) {
        elementStates.apply(delta);
        values.putAll(delta);
        components.apply(delta);
    }

    /**
     * The cache is rebuilt when empty. Body roots and drawer roots start shown. Implicit elements
     * are processed last so their anchor's visibility is already cached: one is shown only if its
     * anchor is visible, or always if it has no anchor. Elements never reached report false.
     */
    public boolean visible(Element element) {
        if (visibility.isEmpty()) {
            for (var root : bound.screen().body()) cacheVisibility(root, true);
            for (var drawer : layout.drawers())
                drawer.element().ifPresent(drawerRoot -> cacheVisibility(drawerRoot, true));
            for (var root : bound.screen().implicitElements())
                cacheVisibility(root, root.visibilityAnchor(bound.screen())
                        .map(anchor -> Boolean.TRUE.equals(visibility.get(anchor))).orElse(true));
        }
        return Boolean.TRUE.equals(visibility.get(element));
    }

    /**
     * A hidden parent hides all of its descendants, and a SelectiveContainer can additionally hide
     * individual children based on element state.
     */
    private void cacheVisibility(Element root, boolean shown) {
        visibility.put(root, shown);
        for (var child : root.children()) {
            var next = shown;
            if (root instanceof SelectiveContainer container)
                next &= container.childVisible(child, elementStates);
            cacheVisibility(child, next);
        }
    }

    /**
     * Unknown contexts and elements that are not navigable are ignored.
     */
    public void navigate(String context, String view) {
        if (bound.screen().find(context).orElse(null) instanceof NavigableElement navigation) {
            navigation.select(elementStates, view);
        }
    }

    /**
     * The menu is valid only while the entity is loaded and still registered at its position, the
     * anchor chunk is loaded, and the host accepts the anchor with an unchanged identity. The
     * player must also be within interaction range 4 of the anchor.
     */
    public boolean stillValid(Player player) {
        return !blockEntity.isRemoved() && player.level() == blockEntity.getLevel()
                && player.level().hasChunkAt(blockEntity.getBlockPos())
                && player.level().getBlockEntity(blockEntity.getBlockPos()) == blockEntity
                && player.level().hasChunkAt(interactionAnchor)
                && (host == null
                ? interactionAnchor.equals(blockEntity.getBlockPos())
                : host.screenInteractionAnchor(interactionAnchor)
                && interactionIdentity.equals(host.screenInteractionIdentity(interactionAnchor)))
                && player.canInteractWithBlock(interactionAnchor, 4);
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        // Clicks on inactive slots are dropped. Indexes outside the slot list, such as negative
        // ones, go on to the superclass.
        if (slot >= 0 && slot < slots.size() && !slots.get(slot).isActive()) return;
        // Only the outermost interaction runs the before and after component hooks, and nested
        // calls restore the previous flag.
        var previous = interacting;
        if (!previous) components.beforeInteraction();
        interacting = true;
        try {
            super.clicked(slot, button, type, player);
        } finally {
            endInteraction(previous);
        }
    }

    /**
     * Resets the flag; when the outermost interaction ends, it closes the slot interaction and
     * runs the after-interaction component hook.
     */
    private void endInteraction(boolean previous) {
        interacting = previous;
        if (!previous) {
            nativeSlots.endInteraction();
            components.afterInteraction();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        var previous = interacting;
        if (!previous) components.beforeInteraction();
        interacting = true;
        try {
            // Components supply the target ranges, and the superclass's moveItemStackTo does the
            // actual transfer.
            return nativeSlots.quickMove(player, index, components::destinations,
                    (stack, start, end, reverse) -> moveItemStackTo(stack, start, end, reverse));
        } finally {
            endInteraction(previous);
        }
    }

    public boolean isMachineItemSlot(int index) {
        return nativeSlots.overlay(index);
    }

    public SlotPlan reservationPlan(int index) {
        return nativeSlots.plan(index);
    }

    @Override
    public void removed(Player player) {
        // The action session closes on the server, and on the client only when this is no longer
        // the player's current menu.
        if (!player.level().isClientSide || player.containerMenu != this) elementActions.close();
        try {
            // super.removed runs even if a component throws.
            components.removed();
        } finally {
            super.removed(player);
        }
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Inactive slots take no part in drag splitting or double-click collection.
        return slot.isActive() && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return slot.isActive() && slot.mayPickup(owner) && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public void broadcastChanges() {
        // Component hooks surround vanilla slot sync. Value sync continues only for a server
        // player with a still-valid menu whose connection has the Values channel.
        components.beforeBroadcast();
        super.broadcastChanges();
        components.broadcast();
        if (!(owner instanceof ServerPlayer player)
                || !stillValid(owner) || !player.connection.hasChannel(ScreenNetwork.Values.TYPE)) return;
        // State samples overwrite snapshot keys, but any component key already present throws.
        var snapshot = new HashMap<Integer, Object>(ScreenSnapshots.read(blockEntity, bound));
        snapshot.putAll(elementStates.sample(blockEntity, owner));
        components.snapshot().forEach((key, value) -> {
            if (snapshot.containsKey(key)) throw new IllegalArgumentException("Component snapshot collides with menu value: " + key);
            snapshot.put(key, value);
        });
        // values is updated before sending so it becomes the baseline for the next diff, and the
        // session can add corrections to the delta.
        var delta = ScreenValues.changed(values, snapshot, initial);
        elementActions.appendCorrections(snapshot, delta);
        if (!delta.isEmpty()) {
            values.putAll(delta);
            PacketDistributor.sendToPlayer(player, new ScreenNetwork.Values(containerId, delta));
        }
        // Not reached on the early return above, so the first-diff flag survives until an actual
        // diff happens.
        initial = false;
    }

    public boolean clickMenuButton(Player player, int packed) {
        // Packed values with either of the top two bits set are refused and reported as unhandled.
        // Any other value returns true even if action later ignores it.
        if ((packed & 0xC000_0000) != 0) return false;
        action(player, ScreenNetwork.Action.unpack(containerId, packed));
        return true;
    }

    public void action(Player player, ScreenNetwork.Action action) {
        // Rejected silently when the menu id, owner, open menu or validity does not match, or when
        // the element index is out of range.
        if (action.menu() != containerId || player != owner
                || player.containerMenu != this || !stillValid(player)
                || action.element() < 0 || action.element() >= elements.size()) return;
        var element = elements.get(action.element());
        // Also rejected when the element is hidden, is a disabled button, uses a button other than
        // 0 or 1, or sets modifier bits above the low three.
        if (!visible(element) || element instanceof ButtonControl button && !button.enabled(elementStates())
                || action.button() < 0 || action.button() > 1
                || (action.modifiers() & ~7) != 0) {
            return;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        // The handler must be the very instance registered under its own id.
        var handler = element.legacyAction(action.kind());
        if (handler.isEmpty() || element.action(handler.get().id()).orElse(null)
                != handler.get()) return;
        final ElementActions.Click click;
        try {
            click = new ElementActions.Click(
                    action.button(), action.modifiers(), action.option());
        } catch (IllegalArgumentException malformed) {
            return;
        }
        if (handler.get().execute(
                new ElementAction.Context(serverPlayer, this, element), click)) {
            // After a handled action, the entity is marked dirty and its snapshot invalidated, and
            // changes are broadcast immediately.
            blockEntity.setChanged();
            ScreenSnapshots.invalidate(blockEntity);
            broadcastChanges();
        }
    }
}
