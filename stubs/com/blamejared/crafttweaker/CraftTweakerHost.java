// Stand-in for CraftTweaker's own start: its plugin manager (finds the @CraftTweakerPlugin classes and calls their
// registration steps), its loader and load source registries, its script run manager and its reload-time script run.
// No ZenScript interpreter: a "script" of a loader is Java code registered here, calling the @ZenRegister API as the
// script would; a run of a loader runs its scripts in order.
package com.blamejared.crafttweaker;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.plugin.CraftTweakerPlugin;
import com.blamejared.crafttweaker.api.plugin.ICraftTweakerPlugin;
import com.blamejared.crafttweaker.api.recipe.handler.IRecipeHandler;
import com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRunModuleConfigurator;
import com.blamejared.crafttweaker.api.zencode.scriptrun.ScriptRunConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

public final class CraftTweakerHost {
    /** CraftTweaker's own loader, run on every data reload. */
    public static final String RELOAD_LOADER = "crafttweaker";
    private static final ResourceLocation RELOAD_SOURCE = ResourceLocation.fromNamespaceAndPath("crafttweaker", "reload");
    private static final Map<String, List<Script>> SCRIPTS = new LinkedHashMap<>();
    private static final Map<String, List<String>> LOADERS = new LinkedHashMap<>(Map.of(RELOAD_LOADER, List.of()));
    private static final Set<ResourceLocation> SOURCES = new LinkedHashSet<>(Set.of(RELOAD_SOURCE));
    private static final Map<String, IScriptRunModuleConfigurator> CONFIGURATORS = new LinkedHashMap<>();
    private static final Map<Class<?>, IRecipeHandler<?>> HANDLERS = new LinkedHashMap<>();
    private static RecipeManager recipes;

    private CraftTweakerHost() {
    }

    /** The body of one script file of a loader (what {@code #loader <loader>} selects). */
    @FunctionalInterface
    public interface Script {
        void run() throws Exception;
    }

    public static synchronized void script(String loader, Script script) {
        SCRIPTS.computeIfAbsent(loader, key -> new ArrayList<>()).add(script);
    }

    /** CraftTweaker's start, before the mods construct: plugins of every mod file, then the script run manager. */
    public static void start(Path gameDir, List<Map.Entry<ClassLoader, List<Path>>> classRoots) {
        CraftTweakerAPI.setScriptsDirectory(gameDir.resolve("scripts"));
        for (var file : classRoots) {
            for (Path root : file.getValue()) {
                try (var classes = Files.walk(root)) {
                    for (Path path : classes.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                        if (!new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1)
                                .contains("Lcom/blamejared/crafttweaker/api/plugin/CraftTweakerPlugin;")) continue;
                        String name = root.relativize(path).toString().replace('\\', '/').replace('/', '.');
                        Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, file.getKey());
                        if (type.isAnnotationPresent(CraftTweakerPlugin.class)) load(type.asSubclass(ICraftTweakerPlugin.class));
                    }
                } catch (IOException | ReflectiveOperationException error) {
                    throw new IllegalStateException("CraftTweaker cannot load the plugins of " + root, error);
                }
            }
        }
        CraftTweakerAPI.setScriptRunManager(configuration -> {
            if (!LOADERS.containsKey(configuration.loader())) throw new IllegalArgumentException("Unknown loader " + configuration.loader());
            if (!SOURCES.contains(configuration.loadSource())) throw new IllegalArgumentException("Unknown load source " + configuration.loadSource());
            List<Script> scripts = List.copyOf(SCRIPTS.getOrDefault(configuration.loader(), List.of()));
            return () -> {
                for (Script script : scripts) script.run();
            };
        });
        CraftTweakerAPI.setRecipeSink(recipe -> {
            if (recipes == null) throw new IllegalStateException("Recipes can only be added from #loader " + RELOAD_LOADER + " scripts");
            var all = new ArrayList<RecipeHolder<?>>(recipes.getRecipes());
            all.add(recipe);
            recipes.replaceRecipes(all);
        });
        NeoForge.EVENT_BUS.addListener(CraftTweakerHost::addReloadListener);
    }

    private static void load(Class<? extends ICraftTweakerPlugin> type) throws ReflectiveOperationException {
        ICraftTweakerPlugin plugin = type.getConstructor().newInstance();
        plugin.registerLoaders((name, connected) -> {
            if (LOADERS.putIfAbsent(name, List.of(connected)) != null) throw new IllegalArgumentException("Loader " + name + " is already registered");
        });
        plugin.registerLoadSource(SOURCES::add);
        plugin.registerModuleConfigurators((loader, configurator) -> {
            if (!LOADERS.containsKey(loader)) throw new IllegalArgumentException("No loader " + loader + " to configure");
            CONFIGURATORS.put(loader, configurator);
        });
        // Recipe components that a plugin registers are dropped in this stub, whereas CraftTweaker
        // itself records them.
        plugin.registerRecipeComponents(component -> { });
        plugin.registerRecipeHandlers(HANDLERS::put);
    }

    /** The handler registered for the recipe's class or its nearest superclass. */
    public static IRecipeHandler<?> recipeHandler(Class<?> recipe) {
        for (Class<?> type = recipe; type != null; type = type.getSuperclass()) {
            if (HANDLERS.get(type) instanceof IRecipeHandler<?> handler) return handler;
        }
        throw new IllegalArgumentException("No recipe handler for " + recipe.getName());
    }

    // On each data reload the crafttweaker loader runs; its recipe actions add to the server's recipe manager.
    private static void addReloadListener(AddReloadListenerEvent event) {
        event.addListener(new SimplePreparableReloadListener<Boolean>() {
            @Override protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) { return true; }
            @Override protected void apply(Boolean prepared, ResourceManager manager, ProfilerFiller profiler) {
                var registries = (RegistryAccess) event.getServerResources().getRegistryLookup();
                CraftTweakerAPI.setAccessibleElementsProvider(() -> registries);
                recipes = event.getServerResources().getRecipeManager();
                try {
                    CraftTweakerAPI.getScriptRunManager().createScriptRun(new ScriptRunConfiguration(RELOAD_LOADER, RELOAD_SOURCE,
                            ScriptRunConfiguration.RunKind.EXECUTE)).execute();
                } catch (Throwable error) {
                    CraftTweakerAPI.getLogger("Scripts").error("Error running #loader {} scripts", RELOAD_LOADER, error);
                } finally {
                    recipes = null;
                }
            }
        });
    }
}
