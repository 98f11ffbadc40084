/*
 * Tracks element action requests for one menu session on both the client and the server. On the
 * client, prepare encodes an action into a Widget packet and marks the element pending with the
 * client tick it was sent. receive matches a WidgetResult to that pending request, writes the
 * element's value and maximum into the shared values map, applies the states and holds the result
 * until takeResult. tickClient builds a rejected result for any request left unanswered for 100
 * ticks. On the server, handle checks the packet, limits actions per game tick, dispatches the
 * action and records the changed keys so appendCorrections can resend them. After close, prepare,
 * receive, tickClient and handle do nothing.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.elements.ButtonControl;
import zone.moddev.mc.lib.gui.runtime.ScreenNetwork.Widget;
import zone.moddev.mc.lib.gui.runtime.ScreenNetwork.WidgetResult;
import zone.moddev.mc.lib.gui.sync.ElementStateValue;
import zone.moddev.mc.lib.gui.sync.ElementStates;

final class ElementActionSession {
    /**
     * TIMEOUT_TICKS counts client ticks before a pending request is given up; MAX_ACTIONS_PER_TICK
     * caps the actions dispatched per game tick, and any further action in that tick is answered
     * as rejected without dispatch.
     */
    private static final int TIMEOUT_TICKS = 100,
        MAX_ACTIONS_PER_TICK = 8;
    private final MachineMenu menu;
    private final long sessionId;
    private final RegistryAccess registries;
    /**
     * The map passed in is stored as is, not copied, so value, maximum and state keys written here
     * land in the caller's map.
     */
    private final Map<Integer, Object> values;
    private final ElementStates elementStates;
    /**
     * nextRequest numbers client requests from 1 upward; lastRequest is the highest request the
     * server has taken, so every new packet must carry a strictly larger number.
     */
    private int nextRequest, lastRequest;
    /**
     * Starting at Long.MIN_VALUE makes the first handle call reset the per-tick counter.
     */
    private long actionTick = Long.MIN_VALUE;
    private int actionsThisTick;
    /**
     * Element index to the request id awaiting a reply; at most one per element.
     */
    private final Map<Integer, Integer> pending = new HashMap<>();
    /**
     * Results received but not yet taken; while one is held, prepare refuses that element.
     */
    private final Map<Integer, ScreenNetwork.WidgetResult> results = new HashMap<>();
    /**
     * Server-side value keys changed by results, flushed once by appendCorrections.
     */
    private final Set<Integer> refreshKeys = new HashSet<>();
    /**
     * Client tick at which each pending request was sent, checked by tickClient.
     */
    private final Map<Integer, Long> sentAt = new HashMap<>();
    private long clientTicks;
    private boolean closed;

    ElementActionSession(MachineMenu menu, long sessionId, RegistryAccess registries,
        Map<Integer, Object> values, ElementStates elementStates) {
        this.menu = menu;
        this.sessionId = sessionId;
        this.registries = registries;
        this.values = values;
        this.elementStates = elementStates;
    }

    long id() { return sessionId; }

    record Snapshot(Map<Integer, Object> values, Map<Integer, ElementStateValue> states) {}

    /**
     * Returns empty when the session is closed, the element is unknown, hidden, a disabled button,
     * already pending or holding an untaken result, or when the counter has reached
     * Integer.MAX_VALUE, so the increment below can never overflow.
     */
    public <T> Optional<Widget> prepare(Element element,
                                       ElementAction<T> action, T value) {
        int index = menu.findIndex(element);
        if (closed || index < 0 || !menu.visible(element)
            || element instanceof ButtonControl button
            && !button.enabled(menu.elementStates())
            || pending.containsKey(index) || results.containsKey(index)
            || nextRequest == Integer.MAX_VALUE) return Optional.empty();
        // The action must be the very instance registered on the element under its id; an equal
        // but different object is refused.
        if (element.action(action.id()).orElse(null) != action)
            throw new IllegalArgumentException("Action is not registered for " + element.getClass().getName());
        byte[] data;
        // An encoding failure is logged and leaves no pending state behind.
        try { data = action.encode(registries, value); }
        catch (RuntimeException failure) {
            MMDLib.LOGGER.error("Could not encode element action: {}", action.id(), failure);
            return Optional.empty();
        }
        int request = ++nextRequest;
        pending.put(index, request);
        sentAt.put(index, clientTicks);
        return Optional.of(new Widget(menu.containerId, sessionId, index, request, action.id(), data));
    }

    public boolean pending(Element element) { return pending.containsKey(menu.findIndex(element)); }

    /**
     * Drops results for another menu or session, and results whose request differs from the
     * pending one; Objects.equals also covers the case where nothing is pending for that element.
     */
    public void receive(WidgetResult result) {
        if (closed || result.menu() != menu.containerId || result.session() != sessionId
            || !java.util.Objects.equals(pending.get(result.element()), result.request())) return;
        pending.remove(result.element());
        sentAt.remove(result.element());
        // Element i stores its value at key 2i and its maximum at 2i + 1; for element 3 these are
        // keys 6 and 7.
        values.put(result.element() << 1, result.value());
        values.put((result.element() << 1) + 1, result.maximum());
        menu.apply(new HashMap<>(result.states()));
        results.put(result.element(), result);
    }

    public WidgetResult takeResult(Element element) {
        return results.remove(menu.findIndex(element));
    }

    /**
     * Iterates over a copy of sentAt because receive removes entries while the loop runs.
     */
    public void tickClient() {
        if (closed) return;
        clientTicks++;
        for (Map.Entry<Integer, Long> entry : new HashMap<>(sentAt).entrySet())
            if (clientTicks - entry.getValue() >= TIMEOUT_TICKS) {
                int index = entry.getKey();
                // The made-up result carries the pending request id so that receive accepts it; it
                // is marked rejected and reuses the element's current value and maximum, so those
                // entries stay the same.
                receive(new WidgetResult(menu.containerId, sessionId, index,
                    pending.get(index), false, values.get(index << 1),
                    values.get((index << 1) + 1), elementStates.sent(values)));
            }
    }

    /**
     * Returns null, sending nothing, for a closed session, an unauthorized player, the wrong menu
     * or session, a stale or repeated request, or an element index out of range.
     */
    public WidgetResult handle(ServerPlayer player, Widget packet) {
        if (closed || !menu.authorizesElementAction(player)
            || packet.menu() != menu.containerId
            || packet.session() != sessionId || packet.request() <= lastRequest
            || packet.element() < 0 || packet.element() >= menu.elements.size()) return null;
        long tick = player.level().getGameTime();
        if (actionTick != tick) { actionTick = tick; actionsThisTick = 0; }
        // lastRequest advances before the rate check, so a throttled request cannot be sent again
        // with the same id.
        lastRequest = packet.request();
        Element element = menu.elements.get(packet.element());
        // With the cap at 8, the ninth action in one game tick gets a rejected result built from
        // the current values.
        if (++actionsThisTick > MAX_ACTIONS_PER_TICK)
            return result(packet, false, values, elementStates.snapshot());
        boolean accepted = false;
        var action = element.action(packet.action());
        // Visibility, action registration and button state are checked again on the server; if a
        // check fails, accepted stays false but a result is still returned.
        if (menu.visible(element) && action.isPresent()
            && (!(element instanceof ButtonControl button)
                || button.enabled(menu.elementStates()))) try {
            accepted = action.get().dispatch(
                new ElementAction.Context(player, menu, element), packet.data());
        } catch (RuntimeException failure) {
            MMDLib.LOGGER.error("Element action failed: {}", packet.action(), failure);
        }
        var snapshot = menu.snapshotAfterElementAction(accepted);
        return result(packet, accepted, snapshot.values(), snapshot.states());
    }

    /**
     * Builds the result from the given snapshot and also writes its value, maximum and states into
     * values, marking each key for the next appendCorrections.
     */
    private WidgetResult result(Widget packet, boolean accepted,
                                Map<Integer, Object> snapshot,
                                Map<Integer, ElementStateValue> state) {
        // Each element owns two value keys: its value at 2i and its maximum at 2i + 1.
        var result = new WidgetResult(menu.containerId, sessionId, packet.element(),
            packet.request(), accepted, snapshot.get(packet.element() << 1),
            snapshot.get((packet.element() << 1) + 1), state);
        values.put(packet.element() << 1, result.value());
        values.put((packet.element() << 1) + 1, result.maximum());
        refreshKeys.add(packet.element() << 1);
        refreshKeys.add((packet.element() << 1) + 1);
        values.putAll(state);
        refreshKeys.addAll(state.keySet());
        return result;
    }

    /**
     * Overwrites delta with the snapshot's value for every marked key, putting null where the
     * snapshot lacks one, then clears the marks so each correction is sent once.
     */
    void appendCorrections(Map<Integer, Object> snapshot, Map<Integer, Object> delta) {
        for (var key : refreshKeys) delta.put(key, snapshot.get(key));
        refreshKeys.clear();
    }

    void close() {
        closed = true;
        pending.clear();
        results.clear();
        sentAt.clear();
        refreshKeys.clear();
    }
}
