/*
 * Samples statistics from a host's providers and turns them into formatted pages, one per
 * timescale. One sampler is shared per host, so menus on the same host reuse its samples and its
 * cached pages. read returns the last pages again while fewer than 20 ticks have passed. Otherwise
 * readParts runs. It collects each distinct provider's section and sums each resource's maximum
 * per-tick use into demands. It then samples every row, passing the earlier sample on while the
 * row's value class and sampling key are unchanged, and prunes rows and providers that are gone.
 * Finally it formats only rows whose demand resource has a positive total.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import zone.moddev.mc.lib.api.stats.Statistics;
import zone.moddev.mc.lib.api.stats.StatsFormatContext;
import zone.moddev.mc.lib.api.stats.StatsProvider;
import zone.moddev.mc.lib.api.stats.StatsSamplingContext;
import zone.moddev.mc.lib.api.stats.StatsTimescale;

final class ScreenStats {
    /**
     * Hosts are weak keys and samplers sit behind weak references, so this map keeps neither
     * alive; a sampler is only found again while something else still holds it.
     */
    private static final Map<ScreenHost, WeakReference<ScreenStats>> SHARED =
        new WeakHashMap<>();
    /**
     * The last sample of a row together with the value class and sampling key it was taken with;
     * both must match before it is handed back as the previous sample.
     */
    private record Sampled(Class<?> type, Object key, Statistics.Sample sample) {
    }

    private record Part(StatsProvider provider, Statistics section) {
    }

    /**
     * Keyed by provider identity, then by row id.
     */
    private final Map<StatsProvider, Map<String, Sampled>> samples = new IdentityHashMap<>();
    private List<StatsPage> snapshot = List.of();
    /**
     * Long.MIN_VALUE marks a sampler that has never been read.
     */
    private long lastTick = Long.MIN_VALUE;

    static ScreenStats forHost(ScreenHost host) {
        WeakReference<ScreenStats> reference = SHARED.get(host);
        ScreenStats shared = reference == null ? null : reference.get();
        if (shared == null) {
            shared = new ScreenStats();
            SHARED.put(host, new WeakReference<>(shared));
        }
        return shared;
    }

    List<StatsPage> read(ScreenHost host, long tick) {
        // With lastTick 100, tick 119 returns the cached pages and tick 120 resamples; a tick
        // below 100 also resamples, because the difference check only applies to ticks at or after
        // lastTick.
        if (lastTick != Long.MIN_VALUE && tick >= lastTick && tick - lastTick < 20L) {
            return snapshot;
        }
        // A null host samples no providers with the default timescales, which yields one empty
        // page per timescale.
        return readParts(host == null ? List.of() : host.screenStats(),
            host == null ? StatsTimescale.DEFAULTS : host.screenStatsTimescales(), tick);
    }

    List<StatsPage> readParts(List<? extends StatsProvider> providers, long tick) {
        return readParts(providers, StatsTimescale.DEFAULTS, tick);
    }

    List<StatsPage> readParts(List<? extends StatsProvider> providers,
                              List<StatsTimescale> timescales, long tick) {
        timescales = StatsTimescale.checked(timescales);
        // A tick earlier than the last read drops every stored sample, so no value is sampled
        // against a previous sample taken at a later tick.
        if (tick < lastTick) {
            samples.clear();
        }
        lastTick = tick;
        Set<StatsProvider> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayList<Part> parts = new ArrayList<>();
        IdentityHashMap<Object, BigInteger> demands = new IdentityHashMap<>();
        for (StatsProvider provider : providers) {
            // A provider listed twice, by identity, is sampled, shown and counted in demands only
            // once.
            if (!seen.add(provider)) continue;
            Statistics section = provider.statistics();
            parts.add(new Part(provider, section));
            for (Statistics.EnergyUse use : section.maximumUses()) {
                // Totals are summed per resource object by identity, in BigInteger so they cannot
                // overflow; providers using 40 and 60 per tick of the same resource give 100.
                demands.merge(use.resource(), use.perTick(), BigInteger::add);
            }
        }
        // Built only after every provider's uses are summed, so each row samples against the full
        // totals.
        StatsSamplingContext context = new StatsSamplingContext(tick, demands);
        for (Part part : parts) {
            Map<String, Sampled> rows =
                samples.computeIfAbsent(part.provider(), ignored -> new HashMap<>());
            HashSet<String> currentIds = new HashSet<>();
            for (Statistics.Row row : part.section().rows()) {
                currentIds.add(row.id());
                Statistics.Value value = row.value();
                Object key = Objects.requireNonNull(value.samplingKey(), "Statistic sampling key");
                Sampled old = rows.get(row.id());
                // A changed value class or sampling key starts the row afresh with a null previous
                // sample.
                Statistics.Sample previous = old != null && old.type() == value.getClass()
                    && Objects.equals(old.key(), key) ? old.sample() : null;
                Statistics.Sample sample =
                    Objects.requireNonNull(value.sample(context, previous), "Statistic sample");
                rows.put(row.id(), new Sampled(value.getClass(), key, sample));
            }
            // Rows the provider no longer lists lose their stored sample.
            rows.keySet().retainAll(currentIds);
        }
        // Providers absent from this read lose all their stored samples.
        samples.keySet().retainAll(seen);
        ArrayList<StatsPage> result = new ArrayList<>();
        for (StatsTimescale timescale : timescales) {
            ArrayList<Component> lines = new ArrayList<>();
            for (Part part : parts) {
                Statistics section = part.section();
                // A row tied to a demand resource is shown only while the summed demand for that
                // resource is above zero; rows without one are always shown.
                List<Statistics.Row> visible = section.rows().stream()
                    .filter(row -> row.demandResource() == null
                        || demands.getOrDefault(row.demandResource(), BigInteger.ZERO).signum() > 0)
                    .toList();
                if (visible.isEmpty()) continue;
                // A blank line separates consecutive sections on the same page.
                if (!lines.isEmpty()) lines.add(Component.empty());
                // A title equal to the empty component is left out rather than drawn as an empty
                // bold line.
                if (!section.title().equals(Component.empty())) {
                    lines.add(section.title().copy().withStyle(ChatFormatting.BOLD));
                }
                for (Statistics.Row row : visible) {
                    MutableComponent line = row.label().copy().append(": ");
                    // Formats the sample stored for this row earlier in the same call, using this
                    // page's timescale and the row's unit, decimals and per-timescale flag.
                    line.append(samples.get(part.provider()).get(row.id()).sample().format(
                        new StatsFormatContext(timescale, row.unit(), row.decimals(),
                            row.perTimescale())));
                    lines.add(line);
                }
            }
            // A page with no visible rows still gets a single placeholder line.
            if (lines.isEmpty()) lines.add(Statistics.label("empty"));
            result.add(new StatsPage(timescale.id(), timescale.label(), lines));
        }
        // Kept as the snapshot that read returns until 20 ticks pass.
        return snapshot = List.copyOf(result);
    }
}
