// Stand-in for the integrated game's local connection (Minecraft's Connection over a local channel, NeoForge's payload
// dispatch, the game's menu packets): the payloads registered on RegisterPayloadHandlersEvent that PacketDistributor queued
// are encoded, decoded and handed to the other side's handler; ServerPlayer.openMenu reaches the client as the open-screen
// packet (MenuType's factory reads the extra data, MenuScreens builds the screen registered on RegisterMenuScreensEvent);
// the server menu's slots and carried stack reach the client menu as the container content packets do.
package net.neoforged.fml.startup;

import java.util.Map;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LoopbackConnection {
    private static Map<ResourceLocation, PayloadRegistrar.Registration<?>> payloads = Map.of();
    private static RegisterMenuScreensEvent screens;
    private static ServerPlayer server;

    private LoopbackConnection() {
    }

    /** The game's open-screen packet, queued among the payloads so that it arrives in order. */
    private record OpenScreen(int containerId, MenuType<?> menuType, Component title, byte[] data) implements CustomPacketPayload {
        static final Type<OpenScreen> TYPE = new Type<>(ResourceLocation.withDefaultNamespace("open_screen"));

        @Override
        public Type<OpenScreen> type() {
            return TYPE;
        }
    }

    /** The game's container-close packet from the client. */
    private record CloseContainer(int containerId) implements CustomPacketPayload {
        static final Type<CloseContainer> TYPE = new Type<>(ResourceLocation.withDefaultNamespace("container_close"));

        @Override
        public Type<CloseContainer> type() {
            return TYPE;
        }
    }

    /** The game's container-click packet from the client. */
    private record ContainerClick(int containerId, int slot, int button, net.minecraft.world.inventory.ClickType clickType) implements CustomPacketPayload {
        static final Type<ContainerClick> TYPE = new Type<>(ResourceLocation.withDefaultNamespace("container_click"));

        @Override
        public Type<ContainerClick> type() {
            return TYPE;
        }
    }

    /** MultiPlayerGameMode.handleInventoryMouseClick: the client's menu is clicked, then the server's when the packet arrives. */
    public static void containerClick(AbstractContainerMenu menu, int slot, int button, net.minecraft.world.inventory.ClickType type) {
        var player = Minecraft.getInstance().player;
        menu.clicked(slot, button, type, player);
        if (server != null) PacketDistributor.sendToServer(new ContainerClick(menu.containerId, slot, button, type));
    }

    /** ServerPlayer.closeContainer: the client is told (ClientboundContainerClosePacket) and closes its screen. */
    public static void containerClosed(ServerPlayer player, int containerId) {
        if (player == server) PacketDistributor.sendToPlayer(player, new CloseContainer(containerId));
    }

    /** LocalPlayer.closeContainer: the server closes the same menu when the packet arrives. */
    public static void closeContainer(int containerId) {
        if (server != null) PacketDistributor.sendToServer(new CloseContainer(containerId));
    }

    /** The client logs in: its player joins Minecraft's level, and the server's player gets a connection to every channel. */
    static void connect(RegisterPayloadHandlersEvent registered, RegisterMenuScreensEvent menuScreens, ServerPlayer player) {
        payloads = registered.registrations();
        screens = menuScreens;
        server = player;
        player.connection = new ServerGamePacketListenerImpl(payloads.values().stream()
                .filter(registration -> !registration.toServer()).<CustomPacketPayload.Type<?>>map(PayloadRegistrar.Registration::type)
                .collect(java.util.stream.Collectors.toSet()));
        var minecraft = Minecraft.getInstance();
        var level = player.level();
        if (minecraft.level == null) minecraft.level = new ClientLevel(level.dimension(), level.registryAccess(), level.getRecipeManager());
        minecraft.player = new LocalPlayer(minecraft.level, player.blockPosition(), player.getYRot());
        minecraft.player.setUUID(player.getUUID());
        minecraft.connection = new ClientPacketListener();
    }

    /** ServerPlayer.openMenu: the client is told to open the menu with the extra data written by the server. */
    public static void openScreen(ServerPlayer player, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (player != server) return;
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        if (extraData != null) extraData.accept(buffer);
        byte[] data = new byte[buffer.readableBytes()];
        buffer.readBytes(data);
        PacketDistributor.sendToPlayer(player, new OpenScreen(menu.containerId, menu.getType(), title, extraData == null ? null : data));
    }

    /** Delivers every queued payload to the other side (handlers may queue more), then sends the menu's contents. */
    public static void flush() {
        if (server == null) return;
        for (PacketDistributor.Sent sent; (sent = PacketDistributor.SENT.poll()) != null; ) {
            if (sent.player() != null && sent.player() != server) continue;
            if (sent.payload() instanceof CloseContainer close) {
                var client = Minecraft.getInstance().player;
                if (sent.player() != null) {
                    if (client.containerMenu.containerId == close.containerId()) {
                        client.clientSideCloseContainer();
                        Minecraft.getInstance().setScreen(null);
                    }
                } else if (server.containerMenu.containerId == close.containerId()) server.doCloseContainer();
                continue;
            }
            if (sent.payload() instanceof ContainerClick click) {
                if (server.containerMenu.containerId == click.containerId()) server.containerMenu.clicked(click.slot(), click.button(), click.clickType(), server);
                continue;
            }
            if (sent.payload() instanceof OpenScreen open) {
                open(open);
                continue;
            }
            var registration = payloads.get(sent.payload().type().id());
            if (registration == null || registration.toServer() != (sent.player() == null))
                throw new IllegalStateException("No " + (sent.player() == null ? "server" : "client") + " handler for payload " + sent.payload().type().id());
            Player receiver = sent.player() == null ? server : Minecraft.getInstance().player;
            deliver(registration, sent.payload(), receiver);
        }
        var client = Minecraft.getInstance().player;
        if (client != null && client.containerMenu.containerId == server.containerMenu.containerId
                && client.containerMenu.slots.size() == server.containerMenu.slots.size()) {
            for (int i = 0; i < server.containerMenu.slots.size(); i++) {
                ItemStack stack = server.containerMenu.slots.get(i).getItem();
                if (!ItemStack.matches(stack, client.containerMenu.slots.get(i).getItem())) client.containerMenu.slots.get(i).set(stack.copy());
            }
            client.containerMenu.setCarried(server.containerMenu.getCarried().copy());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload, Player receiver) {
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.registryAccess());
        ((net.minecraft.network.codec.StreamCodec<? super RegistryFriendlyByteBuf, T>) registration.codec()).encode(buffer, (T) payload);
        T decoded = registration.codec().decode(buffer);
        if (buffer.isReadable()) throw new IllegalStateException("Payload " + registration.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        registration.handler().handle(decoded, () -> receiver);
    }

    // MenuScreens.create: the menu from its type (and the extra data), then the registered screen, opened.
    private static <M extends AbstractContainerMenu> void open(OpenScreen open) {
        var minecraft = Minecraft.getInstance();
        @SuppressWarnings("unchecked") MenuType<M> type = (MenuType<M>) open.menuType();
        M menu = open.data() == null ? type.create(open.containerId(), minecraft.player.getInventory())
                : type.create(open.containerId(), minecraft.player.getInventory(),
                        new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.data()), minecraft.player.registryAccess()));
        var constructor = screens == null ? null : screens.getScreenConstructor(type);
        if (constructor == null) throw new IllegalStateException("No screen registered for menu type " + type);
        Screen screen = (Screen) constructor.create(menu, minecraft.player.getInventory(), open.title());
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
    }
}
