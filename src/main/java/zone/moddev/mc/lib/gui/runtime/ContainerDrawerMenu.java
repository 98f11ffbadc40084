/*
 * Runs one drawer panel inside a machine menu that lists the owner's equipped item containers and
 * pages through the slots of the selected one. On the client, request() builds numbered Request
 * packets, receive() takes in the server's State, and tickClient() asks for a SYNC when the
 * request tracker calls for one. On the server, action() checks a Request, rebuilds the source
 * list through refresh(), applies at most one item operation and then sends the result through
 * broadcast(). Both sides share the State record: the client reads it for policy and targets, and
 * the server replaces it whenever something visible or acknowledged changes.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.network.PacketDistributor;

import zone.moddev.mc.lib.gui.drawer.BuiltinDrawers;
import zone.moddev.mc.lib.gui.runtime.component.DrawerSession;

// панель надетых контейнеров внутри меню: сервер ведёт state, клиент шлёт запросы
public final class ContainerDrawerMenu implements DrawerSession {
    /**
     * Applied in refresh() through limit() before the filter, so sources that are empty or out of
     * range still count toward the 16.
     */
    public static final int MAX_CONTAINERS = 16;
    /**
     * Sources with more slots than MAX_SLOTS, or with no slots, are left out of the panel by
     * refresh().
     */
    public static final int MAX_SLOTS = 4096, MAX_PAGE = 54;
    /**
     * Request kinds sent in Request.kind(). PICKUP and QUICK_TAKE pack slot * 2 plus a
     * right-button bit into the argument. DISTRIBUTE uses argument 1 for paint mode. SWAP carries
     * a hotbar index from 0 to 8. SYNC also triggers a full menu resend.
     */
    public static final int TOGGLE = 0, SELECT = 1, PAGE = 2, PICKUP = 3, QUICK_TAKE = 4, QUICK_STORE = 5, SYNC = 6, DISTRIBUTE = 7, COLLECT = 8, SWAP = 9;

    private final MachineMenu menu;
    private final boolean equipment;
    private final Player owner;
    private final ContainerTargets targets;
    /**
     * Called on every refresh(). It returns the candidate sources in display order.
     */
    private final Supplier<List<EquippedContainers.Source>> discover;
    /**
     * Run both before and after each action, so refresh() sees containers as they are at that
     * moment.
     */
    private final Runnable invalidateDiscovery;

    @Override
    public ResourceLocation drawerType() { return equipment ? BuiltinDrawers.CURIOS : BuiltinDrawers.BACKPACK; }
    /**
     * The sources from the last refresh(). The selected index and the state lists all index into
     * it.
     */
    private List<EquippedContainers.Source> sources = List.of();
    /**
     * Slot counts recorded only when the sources are replaced. A later change in a source's size
     * counts as a replacement.
     */
    private List<Integer> sourceSizes = List.of();
    /**
     * The selected source index, and the first container slot shown on the current page.
     */
    private int selected, offset;
    private int pageSize = 27;
    private final MenuRequests.Client requests = new MenuRequests.Client(20);
    private final MenuRequests.Server received = new MenuRequests.Server(32);
    /**
     * pendingInventory stays set from the first inventory-changing request until an
     * acknowledgement clears it in receive().
     */
    private boolean open, pendingInventory;
    /**
     * Increments on every server-side change the client must notice. Requests carry the revision
     * they were built against, and action() only executes a request whose revision matches.
     */
    private long revision;
    private ContainerDrawerNetwork.State state;
    /**
     * True while state holds changes not yet sent. It stays set until broadcast() has a channel to
     * send on.
     */
    private boolean dirty;

    public ContainerDrawerMenu(MachineMenu menu, Player owner) {
        // The default discovery returns equipped containers only while the bound screen shows the
        // player inventory; otherwise the panel stays empty.
        this(menu, owner, () -> menu.bound.screen().playerInventory() ? EquippedContainers.find(owner) : List.of());
    }

    public ContainerDrawerMenu(MachineMenu menu, Player owner, Supplier<List<EquippedContainers.Source>> discover) { this(menu, owner, discover, false); }

    public ContainerDrawerMenu(MachineMenu menu, Player owner, Supplier<List<EquippedContainers.Source>> discover, boolean equipment) { this(menu, owner, discover, equipment, () -> {}); }

    public ContainerDrawerMenu(MachineMenu menu, Player owner, Supplier<List<EquippedContainers.Source>> discover, boolean equipment, Runnable invalidateDiscovery) {
        this.invalidateDiscovery = invalidateDiscovery;
        this.equipment = equipment;
        this.menu = menu;
        this.owner = owner;
        // Targets get a reference to this::state rather than a copy, so they always resolve
        // against the latest State.
        this.targets = new ContainerTargets(owner, menu.nativeSlots(), this::state);
        this.discover = discover;
        // Starts at revision 0 with empty lists and the default page size, so receive() accepts
        // any matching update.
        this.state = new ContainerDrawerNetwork.State(menu.containerId, equipment, menu.sessionId(), 0, 0, false, 0, 0, pageSize,
            List.of(), List.of(), List.of(), List.of(), List.of());
    }

    public ContainerDrawerNetwork.State state() { return state; }
    public ContainerTargets targets() { return targets; }
    /**
     * Falls back to STORAGE settings when there is no source. On the client this reads the
     * selected entry of the last received state.
     */
    public ContainerPolicy.Settings policy() { return state.presentations().isEmpty() ? ContainerPolicy.STORAGE.settings() : state.presentations().get(state.selected()).policy(); }
    public boolean allows(int kind) { return policy().allowsRequest(kind); }
    public boolean pending() { return requests.pending(); }
    @Override public boolean pendingInventory() { return pending() && pendingInventory; }

    public Optional<ContainerDrawerNetwork.Request> request(int kind, int argument, int size) { return request(kind, argument, size, List.of()); }

    /**
     * If requests.begin() returns id 0, no request is built, so callers must handle an empty
     * result.
     */
    public Optional<ContainerDrawerNetwork.Request> request(int kind, int argument, int size, List<Integer> slots) {
        int id = requests.begin();
        if (id == 0) return Optional.empty();
        // OR-assigned, so one pending inventory request keeps the flag set even if later requests
        // are only navigation.
        pendingInventory |= kind == PICKUP || kind == QUICK_TAKE || kind == QUICK_STORE || kind == DISTRIBUTE || kind == COLLECT || kind == SWAP;
        // Sends a copy of the cursor so the server can compare it with its own carried stack. It
        // also sends the state revision the client saw.
        return Optional.of(new ContainerDrawerNetwork.Request(menu.containerId, equipment, menu.sessionId(), state.revision(), id, kind, argument, size, menu.getCarried().copy(), slots));
    }

    // принимает authoritative state сервера для этого меню и сессии, если его revision не старше текущего
    public void receive(ContainerDrawerNetwork.State update) {
        // Drops updates for another menu, session or drawer kind, and any update older than the
        // current state. Equal revisions are accepted.
        if (update.equipment() != equipment || update.menu() != menu.containerId || update.session() != menu.sessionId() || update.revision() < state.revision()) return;
        state = update;
        // pendingInventory clears only when acknowledgeThrough reports that the outstanding
        // requests are covered.
        if (requests.acknowledgeThrough(update.acknowledged())) pendingInventory = false;
    }

    // когда requests.tick() этого требует, клиент просит сервер о синхронизации
    @Override
    public void tickClient() {
        // The SYNC request uses the page size from the last state, so a resync keeps the current
        // page layout.
        if (requests.tick()) request(SYNC, 0, state.pageSize()).ifPresent(r -> PacketDistributor.sendToServer(r));
    }

    // пересобирает реестр; offset/pageSize сохраняются, пока новый backend поддерживает заполненную страницу
    public void refresh() {
        // The source cap is applied before filtering, and each source's handler is queried for its
        // slot count.
        List<EquippedContainers.Source> found = discover.get().stream().limit(MAX_CONTAINERS)
            .filter(s -> !s.stack().isEmpty() && s.items().getSlots() > 0 && s.items().getSlots() <= MAX_SLOTS).toList();
        // A source counts as replaced if the count, any key or slot count differs, or if the icon
        // stack is a different object. The last check uses reference comparison, not content
        // comparison.
        boolean replaced = found.size() != sources.size();
        if (!replaced) for (int i = 0; i < found.size(); i++)
            if (!found.get(i).key().equals(sources.get(i).key()) || found.get(i).stack() != sources.get(i).stack()
                || found.get(i).items().getSlots() != sourceSizes.get(i)) { replaced = true; break; }
        sources = found;
        List<EquippedContainers.Presentation> presentations = found.stream().map(EquippedContainers.Source::presentation).toList();
        boolean policiesChanged = !presentations.stream().map(EquippedContainers.Presentation::policy).toList()
            .equals(state.presentations().stream().map(EquippedContainers.Presentation::policy).toList());
        // On replacement the panel closes, the selection and offset reset to 0, and the page size
        // comes from the first source's policy.
        if (replaced) {
            sourceSizes = found.stream().map(s -> s.items().getSlots()).toList();
            open = false; offset = 0; selected = 0;
            if (!presentations.isEmpty()) pageSize = presentations.getFirst().policy().initialPageSize();
            revision++; dirty = true;
        }
        // When a policy changed and rejects the current page, the page size is reset and the
        // offset is rounded down to the alignment. For example, offset 30 with alignment 9 becomes
        // 27.
        if (!presentations.isEmpty() && policiesChanged) {
            ContainerPolicy.Settings policy = presentations.get(selected).policy();
            if (!policy.acceptsPage(offset, pageSize)) { pageSize = policy.initialPageSize(); offset = offset / policy.pageAlignment() * policy.pageAlignment(); }
        }
        boolean presentationChanged = !presentations.equals(state.presentations());
        boolean iconsChanged = found.size() != state.icons().size();
        if (!iconsChanged) for (int i = 0; i < found.size(); i++)
            if (!ItemStack.isSameItemSameComponents(found.get(i).stack(), state.icons().get(i))) { iconsChanged = true; break; }
        // Slot contents are only gathered while the panel is open; a closed panel reports no
        // contents.
        IItemHandler items = open && !found.isEmpty() ? found.get(selected).items() : null;
        // Clamps the offset to the last slot. For example, a 10-slot source with offset 27 is
        // moved to offset 9.
        if (items != null) offset = Math.clamp(offset, 0, Math.max(0, items.getSlots() - 1));
        // The number of visible slots. With pageSize 27, 40 slots and offset 27, it is min(27, 13)
        // = 13.
        int count = items == null ? 0 : Math.min(pageSize, items.getSlots() - offset);
        EquippedContainers.DescribedHandler described = items instanceof EquippedContainers.DescribedHandler d ? d : null;
        boolean contentsChanged = count != state.contents().size();
        // Descriptions exist only for DescribedHandler sources. For other sources the expected
        // list size is 0.
        boolean descriptionsChanged = (described == null ? 0 : count) != state.descriptions().size();
        // Each flag stops comparing once it is set. Only the size check and these element checks
        // decide a change.
        for (int i = 0; i < count; i++) {
            if (!contentsChanged && !ItemStack.matches(items.getStackInSlot(offset + i), state.contents().get(i))) contentsChanged = true;
            if (!descriptionsChanged && described != null && !described.describe(offset + i).equals(state.descriptions().get(i))) descriptionsChanged = true;
        }
        // видимая page-map, выбор или визуал — новый revision даже без acknowledge
        if (descriptionsChanged || policiesChanged || open != state.open() || selected != state.selected() || offset != state.offset() || pageSize != state.pageSize()) { revision++; dirty = true; }
        // Icon, content and presentation changes are resent without a new revision, so pending
        // requests keep their revision.
        if (iconsChanged || contentsChanged || presentationChanged) dirty = true;
        // A rebuild is also needed when the server's acknowledged id has moved, so the client can
        // clear its pending requests.
        if (revision != state.revision() || received.acknowledged() != state.acknowledged() || iconsChanged || contentsChanged || presentationChanged) {
            List<ItemStack> icons = iconsChanged
                ? found.stream().map(s -> s.stack().copyWithCount(1)).toList() : state.icons();
            List<ItemStack> contents = state.contents();
            if (contentsChanged) {
                contents = new ArrayList<>(count);
                for (int i = 0; i < count; i++) contents.add(items.getStackInSlot(offset + i).copy());
            }
            List<EquippedContainers.SlotInfo> descriptions = state.descriptions();
            if (descriptionsChanged) {
                descriptions = new ArrayList<>();
                if (described != null) for (int i = 0; i < count; i++) descriptions.add(described.describe(offset + i));
            }
            state = new ContainerDrawerNetwork.State(menu.containerId, equipment, menu.sessionId(), revision,
                received.acknowledged(), open, selected, offset, pageSize,
                icons, replaced ? found.stream().map(EquippedContainers.Source::selectionKey).toList() : state.keys(), sourceSizes, contents, descriptions, presentations);
        }
    }

    // повторно проверяет источники и синхронизирует видимый membership/сверстку
    @Override
    public void broadcast() {
        // Only the server builds and sends state. On the client, the state comes from receive().
        if (owner.level().isClientSide) return;
        refresh();
        // If the player has no channel for State, dirty stays true and sending is retried on the
        // next broadcast.
        if (dirty && owner instanceof ServerPlayer player && player.connection.hasChannel(ContainerDrawerNetwork.State.TYPE)) {
            PacketDistributor.sendToPlayer(player, state);
            dirty = false;
        }
    }

    // чужой или повторный request игнорируется; устаревший или сверх лимита не выполняется, но state всё равно переотправляется
    public void action(net.minecraft.world.entity.player.Player player, ContainerDrawerNetwork.Request request) {
        // Checks that the request belongs to this menu, session and owner, and that the menu is
        // still open. received.receive rejects duplicate request ids before anything else runs.
        if (request.equipment() != equipment || player != owner || player.containerMenu != menu
            || !menu.stillValid(player) || request.menu() != menu.containerId
            || request.session() != menu.sessionId() || !received.receive(request.request())) return;
        invalidateDiscovery.run();
        refresh();
        // The rate limit uses game time. A stale revision skips the operation but still falls
        // through to the resend below.
        if (received.allow(player.level().getGameTime()) && request.revision() == revision) {
            if (request.kind() == TOGGLE && !sources.isEmpty()) {
                // Opening activates this drawer among the menu's components. Closing only flips
                // the flag.
                open = !open; if (open) menu.components().activate(this);
            } else {
                if (open && !sources.isEmpty()) {
                    EquippedContainers.Source source = sources.get(selected);
                    int slot = request.argument();
                    // Each kind must be allowed by the selected source's policy, or the request is
                    // ignored.
                    if (allows(request.kind())) switch (request.kind()) {
                        case SELECT -> {
                            if (slot >= 0 && slot < sources.size()) {
                                selected = slot; offset = 0;
                                // Reads the policy from state.presentations(), which the refresh()
                                // above has just rebuilt for the current sources.
                                pageSize = state.presentations().get(selected).policy().initialPageSize();
                            }
                        }
                        case PAGE -> {
                            // The offset must lie inside the source and be accepted by the policy
                            // together with the requested page size.
                            if (policy().acceptsPage(slot, request.pageSize()) && slot >= 0 && slot < source.items().getSlots()) {
                                pageSize = request.pageSize(); offset = slot;
                            }
                        }
                        case PICKUP, QUICK_TAKE -> {
                            // Unpacks the argument. For example, 7 gives slot 3 with a
                            // right-click, and 6 gives slot 3 with a left-click.
                            int actual = slot / 2;
                            // The slot must be on the visible page, and the client's cursor must
                            // match the server's, so a desynced click does nothing.
                            if (slot >= 0 && actual >= offset && actual < Math.min(offset + pageSize, source.items().getSlots())
                                && ItemStack.matches(request.carried(), menu.getCarried())) {
                                if (request.kind() == QUICK_TAKE) takeToPlayer(source.items(), actual);
                                else click(source, actual, slot % 2 == 1);
                            }
                        }
                        case QUICK_STORE -> {
                            if (ContainerTargets.playerIndexValid(slot) && ItemStack.matches(request.carried(), menu.getCarried())) storeFromPlayer(source, slot);
                        }
                        case DISTRIBUTE -> {
                            // Argument 1 selects paint mode. All target slots must be distinct and
                            // must resolve.
                            if (slot <= 1 && validTargets(request.slots(), source)
                                && ItemStack.matches(request.carried(), menu.getCarried())) distribute(source, request.slots(), slot == 1);
                        }
                        case COLLECT -> {
                            // The argument only proves the click was on a visible slot. collect()
                            // then scans the whole source.
                            if (visibleSlot(slot, source) && ItemStack.matches(request.carried(), menu.getCarried()))
                                collect(source);
                        }
                        case SWAP -> {
                            if (slot >= 0 && slot < 9 && request.slots().size() == 1 && visibleSlot(request.slots().getFirst(), source)
                                && ItemStack.matches(request.carried(), menu.getCarried())) swap(source, request.slots().getFirst(), slot);
                        }
                        default -> {}
                    }
                }
            }
        }
        // Always bumps the revision and marks the state dirty, so even a rejected or stale request
        // gets a fresh state back.
        revision++; dirty = true;
        // A SYNC also makes the menu resend all its slot data to the client.
        if (request.kind() == SYNC) menu.sendAllDataToRemote();
        invalidateDiscovery.run();
        menu.broadcastChanges();
        broadcast();
    }

    // закрытие на сервере сворачивает панель новым revision
    @Override public void closeServer() { if (open) { open = false; revision++; dirty = true; } }

    private boolean visibleSlot(int slot, EquippedContainers.Source source) {
        return slot >= offset && slot < Math.min(offset + pageSize, source.items().getSlots());
    }

    private boolean validTargets(List<Integer> slots, EquippedContainers.Source source) {
        // Rejects empty lists, duplicate indices and any index that targets cannot resolve for
        // this source.
        return !slots.isEmpty() && slots.stream().distinct().count() == slots.size() && slots.stream().allMatch(i -> targets.resolve(i, source) != null);
    }

    // остаток после дели целочисленно и целиком остаётся у игрока; protected/индивидуально invalid slots не получают части
    private void distribute(EquippedContainers.Source source, List<Integer> slots, boolean paint) {
        ItemStack carried = menu.getCarried();
        // When the policy protects the source, the container item itself cannot be spread into
        // slots.
        if (carried.isEmpty() || policy().protectSource() && ItemStack.isSameItemSameComponents(carried, source.stack())) return;
        List<Integer> eligible = slots.stream().filter(slot -> {
            ContainerTargets.Resolved target = targets.resolve(slot, source);
            // A slot is eligible only if a simulated one-item insert is fully accepted.
            return target != null && target.items().insertItem(target.index(), carried.copyWithCount(1), true).isEmpty();
        }).toList();
        if (eligible.isEmpty()) return;
        // An even split rounded down. For example, 10 items over 3 slots gives 3 each, and 1 stays
        // on the cursor. Paint mode puts 1 in each slot.
        int share = paint ? 1 : carried.getCount() / eligible.size();
        // With fewer items than eligible slots, such as 2 items over 3 slots, the share is 0 and
        // nothing moves.
        if (share == 0) return;
        ItemStack remaining = carried.copy();
        for (int slot : eligible) {
            ContainerTargets.Resolved target = targets.resolve(slot, source);
            // Resolved again because earlier inserts in this loop may have changed the targets.
            if (target == null) continue;
            IItemHandler items = target.items();
            int index = target.index();
            int amount = Math.min(share, remaining.getCount());
            ItemStack rest = items.insertItem(index, remaining.copyWithCount(amount), false);
            // Shrinks only by the amount the handler accepted. The handler's leftover stays in
            // remaining.
            remaining.shrink(amount - rest.getCount());
            if (remaining.isEmpty()) break;
        }
        menu.setCarried(remaining);
    }

    // добирает курсор до max-stack: сначала из неполных стопок, затем из любых; контейнер раньше инвентаря игрока
    private void collect(EquippedContainers.Source source) {
        ItemStack carried = menu.getCarried().copy();
        if (carried.isEmpty()) return;
        InvWrapper player = new InvWrapper(owner.getInventory());
        // Pass 0 takes only from stacks that are not full; pass 1 takes from any match. In each
        // pass the container is scanned before the player.
        for (int pass = 0; pass < 2; pass++) for (IItemHandler items : List.of(source.items(), player)) {
            // Only the 36 main inventory slots are scanned, wrapped as a handler so both sources
            // use the same extract calls.
            int size = items == player ? 36 : items.getSlots();
            for (int slot = 0; slot < size && carried.getCount() < carried.getMaxStackSize(); slot++) {
                ItemStack stored = items.getStackInSlot(slot);
                if (ItemStack.isSameItemSameComponents(stored, carried) && (pass != 0 || stored.getCount() < stored.getMaxStackSize())) {
                    ItemStack removed = items.extractItem(slot, carried.getMaxStackSize() - carried.getCount(), false);
                    // If the extracted stack does not match the cursor, it is put back through
                    // recover() instead of being merged.
                    if (ItemStack.isSameItemSameComponents(removed, carried)) carried.grow(removed.getCount());
                    else recover(items, slot, removed);
                }
            }
        }
        menu.setCarried(carried);
    }

    // обмен слота контейнера с ячейкой hotbar; если вставка отклонена, всё возвращается на места
    private void swap(EquippedContainers.Source source, int slot, int hotbar) {
        IItemHandler items = source.items();
        ItemStack required = owner.getInventory().getItem(hotbar).copy();
        ItemStack existing = items.getStackInSlot(slot).copy();
        // Stops without changes if the hotbar item is the protected container item, is invalid for
        // the slot, or exceeds the slot limit or its max stack size.
        if (!required.isEmpty() && ((policy().protectSource() && ItemStack.isSameItemSameComponents(required, source.stack()))
            || !items.isItemValid(slot, required) || required.getCount() > Math.min(items.getSlotLimit(slot), required.getMaxStackSize()))) return;
        // A simulated extraction must return exactly the stored stack. Oversized stacks are never
        // swapped.
        if (!existing.isEmpty() && (existing.getCount() > existing.getMaxStackSize() || !ItemStack.matches(items.extractItem(slot, existing.getCount(), true), existing))) return;
        ItemStack removed = items.extractItem(slot, existing.getCount(), false);
        if (!ItemStack.matches(removed, existing)) { recover(items, slot, removed); return; }
        // The hotbar slot is cleared before the insert, so the hotbar item is never held in two
        // places.
        owner.getInventory().setItem(hotbar, ItemStack.EMPTY);
        ItemStack rejected = required.isEmpty() ? ItemStack.EMPTY : items.insertItem(slot, required, false);
        // On a full rejection the hotbar item is restored, and the removed stack goes back to the
        // container slot.
        if (!required.isEmpty() && ItemStack.matches(rejected, required)) { owner.getInventory().setItem(hotbar, required); recover(items, slot, removed); }
        else {
            // On a partial insert the hotbar keeps the rejected rest, and the removed stack goes
            // to the player through giveToPlayer.
            owner.getInventory().setItem(hotbar, rejected.isEmpty() ? removed : rejected);
            if (!rejected.isEmpty()) giveToPlayer(removed);
        }
        owner.getInventory().setChanged();
    }

    // возвращает stack в слот, не вошедшее отдаётся игроку
    private void recover(IItemHandler items, int slot, ItemStack stack) { if (!stack.isEmpty()) giveToPlayer(items.insertItem(slot, stack, false)); }

    // player recovery не даёт drawer выбросить предмет, пока есть обычное место; дроп — последний вариант
    private void giveToPlayer(ItemStack stack) {
        // insertIntoPlayer shrinks the stack in place, so anything left afterwards did not fit.
        insertIntoPlayer(stack);
        if (!stack.isEmpty()) owner.drop(stack, false);
    }

    // точный inventory stack-merge/empty-fill до Minecraft max
    private void insertIntoPlayer(ItemStack stack) {
        // Pass 0 merges into matching stacks and pass 1 fills empty slots. Both passes use only
        // the 36 main slots.
        for (int pass = 0; pass < 2; pass++) for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            ItemStack existing = owner.getInventory().getItem(slot);
            if (pass == 0 ? ItemStack.isSameItemSameComponents(existing, stack) : existing.isEmpty()) {
                // Room is capped by both the inventory's and the item's max. For example, 64 minus
                // an existing 60 leaves 4.
                int room = Math.max(0, Math.min(owner.getInventory().getMaxStackSize(), stack.getMaxStackSize()) - existing.getCount());
                int add = Math.min(room, stack.getCount());
                if (add > 0) { owner.getInventory().setItem(slot, stack.copyWithCount(existing.getCount() + add)); stack.shrink(add); }
            }
        }
        owner.getInventory().setChanged();
    }

    // обычный item-control canon: пустой курсор поднимает до max size (правый — половину), заполненный вставляет целиком/один
    private void click(EquippedContainers.Source source, int slot, boolean right) {
        IItemHandler items = source.items();
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty()) {
            ItemStack stored = items.getStackInSlot(slot);
            if (stored.isEmpty()) return;
            // A right-click takes half, rounded up, so 5 gives 3. The amount is capped at the
            // item's max stack size even when a slot holds more.
            int amount = Math.min(stored.getMaxStackSize(), right ? stored.getCount() / 2 + stored.getCount() % 2 : stored.getCount());
            menu.setCarried(items.extractItem(slot, amount, false));
        } else {
            if (policy().protectSource() && ItemStack.isSameItemSameComponents(carried, source.stack())) return;
            int amount = right ? 1 : carried.getCount();
            ItemStack rejected = items.insertItem(slot, carried.copyWithCount(amount), false);
            int inserted = amount - rejected.getCount();
            // The cursor changes only if something was inserted. A fully rejected stack leaves it
            // as it was.
            if (inserted > 0) menu.setCarried(carried.copyWithCount(carried.getCount() - inserted));
        }
    }

    // перекладывает stack игрока в контейнер: сначала в совпадающие слоты, затем в пустые
    private void storeFromPlayer(EquippedContainers.Source source, int index) {
        ItemStack inventory = owner.getInventory().getItem(index);
        if (inventory.isEmpty() || policy().protectSource() && ItemStack.isSameItemSameComponents(inventory, source.stack())) return;
        ItemStack remaining = inventory.copy();
        for (int pass = 0; pass < 2 && !remaining.isEmpty(); pass++)
            for (int slot = 0; slot < source.items().getSlots() && !remaining.isEmpty(); slot++) {
                // DescribedHandler slots that refuse quick insertion are skipped in both passes.
                if (source.items() instanceof EquippedContainers.DescribedHandler describedHandler && !describedHandler.quickInsert(slot)) continue;
                ItemStack stored = source.items().getStackInSlot(slot);
                if (pass == 0 ? ItemStack.isSameItemSameComponents(stored, remaining) : stored.isEmpty())
                    remaining = source.items().insertItem(slot, remaining, false);
            }
        // Whatever did not fit goes back into the original player slot.
        owner.getInventory().setItem(index, remaining);
        owner.getInventory().setChanged();
    }

    // забирает из слота столько, сколько вмещает инвентарь игрока; не вошедшее возвращается в слот
    private void takeToPlayer(IItemHandler handler, int slot) {
        ItemStack shown = handler.getStackInSlot(slot);
        if (shown.isEmpty()) return;
        // Simulates taking up to one max stack, so the space calculation uses what the handler
        // would really give.
        ItemStack target = handler.extractItem(slot, shown.getMaxStackSize(), true);
        if (target.isEmpty()) return;
        int space = 0;
        for (int index = 0; index < 36; index++) {
            ItemStack stack = owner.getInventory().getItem(index);
            // Counts free room in empty or matching slots. For example, two empty slots and one
            // stack of 60 give 64 + 64 + 4 = 132.
            if (stack.isEmpty() || ItemStack.isSameItemSameComponents(stack, target)) space += Math.max(0, Math.min(owner.getInventory().getMaxStackSize(), target.getMaxStackSize()) - stack.getCount());
        }
        if (space == 0) return;
        // Extracts no more than the counted space, so insertIntoPlayer is normally able to place
        // all of it.
        ItemStack removed = handler.extractItem(slot, Math.min(space, target.getCount()), false);
        insertIntoPlayer(removed);
        if (!removed.isEmpty()) {
            // Anything that still did not fit goes back into the slot, and whatever the slot also
            // rejects is dropped at the player.
            ItemStack rejected = handler.insertItem(slot, removed, false);
            if (!rejected.isEmpty()) owner.drop(rejected, false);
        }
    }
}
