/*
 * Turns material JSON into a named material and then into a content plan. Decoding uses a codec
 * bound to this factory's extensions, and the declared name must match the resource ID. create
 * validates events, gets a planner from the extensions and passes it through any template
 * overrides. It plans the parts the installed mods allow, then lets the extensions extend the
 * plan. Factories are immutable; withTemplates returns a new one, and the default installed check
 * asks the mod list.
 */
package zone.moddev.mc.lib.common.factories;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.builders.MaterialBuilder;
import zone.moddev.mc.lib.common.builders.MaterialContentPlanner;
import zone.moddev.mc.lib.common.codecs.MMDMaterialCodec;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialContentPlan;

/** Turns material JSON into a validated material and its content plan. */
public final class MaterialFactory {
    private final MaterialExtensions extensions;
    private final Predicate<String> installed;
    private final UnaryOperator<MaterialContentPlanner> customize;

    public record Result(MMDMaterial material, MaterialContentPlan content) { }

    /**
     * The mod list is queried on each test, not captured once.
     */
    public MaterialFactory() { this(id -> ModList.get().isLoaded(id)); }
    public MaterialFactory(Predicate<String> installed) { this(MaterialExtensions.GLOBAL, installed); }
    public MaterialFactory(MaterialExtensions extensions, Predicate<String> installed) {
        this(extensions, installed, UnaryOperator.identity());
    }
    private MaterialFactory(MaterialExtensions extensions, Predicate<String> installed,
            UnaryOperator<MaterialContentPlanner> customize) {
        this.extensions = Objects.requireNonNull(extensions);
        this.installed = Objects.requireNonNull(installed);
        this.customize = customize;
    }

    public MaterialFactory withTemplates(UnaryOperator<MaterialContentPlanner> overrides) {
        Objects.requireNonNull(overrides);
        // Chained overrides run in call order: withTemplates(a).withTemplates(b) applies the
        // earlier customization, then a, then b.
        return new MaterialFactory(extensions, installed, planner -> overrides.apply(customize.apply(planner)));
    }

    public MMDMaterial decode(ResourceLocation id, Reader json) {
        MMDMaterial spec = MMDMaterialCodec.forExtensions(extensions).parse(JsonOps.INSTANCE, JsonParser.parseReader(json))
                .getOrThrow(message -> new IllegalArgumentException("Material " + id + ": " + message));
        // An absent name is taken from the ID. A name of mod:tin read under ID mod:copper throws.
        if (spec.name().isPresent() && !spec.name().orElseThrow().equals(id)) {
            throw new IllegalArgumentException("Material name disagrees with resource ID: " + id);
        }
        return MaterialBuilder.from(spec).setName(id).build();
    }

    public Result load(ResourceLocation id, Reader json) {
        return create(decode(id, json));
    }

    /**
     * Failure to open the file still throws IOException. Runtime failures, including Gson parse
     * errors and IllegalArgumentException, are rewrapped with the file path prepended.
     */
    public Result load(ResourceLocation id, Path file) throws IOException {
        try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return load(id, reader);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(file + ": " + exception.getMessage(), exception);
        }
    }

    public Result create(MMDMaterial material) {
        // Only named materials can be planned, since the name becomes the plan ID.
        ResourceLocation id = material.name().orElseThrow(
                () -> new IllegalArgumentException("Material factory requires a named material"));
        try {
            // Checked again here because create also accepts materials that never passed through
            // the codec.
            extensions.events().validate(material.events());
            MaterialContentPlanner planner = Objects.requireNonNull(
                    customize.apply(extensions.planner(material, installed)), "custom planner");
            return new Result(material,
                    extensions.extend(material, planner.plan(id, extensions.selection(material), installed,
                            part -> extensions.available(part, installed)), installed));
        } catch (IllegalArgumentException exception) {
            // Only IllegalArgumentException gets the material ID prefix; other exceptions pass
            // through unchanged.
            throw new IllegalArgumentException("Material " + id + ": " + exception.getMessage(), exception);
        }
    }
}
