/*
 * Syncs statistics pages from a sampler into the menu's component state. On each snapshot it reads
 * pages for the host at the block entity level's game time and stores them under PAGES; pages
 * reads the synced state back. The stream format is a page count, then per page its id, label,
 * line count and lines. Decoding rejects more than 16 pages and more than MAX_ROWS lines per page.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.runtime.component.ComponentSnapshot;
import zone.moddev.mc.lib.gui.runtime.component.ComponentSync;
import zone.moddev.mc.lib.gui.runtime.component.MenuComponentRegistry;
import zone.moddev.mc.lib.gui.runtime.component.MenuSnapshot;

public final class StatsMenuComponent implements MenuSnapshot {
    /**
     * validPages is passed to the sync as its state check alongside the codec.
     */
    public static final ComponentSync<List<StatsPage>> PAGES = new ComponentSync<>(
        ResourceLocation.parse("mmdlib:statistics"), 2, StreamCodec.of((RegistryFriendlyByteBuf buffer, List<StatsPage> pages) -> {
            // Encoding refuses null pages, duplicate ids or more than 16 pages before anything is
            // written.
            if (!validPages(pages)) throw new IllegalArgumentException("Invalid statistics pages");
            buffer.writeVarInt(pages.size());
            for (StatsPage page : pages) {
                buffer.writeResourceLocation(page.id());
                ComponentSerialization.STREAM_CODEC.encode(buffer, page.label());
                List<Component> lines = page.lines();
                buffer.writeVarInt(lines.size());
                for (Component line : lines) ComponentSerialization.STREAM_CODEC.encode(buffer, line);
            }
        }, buffer -> {
            int count = buffer.readVarInt();
            // The page count is bounded before the loop, so a malformed count cannot drive it.
            if (count < 0 || count > 16) throw new IllegalArgumentException("Too many statistics pages");
            ArrayList<StatsPage> pages = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ResourceLocation id = buffer.readResourceLocation();
                Component label = ComponentSerialization.STREAM_CODEC.decode(buffer);
                int rows = buffer.readVarInt();
                // Checked here, before any line is decoded, even though the StatsPage constructor
                // repeats the limit.
                if (rows < 0 || rows > StatsPage.MAX_ROWS)
                    throw new IllegalArgumentException("Too many statistics rows");
                ArrayList<Component> lines = new ArrayList<>();
                for (int row = 0; row < rows; row++) {
                    lines.add(ComponentSerialization.STREAM_CODEC.decode(buffer));
                }
                pages.add(new StatsPage(id, label, lines));
            }
            return List.copyOf(pages);
        }), 65536, List::of, StatsMenuComponent::validPages);

    private static boolean validPages(List<StatsPage> pages) {
        // Page ids must be unique: counting distinct ids must give the list size.
        return pages.size() <= 16 && pages.stream().allMatch(Objects::nonNull)
            && pages.stream().map(StatsPage::id).distinct().count() == pages.size();
    }

    private final MenuComponentRegistry.Context context;
    private final ScreenStats sampler;

    public StatsMenuComponent(MenuComponentRegistry.Context context) {
        this.context = context;
        // The client side, or a context without a host, gets a private sampler; a server menu with
        // a host shares the host's sampler and its 20-tick cache.
        sampler = context.client() || context.host() == null
            ? new ScreenStats() : ScreenStats.forHost(context.host());
    }

    @Override
    public void snapshot(ComponentSnapshot values) {
        values.put(PAGES, sampler.read(context.host(), context.menu().blockEntity.getLevel().getGameTime()));
    }

    public List<StatsPage> pages() {
        return context.menu().components().state(this, PAGES);
    }
}
