/*
 * Connects a machine's automation inventory to a menu. Each resource group gets eight slots, four
 * addon slots followed by four filter slots, and they are drawn inside a sides drawer. On the
 * server it reads the real inventory. It applies client actions only after checking the player,
 * menu, session and request sequence, then sends a State snapshot; broadcast resends only when the
 * view revision, selection, open flag or editor changed. On the client it copies modes, masks,
 * generations and revisions from each received State, backs its slots with per-group item
 * storages, and lets send issue only one request at a time. addSlots must run before slotElement,
 * inventoryView or position, because it creates the views and slots those methods index.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.network.PacketDistributor;

import zone.moddev.mc.lib.api.automation.AddonCapabilities;
import zone.moddev.mc.lib.api.automation.AutomationInventory;
import zone.moddev.mc.lib.api.automation.ResourceGroup;
import zone.moddev.mc.lib.api.capabilities.FaceMask;
import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.api.capabilities.ItemStorage;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.gui.drawer.BuiltinDrawers;
import zone.moddev.mc.lib.gui.layout.DrawerTabs;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.ScreenLayout;
import zone.moddev.mc.lib.gui.layout.SideDrawerLayout;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.containers.AutomationInventoryElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.component.DrawerSession;
import zone.moddev.mc.lib.gui.runtime.component.MenuSlotContributor;
import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;

public final class AutomationMenu implements MenuSlotContributor, DrawerSession {
    public final AutomationInventory inventory;
    private final MachineMenu menu;
    private final Player owner;
    private final boolean client, addons;
    private final IItemHandlerModifiable items;
    @Override
    public ResourceLocation drawerType(){return BuiltinDrawers.SIDES;}
    @Override
    public void tickClient() {
        tick();
    }

    @Override
    public int transferPriority() {
        return -100;
    }

    @Override
    public List<Slot> destinations(ItemStack stack) {
        // Only active slots qualify, and activity also requires the group to be visible and, on
        // the client, no request to be pending.
        return slots.stream().filter(slot -> slot.isActive() && slot.mayPlace(stack)).toList();
    }

    @Override
    public void addSlots(MenuSlots.Registrar target, ScreenLayout layout) {
        addSlots(slot -> {
            SlotElement element = slotElement(target.nextIndex());
            // The group is derived from the menu index: with start 36 and nextIndex 45 it is (45 -
            // 36) / 8 = 1. The view already exists because the inner addSlots adds it at slot 0
            // before calling this consumer.
            target.add(slot, element, element.role(), inventoryView((target.nextIndex() - start) / 8).inventory());
        }, target.nextIndex(), layout);
    }
    private final List<Slot> slots = new ArrayList<>();
    private final List<AutomationInventoryElement> inventoryViews = new ArrayList<>();
    private final Function<ResourceGroup<?>, ? extends AutomationInventoryElement> inventoryFactory;
    /**
     * selected is a group index, editor is a local addon slot 0..3 or -1 for none, and start is
     * the menu index of the first automation slot.
     */
    private int selected, editor = -1, start;
    private final MenuRequests.Client requests = new MenuRequests.Client(100);
    private final MenuRequests.Server received = new MenuRequests.Server(8);
    private boolean open, processingAction;
    private long editorGeneration;
    private ResourceLocation editorType;
    /**
     * Client-side copies indexed group * 4 + slot and replaced wholesale by receive; the server
     * reads the inventory instead.
     */
    private long[] generations, revisions;
    /**
     * modes holds IoMode ordinals indexed group * 6 + face; disabledFaces holds one six-bit mask
     * per group, with all six bits set until the first State arrives.
     */
    private int[] modes, disabledFaces;

    /**
     * These sentinels can never match the initial selected (0) and editor (-1), so the first
     * broadcast always transmits.
     */
    private long lastInventoryRevision = -1;
    private int lastSelected = -1, lastEditor = -2;
    private boolean lastOpen;

    public AutomationMenu(MachineMenu menu, AutomationInventory inventory, Player owner, boolean client) {
        // Uses the host's own element when the block entity is a ScreenHost, otherwise a plain
        // element keyed by the group id.
        this(menu, inventory, owner, client, group -> menu.blockEntity instanceof ScreenHost host
                ? host.screenAutomationInventory(group) : new AutomationInventoryElement(group.id()));
    }

    public AutomationMenu(MachineMenu menu, AutomationInventory inventory, Player owner, boolean client,
                          Function<ResourceGroup<?>, ? extends AutomationInventoryElement> inventoryFactory) {
        this.inventoryFactory = Objects.requireNonNull(inventoryFactory);
        this.menu = menu;
        this.inventory = inventory;
        this.owner = owner;
        this.client = client;
        // Addons stay enabled unless a ScreenHost host turns them off; when off, slotCount is 0
        // and no slots or views are built.
        addons = !(menu.blockEntity instanceof ScreenHost host) || host.screenAutomationAddons();
        modes = new int[inventory.groups().size() * 6];
        disabledFaces = new int[inventory.groups().size()];
        Arrays.fill(disabledFaces, 0b111111);
        generations = new long[inventory.groups().size() * 4];
        revisions = new long[generations.length];
        // The client has no real inventory, so it builds one eight-slot storage per group, keyed
        // by group id, and combines them; the server uses the inventory's own slots.
        if (client) {
            var handlers = new LinkedHashMap<String, ItemStorage>();
            for (var handlerGroup = 0; handlerGroup < inventory.groups().size(); handlerGroup++) {
                final var groupIndex = handlerGroup;
                handlers.put(inventory.group(handlerGroup).id(), new ItemStorage(8) {
                    @Override
                    public int getSlotLimit(int slot) {
                        return 1;
                    }

                    @Override
                    public boolean isItemValid(int slot, ItemStack stack) {
                        // Converts to the flat index. Local slots 4..7 are filters whose parent
                        // addon sits four slots earlier: group 2, slot 5 gives index 21 with its
                        // parent at 17.
                        var index = groupIndex * 8 + slot;
                        if (slot < 4)
                            return AutomationInventory.acceptsAddon(inventory.group(groupIndex), items, index, stack);
                        var parent = items.getStackInSlot(index - 4);
                        var addon = parent.getCapability(AddonCapabilities.ADDON);
                        return addon != null && addon.specification(parent).accepts(inventory.group(groupIndex)) && addon.acceptsFilter(parent, stack);
                    }
                });
            }
            items = new ItemInventories(handlers);
        } else items = inventory.slots();
    }
    public SlotElement slotElement(int menuIndex) {
        // Maps a menu index back to its view slot, returning null for indexes outside this
        // contributor's range.
        var index = menuIndex - start;
        return index >= 0 && index < slots.size() ? inventoryViews.get(index / 8).slots().get(index % 8) : null;
    }
    public AutomationInventoryElement inventoryView(int group) {return inventoryViews.get(group);}
    public AutomationInventoryElement.Presentation presentation(int target) {
        return new AutomationInventoryElement.Presentation() {
            @Override
            public Component name() {
                return inventory.group(target).name().copy();
            }

            @Override
            public ItemStack contents(int localSlot) {
                if (localSlot < 0 || localSlot >= 8)
                    throw new IllegalArgumentException("Invalid automation slot");
                // Returns a copy so the presentation cannot modify the stored stack.
                return addons ? items.getStackInSlot(target * 8 + localSlot).copy() : ItemStack.EMPTY;
            }

            @Override
            public boolean supportsFilter(int localSlot) {
                return AutomationMenu.this.supportsFilter(target, localSlot);
            }
        };
    }
    public boolean slotVisible(int group, int localSlot) {
        if (!addons) return false;
        var view = inventoryView(group);
        return view.slotVisible(view.slots().get(localSlot), presentation(group));
    }
    public boolean visible(int group, Element element) {
        // An element is visible only when addons are enabled, the drawer is open, and its group is
        // the selected one.
        if (!addons || !open || group != selected) return false;
        var view = inventoryView(group);
        if (element == view) return true;
        return view.slots().stream().anyMatch(slot -> slot == element && slotVisible(group, slot.index()));
    }
    public Object drawerValue(int group, Element element, boolean maximum) {
        return inventoryView(group).drawerValue(element, maximum, presentation(group));
    }
    @Override
    public List<AutomationInventoryElement> presentationRoots() {return List.copyOf(inventoryViews);}
    public int slotCount() {return addons ? items.getSlots() : 0;}

    public boolean addonsEnabled() {
        return addons;
    }

    public int selected() {
        return selected;
    }

    @Override
    public void closeServer() {open = false;editor = -1;}

    public boolean open() {
        return open;
    }

    public int editor() {
        return editor;
    }

    public boolean pending() {
        return requests.pending();
    }

    public int slotStart() {
        return start;
    }

    public ItemStack addon(int group, int slot) {
        return addons ? items.getStackInSlot(group * 8 + slot) : ItemStack.EMPTY;
    }

    public ItemStack filter(int group, int slot) {
        return addons ? items.getStackInSlot(group * 8 + 4 + slot) : ItemStack.EMPTY;
    }

    public long generation(int group, int slot) {
        // The client answers from the last State snapshot; the server answers from the live
        // inventory.
        return client ? generations[group * 4 + slot] : inventory.generation(group, slot);
    }

    public long revision(int group, int slot) {
        return client ? revisions[group * 4 + slot] : inventory.revision(group, slot);
    }

    public boolean faceAvailable(int group, int face) {
        return client ? FaceMask.available(disabledFaces[group], face)
                : inventory.group(group).sides().faceAvailable(RelativeFace.values()[face]);
    }

    public IoMode mode(int group, int face) {
        // Turns the stored ordinal back into an IoMode; the ordinals come from the server's
        // snapshot.
        return client ? IoMode.values()[modes[group * 6 + face]] : inventory.group(group).sides().get(RelativeFace.values()[face]);
    }

    public boolean supportsFilter(int group, int slot) {
        var parent = addon(group, slot);
        var provider = parent.getCapability(AddonCapabilities.ADDON);
        // Needs an addon capability whose specification both accepts this group and declares
        // filtering.
        return provider != null && provider.specification(parent).accepts(inventory.group(group)) && provider.specification(parent).filters();
    }

    public void addSlots(Consumer<Slot> add, int start, ScreenLayout layout) {
        addSlots(add, start, 0);
        position(layout);
    }

    @Override
    public void position(ScreenLayout layout) {
        // Finds the sides drawer. Without one the tab becomes a rectangle at -10000, -10000, which
        // places every slot off-screen.
        var definition = layout.drawers().stream().filter(drawer -> drawer.type().equals(BuiltinDrawers.SIDES)).findFirst();
        var tab = definition.map(value -> DrawerTabs.place(
                layout.drawers(), layout.panel(), layout.panel().bottom(), drawer -> true).get(value)).orElse(new Rect(-10000, -10000, 0, 0));
        position(SideDrawerLayout.bodyX(definition.map(value -> value.placement().edge()).orElse(Edge.RIGHT), tab,
                112), tab.y());
    }

    public void position(int x, int y) {
        // Each slot's x and y come from its element's item position within the drawer slot bounds,
        // shifted to the drawer body origin.
        for (var target = 0; target < slots.size(); target++) {
            var view = inventoryView(target / 8);
            var element = view.slots().get(target % 8);
            var position = element.itemPosition(view.drawerSlotBounds(target % 8).offset(x, y));
            slots.get(target).x = position[0];
            slots.get(target).y = position[1];
        }
    }

    public void addSlots(Consumer<Slot> add, int start, int bodyX) {
        // Stored before any slot is created so that slotElement and the Registrar consumer can
        // subtract it.
        this.start = start;
        for (var target = 0; target < slotCount(); target++) {
            var group = target / 8;
            var slot = target % 8;
            // Creating the view on slot 0 of each group keeps inventoryViews indexed by group
            // number.
            if (slot == 0) inventoryViews.add(Objects.requireNonNull(inventoryFactory.apply(inventory.group(group))));
            var view = inventoryView(group);
            // The menu arithmetic assumes exactly eight slots per group, each at its own local
            // index and backed by real storage.
            if (view.slots().size() != 8)
                throw new IllegalArgumentException("Automation inventory must preserve its slot count");
            var element = view.slots().get(slot);
            if (element.index() != slot || element.ghost() || element.playerInventory())
                throw new IllegalArgumentException("Automation slots must retain real local storage indexes");
            // Bounds here are only initial; position later moves the slots into the drawer.
            var bounds = view.drawerSlotBounds(slot).offset(bodyX, 4);
            var handler = items;
            var handlerSlot = target;
            // On the client the flat index must be resolved to the per-group storage and its local
            // slot.
            if (items instanceof ItemInventories inventories) {
                handler = inventories.storage(target);
                handlerSlot = inventories.localSlot(target);
            }
            var physical = element.createSlot(handler, handlerSlot, bounds,
                    () -> visible(group, element) && (!client || !pending()), menu::interacting, () -> {
                        if (!client) inventory.owner().setChanged();
                    });
            slots.add(physical);
            add.accept(physical);
        }
    }

    @Override
    public void beforeInteraction() {
        if (!client) {
            inventory.revalidate();
            // Before an interaction the inventory recovers with no player; afterwards it recovers
            // with the owner.
            inventory.recover(null);
        }
    }

    @Override
    public void afterInteraction() {
        if (!client) {
            inventory.revalidate();
            inventory.recover(owner);
        }
    }

    @Override
    public void beforeBroadcast() {
        if (client) return;
        inventory.revalidate();
        // Closes the editor if its slot no longer supports filters, its filter slot is empty, or
        // the addon's generation changed since it was opened.
        if (editor >= 0 && (!supportsFilter(selected, editor) || filter(selected, editor).isEmpty() || inventory.generation(selected, editor) != editorGeneration))
            editor = -1;
        if (editor >= 0) {
            var stack = filter(selected, editor);
            var provider = stack.getCapability(AddonCapabilities.FILTER);
            // Also closes it if the filter's editor type differs from the type recorded when the
            // editor was opened.
            if (provider == null || !provider.editorType(stack).equals(editorType)) editor = -1;
        }
    }

    public void tick() {requests.tick();}

    public boolean send(String kind, int group, int slot, String control, int entry, String value) {
        if (!client || pending()) return false;
        // Only addon slots 0..3 carry a generation and revision; other slot values send 0.
        var generation = slot >= 0 && slot < 4 ? generation(group, slot) : 0L;
        var revision = slot >= 0 && slot < 4 ? revision(group, slot) : 0L;
        var request = requests.begin();
        // A zero request id means no request was started, so nothing is sent.
        if (request == 0) return false;
        PacketDistributor.sendToServer(new AutomationNetwork.Action(
                menu.containerId, menu.sessionId(), request, kind, group, slot, generation, revision, control, entry, value));
        return true;
    }

    public void action(Player player, AutomationNetwork.Action action) {
        // Rejected actions return silently with no reply, including any request id that
        // received.receive does not accept.
        if (client || player != owner || player.containerMenu != menu || !menu.stillValid(player)
                || action.menu() != menu.containerId || action.session() != menu.sessionId()
                || !received.receive(action.request())) return;
        // Revalidates and prunes a stale editor first, so the checks below see current state.
        beforeBroadcast();
        var applied = false;
        var group = action.group();
        var slot = action.column();
        // If allow fails or the group is out of range, no change is made, but a State is still
        // transmitted below with applied false.
        if (received.allow(owner.level().getGameTime()) && group >= 0 && group < inventory.groups().size()) {
            switch (action.kind()) {
                case "select" -> {
                    selected = group;
                    open = true;
                    editor = -1;
                    applied = true;
                }
                case "close" -> {
                    open = false;
                    editor = -1;
                    applied = true;
                }
                case "face" -> {
                    var face = action.entry();
                    if (open && group == selected && face >= 0 && face < 6) {
                        try {
                            // valueOf throws IllegalArgumentException for an unknown mode name;
                            // the catch leaves applied false.
                            var expected = IoMode.valueOf(action.control());
                            applied = inventory.group(group).cycle(RelativeFace.values()[face], expected, action.value().equals("reverse"));
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
                case "editor" -> {
                    if (open && group == selected && slot >= 0 && slot < 4 && supportsFilter(group, slot)
                            && !filter(group, slot).isEmpty() && inventory.generation(group, slot) == action.generation()) {
                        var stack = filter(group, slot);
                        var provider = stack.getCapability(AddonCapabilities.FILTER);
                        if (provider != null) {
                            // Asking for the slot already being edited collapses the editor; any
                            // other slot opens it.
                            editor = editor == slot ? -1 : slot;
                            editorGeneration = action.generation();
                            editorType = provider.editorType(stack);
                            applied = true;
                        }
                    }
                }
                case "collapse" -> {
                    editor = -1;
                    applied = true;
                }
                case "edit" -> {
                    // An edit must target the open editor slot and match the generation recorded
                    // when the editor opened.
                    if (open && group == selected && slot >= 0 && slot < 4 && editor == slot
                            && action.generation() == editorGeneration)
                        applied = inventory.edit(group, slot, action.generation(), action.revision(),
                                action.control(), action.entry(), action.value(), menu.getCarried(), owner.registryAccess());
                }
            }
        }
        // The flag makes broadcast() return early during broadcastChanges, so exactly one State
        // goes out, through transmit, carrying the real applied value.
        processingAction = true;
        try {
            if (open) menu.components().activate(this);
            menu.broadcastChanges();
        } finally {
            processingAction = false;
        }
        transmit(applied);
    }

    private zone.moddev.mc.lib.gui.runtime.AutomationNetwork.State snapshot(boolean applied) {
        var groups = inventory.groups().size();
        var values = new int[groups * 6];
        var masks = new int[groups];
        var newGenerations = new long[groups * 4];
        var newRevisions = new long[groups * 4];
        var identities = new String[groups];
        // Arrays use the same flat layouts the client reads: group * 6 + face for modes and group
        // * 4 + slot for generations and revisions.
        for (var group = 0; group < groups; group++) {
            identities[group] = inventory.group(group).definitionKey();
            masks[group] = inventory.group(group).sides().disabledFaceMask();
            for (var face = 0; face < 6; face++)
                values[group * 6 + face] = inventory.group(group).sides().get(RelativeFace.values()[face]).ordinal();
            for (var slot = 0; slot < 4; slot++) {
                newGenerations[group * 4 + slot] = inventory.generation(group, slot);
                newRevisions[group * 4 + slot] = inventory.revision(group, slot);
            }
        }
        // Carries the acknowledged request id so the client can clear its pending request.
        return new AutomationNetwork.State(menu.containerId, menu.sessionId(), received.acknowledged(), applied,
                selected, open, editor, identities, values, newGenerations, newRevisions, masks);
    }

    private void transmit(boolean applied) {
        // The snapshot is sent only if the player's connection has the State channel. The
        // last-sent fields are updated either way, so broadcast will not resend the same state.
        if (owner instanceof ServerPlayer player && player.connection.hasChannel(zone.moddev.mc.lib.gui.runtime.AutomationNetwork.State.TYPE))
            PacketDistributor.sendToPlayer(player, snapshot(applied));
        lastInventoryRevision = inventory.viewRevision();
        lastSelected = selected;
        lastOpen = open;
        lastEditor = editor;
    }

    @Override
    public void broadcast() {
        if (client || processingAction) return;
        var revision = inventory.viewRevision();
        // Automatic updates report applied as true, since no rejected action is involved.
        if (revision != lastInventoryRevision || selected != lastSelected || open != lastOpen || editor != lastEditor)
            transmit(true);
    }

    public void receive(AutomationNetwork.State state) {
        if (!client || state.menu() != menu.containerId || state.session() != menu.sessionId()) return;
        // Group count and definition keys must match the server's exactly; a mismatch is treated
        // as a fatal desync.
        if (state.groups().length != inventory.groups().size()) throw new IllegalStateException("Resource groups differ");
        for (var group = 0; group < state.groups().length; group++) if (!state.groups()[group].equals(inventory.group(group).definitionKey()))
            throw new IllegalStateException("Resource group definitions differ");
        selected = state.selected();
        open = state.open();
        editor = state.editor();
        // The received arrays are stored by reference and fully replace the previous snapshot.
        modes = state.modes();
        disabledFaces = state.disabledFaces();
        generations = state.generations();
        revisions = state.revisions();
        // Passes the request id from the State to the client request tracker.
        requests.acknowledgeExact(state.request());
    }
}
