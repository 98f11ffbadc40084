/*
 * Keeps one player's redstone drawer for a machine menu in step between client and server. On the
 * server, the getters read the RedstoneControl directly, action applies checked client requests to
 * it, and broadcast packs every face into a State packet, which it sends only when something
 * differs from the last one sent. On the client, the getters decode the last accepted State, send
 * issues numbered Action packets, tick resends a SYNC when the request tracker reports one is due,
 * and receive installs newer states and acknowledges requests. The client flag decides which
 * branch every getter takes.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import zone.moddev.mc.lib.api.capabilities.FaceMask;
import zone.moddev.mc.lib.api.redstone.RedstoneControl;
import zone.moddev.mc.lib.gui.drawer.BuiltinDrawers;
import zone.moddev.mc.lib.gui.runtime.component.DrawerSession;

/** Communicates GUI redstone settings in both directions. */
public final class RedstoneMenu implements DrawerSession {
    /**
     * Action kinds; Action accepts only kinds 0 to 7, so these eight constants cover every legal
     * value. TOGGLE and SYNC are sent without a face availability check.
     */
    public static final int TOGGLE = 0;
    public static final int SELECT = 1;
    public static final int MODE = 2;
    public static final int OUTSIDE = 3;
    public static final int RANGE = 4;
    public static final int SOURCE = 5;
    public static final int SYNC = 6;
    public static final int INVERT = 7;

    /**
     * Indexed by ordinal, both to decode a client face's mode and to turn a MODE request value
     * into a mode.
     */
    private static final RedstoneControl.Mode[] MODES = RedstoneControl.Mode.values();

    private final MachineMenu menu;
    private final Player owner;
    private final boolean client;
    public final RedstoneControl control;
    private int selected;
    /**
     * Client-side tracker: begin hands out request ids, tick reports when a SYNC is due, and
     * acknowledgeThrough clears requests the server confirmed.
     */
    private final MenuRequests.Client requests = new MenuRequests.Client(100);
    /**
     * Server-side tracker: receive vets incoming request ids, allow gates whether changes apply,
     * and acknowledged is echoed back in each State.
     */
    private final MenuRequests.Server received = new MenuRequests.Server(16);
    private boolean open;
    /**
     * Last State accepted on the client; while it is null the getters fall back to mode index 0,
     * range 1 to 15 and source -1.
     */
    private RedstoneNetwork.State state;
    /**
     * Last State sent by the server, compared field by field in broadcast to skip packets that
     * would change nothing.
     */
    private RedstoneNetwork.State sent;
    /**
     * Reused buffer of 8 ints per face for 6 faces: mode ordinal, outside, incoming, outgoing,
     * lower, upper, source + 1, inverted. Reuse works because the State constructor clones the
     * array, so sent keeps its own copy.
     */
    private final int[] snapshotFaces = new int[48];

    public RedstoneMenu(MachineMenu menu, Player owner, RedstoneControl control, boolean client) {
        this.menu = menu;
        this.owner = owner;
        this.control = control;
        this.client = client;
    }

    public boolean open() {
        return open;
    }

    /**
     * True when any face is in READ mode; conflicts is true only in that case and when the given
     * pause flag disagrees with paused().
     */
    public boolean watching() {
        for (int face = 0; face < 6; face++) {
            if (mode(face) == RedstoneControl.Mode.READ) {
                return true;
            }
        }
        return false;
    }

    public boolean paused() {
        return client ? state != null && state.paused() : control.paused();
    }

    public boolean conflicts(boolean manuallyPaused) {
        return watching() && manuallyPaused != paused();
    }

    public boolean faceAvailable(int face) {
        return client
                ? state != null && FaceMask.available(state.disabledFaces(), face)
                : control.faceAvailable(face);
    }

    /**
     * When the current face is unavailable, falls back to the lowest available face; if no face is
     * available, selected is left at 0.
     */
    private void normalizeSelection() {
        if (faceAvailable(selected)) {
            return;
        }
        selected = 0;
        for (int face = 0; face < 6; face++) {
            if (faceAvailable(face)) {
                selected = face;
                return;
            }
        }
    }

    public int selected() {
        normalizeSelection();
        return selected;
    }

    public boolean pending() {
        return requests.pending();
    }

    public long revision() {
        return client ? state == null ? 0L : state.revision() : control.revision();
    }

    public RedstoneControl.Mode mode(int face) {
        return client ? MODES[state == null ? 0 : state.faces()[face * 8]]
                : control.mode(face);
    }

    public boolean outside(int face) {
        return client
                ? state != null && state.faces()[face * 8 + 1] == 1
                : control.outside(face);
    }

    public int incoming(int face) {
        return client ? state == null ? 0 : state.faces()[face * 8 + 2] : control.incoming(face);
    }

    public int outgoing(int face) {
        return client ? state == null ? 0 : state.faces()[face * 8 + 3] : control.outgoing(face);
    }

    public boolean inverted(int face) {
        return client
                ? state != null && state.faces()[face * 8 + 7] == 1
                : control.inverted(face);
    }

    public int lower(int face) {
        return client ? state == null ? 1 : state.faces()[face * 8 + 4] : control.lower(face);
    }

    public int upper(int face) {
        return client ? state == null ? 15 : state.faces()[face * 8 + 5] : control.upper(face);
    }

    public int source(int face) {
        // Stored as source + 1 so that -1 fits the non-negative range State allows; a stored 0
        // decodes back to -1.
        return client
                ? state == null ? -1 : state.faces()[face * 8 + 6] - 1
                : control.source(face);
    }

    @Override
    public ResourceLocation drawerType() {
        return BuiltinDrawers.REDSTONE;
    }

    @Override
    public void closeServer() {
        open = false;
    }

    /**
     * Returns false for an unavailable face on face-specific kinds, or when the tracker's begin
     * gives 0. The packet carries the current revision so the server can reject edits made against
     * an outdated view.
     */
    public boolean send(int kind, int face, int column, int value) {
        if (kind != TOGGLE && kind != SYNC && !faceAvailable(face)) {
            return false;
        }
        int request = requests.begin();
        if (request == 0) {
            return false;
        }
        PacketDistributor.sendToServer(new RedstoneNetwork.Action(menu.containerId,
                menu.sessionId(), request, revision(), kind, face, column, value));
        return true;
    }

    @Override
    public void tickClient() {
        tick();
    }

    /**
     * When the tracker reports a SYNC is due, one is sent for the selected face, and the server
     * answers with a fresh State.
     */
    public void tick() {
        if (requests.tick()) {
            send(SYNC, selected, 0, 0);
        }
    }

    public void action(Player player, RedstoneNetwork.Action action) {
        // Ignores the action unless this is the server copy, the sender is the owner with this
        // menu still open and valid, container and session match, and the tracker accepts the
        // request id.
        if (client || player != owner || player.containerMenu != menu || !menu.stillValid(player)
                || action.menu() != menu.containerId || action.session() != menu.sessionId()
                || !received.receive(action.request())) {
            return;
        }
        normalizeSelection();
        // Changes apply only when allow accepts the current game time; broadcastChanges below runs
        // either way, so the client still receives an acknowledging state.
        if (received.allow(player.level().getGameTime())) {
            if (action.kind() == TOGGLE) {
                // Opening the drawer activates this session among the menu's components; closing
                // only clears the flag.
                open = !open;
                if (open) {
                    menu.components().activate(this);
                }
            } else if (open && faceAvailable(action.face())) {
                if (action.kind() == SELECT) {
                    selected = action.face();
                } else if (action.face() == selected && action.revision() == revision()) {
                    switch (action.kind()) {
                        case MODE -> {
                            if (action.value() >= 0 && action.value() < 3) {
                                control.mode(selected, MODES[action.value()]);
                            }
                        }
                        case OUTSIDE -> {
                            if (action.value() < 2 && mode(selected) == RedstoneControl.Mode.READ) {
                                control.outside(selected, action.value() == 1);
                            }
                        }
                        case INVERT -> {
                            if (mode(selected) == RedstoneControl.Mode.EMIT && action.value() < 2) {
                                control.inverted(selected, action.value() == 1);
                            }
                        }
                        case RANGE -> {
                            if (action.value() <= 255 && mode(selected) == RedstoneControl.Mode.READ) {
                                // The value packs both ends of the range, for example 63 gives 63
                                // / 16 = 3 and 63 % 16 = 15, so control.range receives 3 and 15.
                                control.range(selected, action.value() / 16, action.value() % 16);
                            }
                        }
                        case SOURCE -> {
                            if (mode(selected) == RedstoneControl.Mode.EMIT) {
                                control.source(selected, action.value());
                            }
                        }
                        default -> {
                        }
                    }
                }
            }
        }
        menu.broadcastChanges();
    }

    public void receive(RedstoneNetwork.State received) {
        // Drops states for another container or session, and states older than the current one; an
        // equal revision is accepted, so open and selected changes at an unchanged revision still
        // apply.
        if (received.menu() != menu.containerId || received.session() != menu.sessionId()
                || state != null && received.revision() < state.revision()) {
            return;
        }
        state = received;
        open = received.open();
        selected = received.selected();
        normalizeSelection();
        // Clears every pending request up to the id the server reports as received.
        requests.acknowledgeThrough(received.acknowledged());
    }

    @Override
    public void broadcast() {
        // Only the server copy sends, and only to a ServerPlayer whose connection has the State
        // channel registered.
        if (client || !(owner instanceof ServerPlayer player)
                || !player.connection.hasChannel(RedstoneNetwork.State.TYPE)) {
            return;
        }
        normalizeSelection();
        int[] faces = snapshotFaces;
        for (int face = 0; face < 6; face++) {
            faces[face * 8] = mode(face).ordinal();
            faces[face * 8 + 1] = outside(face) ? 1 : 0;
            faces[face * 8 + 2] = incoming(face);
            faces[face * 8 + 3] = outgoing(face);
            faces[face * 8 + 4] = lower(face);
            faces[face * 8 + 5] = upper(face);
            faces[face * 8 + 6] = source(face) + 1;
            faces[face * 8 + 7] = inverted(face) ? 1 : 0;
        }
        // A packet goes out when any field differs from the last one sent, including the
        // acknowledged id, so acknowledgements reach the client even when nothing else changed.
        if (sent == null
                || sent.acknowledged() != received.acknowledged()
                || sent.revision() != revision()
                || sent.open() != open
                || sent.selected() != selected
                || sent.paused() != control.paused()
                || sent.disabledFaces() != control.disabledFaceMask()
                || !Arrays.equals(sent.faces(), faces)) {
            RedstoneNetwork.State next = new RedstoneNetwork.State(menu.containerId,
                    menu.sessionId(), received.acknowledged(), revision(), open, selected,
                    control.paused(), faces, control.disabledFaceMask());
            PacketDistributor.sendToPlayer(player, next);
            sent = next;
        }
    }
}
