// Stand-in for the host's start: NeoForge's FML loader in a Minecraft client (mod discovery, ModLoader's lifecycle, the
// integrated server's data reload). It does the host's part and no more: finds the mod files (the class path's
// META-INF/neoforge.mods.toml, i.e. mmdlib's own, and each mod folder or jar given), builds ModList and the game layer,
// constructs each @Mod class on its own mod bus, registers the @EventBusSubscriber classes of its side, posts the lifecycle
// events in the host's order, then loads the data packs (tags, recipes, AddReloadListenerEvent) and builds a server level
// with a player. A mod folder's .java files are compiled first, as the mod's build would.
package net.neoforged.fml.startup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

public final class Launcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static boolean started;

    private Launcher() {
    }

    /** A started game: its mods and their buses, the events the host posted, the server's overworld and a player in it. */
    public record Handle(Dist dist, List<ModContainer> mods, Map<String, IEventBus> buses, Map<Class<?>, Event> events,
                         ReloadableServerResources resources, MinecraftServer server, ServerLevel level, ServerPlayer player) {
        public <E extends Event> E event(Class<E> type) {
            return type.cast(events.get(type));
        }
    }

    private record ModFile(Path file, Path root, ClassLoader loader, List<Path> classRoots, List<String> modIds)
            implements IModFileInfo, IModFile {
        @Override public IModFile getFile() { return this; }
        @Override public List<IModInfo> getMods() { return modIds.stream().<IModInfo>map(id -> () -> id).toList(); }
        @Override public String moduleName() { return modIds.getFirst(); }
        @Override public Path findResource(String... path) { return root.resolve(String.join("/", path)); }
        @Override public String getFileName() { return file.getFileName().toString(); }
    }

    /**
     * Starts on the mod folders or jars named (an argument may list several, split as a class path), then prints what each registry holds for each mod. With
     * {@code --data <output> --mod <id>...} it is the host's data run for those mods, writing into the output folder.
     */
    public static void main(String[] args) {
        Handle handle;
        try {
            var mods = new ArrayList<Path>();
            var dataMods = new LinkedHashSet<String>();
            Path output = null;
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--data")) output = Path.of(args[++i]);
                else if (args[i].equals("--mod")) dataMods.add(args[++i]);
                else Arrays.stream(args[i].split(java.io.File.pathSeparator)).map(Path::of).forEach(mods::add);
            }
            handle = output == null ? start(Dist.CLIENT, Path.of(""), mods) : runData(Path.of(""), mods, output, dataMods);
        } catch (RuntimeException | LinkageError error) {
            if (Boolean.getBoolean("launcher.trace")) error.printStackTrace();
            var messages = new LinkedHashSet<String>();
            for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                String message = String.valueOf(cause.getMessage());
                if (messages.stream().noneMatch(shown -> shown.contains(message))) messages.add(message);
            }
            System.err.println("Start failed: " + String.join("\n  caused by: ", messages));
            System.exit(1);
            return;
        }
        var namespaces = handle.mods().stream().map(ModContainer::getModId).toList();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            for (String namespace : namespaces) {
                print(registry.key().location().toString(), namespace, registry.keySet().stream());
            }
        }
        for (String namespace : namespaces) {
            print("recipes", namespace, handle.resources().getRecipeManager().getRecipes().stream().map(RecipeHolder::id));
        }
    }

    private static void print(String what, String namespace, Stream<ResourceLocation> ids) {
        var mine = ids.filter(id -> id.getNamespace().equals(namespace)).map(ResourceLocation::toString).sorted().toList();
        if (!mine.isEmpty()) System.out.println(what + " [" + namespace + "] " + mine.size() + ": " + String.join(", ", mine));
    }

    /**
     * Starts the host once per JVM (registries are static): {@code gameDir} holds {@code config/} and {@code serverconfig/},
     * {@code mods} are the mod folders or jars beside the class path's own mod files.
     */
    public static synchronized Handle start(Dist dist, Path gameDir, List<Path> mods) {
        if (started) throw new IllegalStateException("The host starts once per JVM");
        started = true;
        bootstrap();
        var files = new ArrayList<ModFile>();
        try {
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources(MODS_TOML))) {
                Path toml = path(url);
                Path root = toml.getParent().getParent();
                files.add(new ModFile(root, root, Launcher.class.getClassLoader(), List.of(root), modIds(toml)));
            }
            for (Path mod : mods) files.add(open(mod.toAbsolutePath().normalize()));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        ModList.of(List.copyOf(files));
        FMLLoader.setGameLayer(gameLayer(files));
        if (ModList.get().isLoaded("crafttweaker")) // CraftTweaker starts first: its plugins and script runs
            com.blamejared.crafttweaker.CraftTweakerHost.start(gameDir, files.stream().map(file -> Map.entry(file.loader(), file.classRoots())).toList());

        var containers = new ArrayList<ModContainer>();
        var buses = new LinkedHashMap<String, IEventBus>();
        net.neoforged.fml.ModLoader.setBuses(buses.values());
        for (ModFile file : files) {
            var classes = scan(file);
            for (String modId : file.modIds()) {
                var bus = BusBuilder.builder().setExceptionHandler((b, event, listeners, index, error) -> { })
                        .markerType(IModBusEvent.class).allowPerPhasePost().build();
                var container = new ModContainer(modId);
                containers.add(container);
                buses.put(modId, bus);
                fail("Mod " + modId, "construction", () -> {
                    for (Class<?> type : classes) {
                        if (type.getAnnotation(Mod.class) instanceof Mod mod && mod.value().equals(modId)) construct(type, bus, container, dist);
                    }
                    for (Class<?> type : classes) {
                        var subscriber = type.getAnnotation(EventBusSubscriber.class);
                        if (subscriber == null || !Arrays.asList(subscriber.value()).contains(dist)) continue;
                        if (!(subscriber.modid().isEmpty() ? file.modIds().getFirst() : subscriber.modid()).equals(modId)) continue;
                        (subscriber.bus() == EventBusSubscriber.Bus.MOD ? bus : NeoForge.EVENT_BUS).register(type);
                    }
                });
            }
        }
        containers.forEach(container -> loadConfigs(gameDir, container, type -> type != ModConfig.Type.SERVER));

        var events = new LinkedHashMap<Class<?>, Event>();
        dispatch(buses, FMLConstructModEvent::new);
        post(buses, events, new NewRegistryEvent());
        // NeoForge's registration order: fluid types before fluids, then the game's registries in order, then the mods' own.
        var order = new ArrayList<Registry<?>>(List.of(NeoForgeRegistries.FLUID_TYPES));
        BuiltInRegistries.REGISTRY.stream().filter(registry -> !order.contains(registry)).forEach(order::add);
        for (Registry<?> registry : order) post(buses, events, new RegisterEvent(registry.key(), registry));
        dispatch(buses, FMLCommonSetupEvent::new);
        var capabilities = new RegisterCapabilitiesEvent();
        net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper.registerVanillaProviders(capabilities); // NeoForge's own providers
        capabilities.registerEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.ENTITY, EntityType.PLAYER,
                (player, context) -> new net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper(player.getInventory()));
        post(buses, events, capabilities);
        post(buses, events, new RegisterPayloadHandlersEvent());
        // Only these client registration events are posted; others of NeoForge's, such as key
        // mappings or particle providers, never fire here.
        if (dist == Dist.CLIENT) {
            dispatch(buses, FMLClientSetupEvent::new);
            post(buses, events, new RegisterMenuScreensEvent());
            post(buses, events, new RegisterColorHandlersEvent.Block(new net.minecraft.client.color.block.BlockColors()));
            post(buses, events, new RegisterColorHandlersEvent.Item(new net.minecraft.client.color.item.ItemColors()));
            post(buses, events, new EntityRenderersEvent.RegisterRenderers());
            post(buses, events, new RegisterClientExtensionsEvent());
            post(buses, events, new ModelEvent.RegisterGeometryLoaders());
        }
        dispatch(buses, FMLLoadCompleteEvent::new);
        if (dist == Dist.CLIENT) {
            var clientPacks = packs(files, buses, events, PackType.CLIENT_RESOURCES);
            loadLanguage(clientPacks);
            post(buses, events, new ModelEvent.ModifyBakingResult(ClientModels.bake(clientPacks,
                    ((ModelEvent.RegisterGeometryLoaders) events.get(ModelEvent.RegisterGeometryLoaders.class)).getLoaders())));
        }

        // The (integrated) server: its data packs, a reload, its configs, then the level.
        var packs = packs(files, buses, events, PackType.SERVER_DATA);
        // Holds only the built-in registries; the game's registry access also has the registries
        // read from data packs, such as biomes and damage types.
        var registries = new RegistryAccess.ImmutableRegistryAccess(BuiltInRegistries.REGISTRY.stream().toList());
        var recipes = new RecipeManager(registries);
        var resources = new ReloadableServerResources(recipes, registries, new ICondition.IContext() {
            @Override
            public <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(ResourceKey<? extends Registry<T>> key) {
                return registries.<T>registryOrThrow(key).asLookup().listTags().collect(Collectors.toMap(
                        set -> set.key().location(), set -> List.copyOf(set.stream().toList()), (a, b) -> a, TreeMap::new));
            }
        });
        reload(packs, registries, resources, events);
        containers.forEach(container -> loadConfigs(gameDir, container, type -> type == ModConfig.Type.SERVER));
        ResourceKey<Level> overworld = ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
                ResourceLocation.withDefaultNamespace("overworld"));
        // Only the overworld exists; the game's server also creates the nether and the end.
        var server = new MinecraftServer(registries, recipes, List.of(overworld));
        var level = server.getAllLevels().iterator().next();
        var player = new ServerPlayer(level, BlockPos.ZERO, 0);
        level.addFreshEntity(player);
        if (ModList.get().isLoaded("curios")) top.theillusivec4.curios.common.CuriosHost.start(new DataResources(packs), player); // its slots, the player's curios
        if (dist == Dist.CLIENT) IntegratedClient.connect(level);
        if (dist == Dist.CLIENT) LoopbackConnection.connect((RegisterPayloadHandlersEvent) events.get(RegisterPayloadHandlersEvent.class),
                (RegisterMenuScreensEvent) events.get(RegisterMenuScreensEvent.class), player);
        if (dist == Dist.CLIENT && ModList.get().isLoaded("jei")) // the client joined a world: JEI starts on its plugins
            mezz.jei.library.startup.JeiStarter.start(files.stream().map(file -> Map.entry(file.loader(), file.classRoots())).toList());
        return new Handle(dist, List.copyOf(containers), Collections.unmodifiableMap(buses), Collections.unmodifiableMap(events),
                resources, server, level, player);
    }

    /** The host's data run: starts, posts GatherDataEvent (the mods asked for, server data) on the mod buses, runs the providers into {@code output}. */
    public static Handle runData(Path gameDir, List<Path> mods, Path output, Set<String> dataMods) {
        Handle handle = start(Dist.CLIENT, gameDir, mods);
        var generator = new net.minecraft.data.DataGenerator(output);
        var event = new net.neoforged.neoforge.data.event.GatherDataEvent(generator, dataMods, true);
        handle.buses().forEach((modId, bus) -> fail("Mod " + modId, "GatherDataEvent", () -> bus.post(event)));
        fail("Data generation", "its providers", generator::run);
        return handle;
    }

    // Vanilla's bootstrap: the game's own registry entries exist before any mod loads.
    private static void bootstrap() {
        for (Class<?> type : List.of(BuiltInRegistries.class, SoundEvents.class, Fluids.class, Blocks.class, Items.class,
                EntityType.class, DataComponents.class, RecipeType.class, Recipe.class, RecipeSerializer.class)) {
            try {
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    private static Path path(URL url) throws IOException {
        try {
            var uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                    // opened before
                }
            }
            return Path.of(uri);
        } catch (java.net.URISyntaxException error) {
            throw new IOException(error);
        }
    }

    private static ModFile open(Path mod) throws IOException {
        if (Files.isDirectory(mod)) {
            var classRoots = new ArrayList<>(List.of(mod));
            compile(mod).ifPresent(classRoots::add);
            for (Path root : classRoots) gameLoader().accept(root.toUri().toURL());
            return new ModFile(mod, mod, Launcher.class.getClassLoader(), classRoots, modIds(mod.resolve(MODS_TOML)));
        }
        if (!Files.isRegularFile(mod)) throw new IllegalArgumentException("No mod folder or jar: " + mod);
        Path root = FileSystems.newFileSystem(mod).getPath("/");
        gameLoader().accept(mod.toUri().toURL());
        return new ModFile(mod, root, Launcher.class.getClassLoader(), List.of(root), modIds(root.resolve(MODS_TOML)));
    }

    // As in the host, one loader holds every mod's classes: the one holding mmdlib, to which each mod's class roots are added.
    @SuppressWarnings("unchecked")
    private static java.util.function.Consumer<URL> gameLoader() {
        if (Launcher.class.getClassLoader() instanceof java.util.function.Consumer<?> loader) return (java.util.function.Consumer<URL>) loader;
        throw new IllegalStateException("Start the JVM with -Djava.system.class.loader=net.neoforged.fml.startup.GameLoader");
    }

    // The mod ids of a mod file, read from its neoforge.mods.toml as the host does.
    private static List<String> modIds(Path toml) throws IOException {
        if (!Files.isRegularFile(toml)) throw new IllegalArgumentException("Not a mod file, no " + MODS_TOML + ": " + toml);
        TomlParseResult parsed = Toml.parse(toml);
        if (parsed.hasErrors()) throw new IllegalArgumentException(toml + ": " + parsed.errors().getFirst());
        TomlArray mods = parsed.getArray("mods");
        if (mods == null || mods.isEmpty()) throw new IllegalArgumentException(toml + ": no [[mods]] entry");
        var ids = new ArrayList<String>();
        for (int i = 0; i < mods.size(); i++) {
            String id = mods.getTable(i).getString("modId");
            if (id == null || !id.matches("[a-z][a-z0-9_]{1,63}")) throw new IllegalArgumentException(toml + ": invalid modId " + id);
            ids.add(id);
        }
        return List.copyOf(ids);
    }

    private static Optional<Path> compile(Path mod) throws IOException {
        List<String> sources;
        try (var files = Files.walk(mod)) {
            sources = files.filter(file -> file.toString().endsWith(".java")).map(Path::toString).sorted().toList();
        }
        if (sources.isEmpty()) return Optional.empty();
        Path out = Files.createTempDirectory("mod-classes-");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (var written = Files.walk(out)) {
                written.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException ignored) {
                // left to the system's temporary files
            }
        }));
        var args = new ArrayList<>(List.of("-d", out.toString(), "-cp", System.getProperty("java.class.path"),
                "--release", "21", "-proc:none", "-nowarn"));
        args.addAll(sources);
        var errors = new ByteArrayOutputStream();
        // The JDK's compiler, from the boot layer (the game loader's parent is the platform loader, which doesn't see it)
        var compiler = java.util.ServiceLoader.load(ModuleLayer.boot(), JavaCompiler.class).findFirst().orElseThrow();
        if (compiler.run(null, null, new PrintStream(errors, true, StandardCharsets.UTF_8),
                args.toArray(String[]::new)) != 0) {
            throw new IllegalArgumentException("Cannot compile the sources of mod folder " + mod + ":\n" + errors.toString(StandardCharsets.UTF_8));
        }
        return Optional.of(out);
    }

    // The module layer the mods are loaded in: one module per mod file, named after its first mod, with its class loader.
    private static ModuleLayer gameLayer(List<ModFile> files) {
        var references = new LinkedHashMap<String, ModuleReference>();
        var loaders = new LinkedHashMap<String, ClassLoader>();
        for (ModFile file : files) {
            var descriptor = ModuleDescriptor.newModule(file.moduleName()).build();
            references.put(file.moduleName(), new ModuleReference(descriptor, file.root().toUri()) {
                @Override
                public ModuleReader open() {
                    throw new UnsupportedOperationException("Mod classes are read through the mod's class loader");
                }
            });
            loaders.put(file.moduleName(), file.loader());
        }
        var finder = new ModuleFinder() {
            @Override public Optional<ModuleReference> find(String name) { return Optional.ofNullable(references.get(name)); }
            @Override public Set<ModuleReference> findAll() { return Set.copyOf(references.values()); }
        };
        var boot = ModuleLayer.boot();
        return boot.defineModules(boot.configuration().resolve(finder, ModuleFinder.of(), references.keySet()), loaders::get);
    }

    // The mod's classes carrying @Mod or @EventBusSubscriber, loaded without initialising them.
    private static List<Class<?>> scan(ModFile file) {
        var found = new ArrayList<Class<?>>();
        for (Path root : file.classRoots()) {
            try (var classes = Files.walk(root)) {
                for (Path path : classes.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                    String bytes = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
                    if (!bytes.contains("Lnet/neoforged/fml/common/Mod;") && !bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) continue;
                    String name = root.relativize(path).toString().replace('\\', '/').replace('/', '.');
                    found.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, file.loader()));
                }
            } catch (IOException | ClassNotFoundException error) {
                throw new IllegalStateException("Cannot scan " + file.getFileName(), error);
            }
        }
        return found;
    }

    private static void construct(Class<?> type, IEventBus bus, ModContainer container, Dist dist) throws ReflectiveOperationException {
        Map<Class<?>, Object> arguments = Map.of(IEventBus.class, bus, ModContainer.class, container, Dist.class, dist);
        for (Constructor<?> constructor : type.getConstructors()) {
            if (!arguments.keySet().containsAll(List.of(constructor.getParameterTypes()))) continue;
            try {
                constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(arguments::get).toArray());
                return;
            } catch (InvocationTargetException error) {
                throw error.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(error.getCause());
            }
        }
        throw new IllegalStateException(type + " has no public constructor taking (IEventBus, ModContainer, Dist) arguments");
    }

    @FunctionalInterface
    private interface Step {
        void run() throws Exception;
    }

    /**
     * The first failing step ends the whole start with this exception; NeoForge's ModLoader
     * instead collects the failures of every mod before stopping.
     */
    private static void fail(String subject, String what, Step step) {
        try {
            step.run();
        } catch (Exception error) {
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            throw new IllegalStateException(subject + " failed in " + what + ": " + cause.getMessage(), cause);
        }
    }

    private static <E extends Event> E post(Map<String, IEventBus> buses, Map<Class<?>, Event> events, E event) {
        buses.forEach((modId, bus) -> fail("Mod " + modId, event.getClass().getSimpleName(), () -> bus.post(event)));
        events.put(event.getClass(), event);
        return event;
    }

    // A parallel lifecycle event: each mod gets its own, then the queued work runs in order on this thread.
    private static void dispatch(Map<String, IEventBus> buses, Function<Executor, ParallelDispatchEvent> factory) {
        var work = new ArrayList<Runnable>();
        var posted = new LinkedHashMap<String, ParallelDispatchEvent>();
        buses.forEach((modId, bus) -> {
            var event = factory.apply(work::add);
            fail("Mod " + modId, event.getClass().getSimpleName(), () -> bus.post(event));
            posted.put(modId, event);
        });
        for (int i = 0; i < work.size(); i++) work.get(i).run();
        posted.forEach((modId, event) -> fail("Mod " + modId, event.getClass().getSimpleName() + " work",
                () -> event.queuedWork().forEach(java.util.concurrent.CompletableFuture::join)));
    }

    private static void loadConfigs(Path gameDir, ModContainer container, Predicate<ModConfig.Type> types) {
        for (ModConfig config : container.getConfigs()) {
            if (!types.test(config.getType()) || !(config.getSpec() instanceof ModConfigSpec spec)) continue;
            String name = container.getModId() + "-" + config.getType().name().toLowerCase(java.util.Locale.ROOT) + ".toml";
            // Server configs come from serverconfig under the game folder; NeoForge reads them
            // from the world's own serverconfig folder.
            Path file = gameDir.resolve(config.getType() == ModConfig.Type.SERVER ? "serverconfig" : "config").resolve(name);
            // A missing file leaves the defaults in place and writes nothing; NeoForge writes a
            // file with the defaults, or a copy from defaultconfigs.
            if (!Files.isRegularFile(file)) continue;
            TomlParseResult toml;
            try {
                toml = Toml.parse(file);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            if (toml.hasErrors()) throw new IllegalArgumentException(file + ": " + toml.errors().getFirst());
            spec.getValues().forEach((path, value) -> {
                Object read = toml.get(List.of(path.split("\\.")));
                if (read == null) return;
                if (read instanceof Long number && value.getDefault() instanceof Integer) read = Math.toIntExact(number);
                if (read instanceof TomlArray array) read = array.toList();
                try {
                    @SuppressWarnings("unchecked") var typed = (ModConfigSpec.ConfigValue<Object>) value;
                    typed.set(read);
                } catch (IllegalArgumentException | ArithmeticException error) {
                    // An invalid value keeps what the config already held and leaves the file
                    // alone; NeoForge corrects the file, resetting such values to their defaults.
                    LOGGER.warn("{}: {} is invalid, keeping {}", file, path, value.get());
                }
            });
        }
    }

    // The packs of one type: the mod files' own, and those the mods add (bottom ones first, top ones last).
    private static List<PackResources> packs(List<ModFile> files, Map<String, IEventBus> buses, Map<Class<?>, Event> events, PackType type) {
        var found = new ArrayList<Pack>();
        post(buses, events, new AddPackFindersEvent(type, source -> source.loadPacks(found::add)));
        var packs = new ArrayList<PackResources>();
        // No vanilla pack is added, so the game's own data and assets are absent; the host always
        // has the vanilla pack beneath the mods'.
        found.stream().filter(pack -> pack.selectionConfig().defaultPosition() == Pack.Position.BOTTOM).map(Pack::open).forEach(packs::add);
        for (ModFile file : files) {
            packs.add(new PathPackResources(new PackLocationInfo("mod/" + file.moduleName(), Component.literal(file.getFileName()),
                    PackSource.BUILT_IN, Optional.empty()), file.root()));
        }
        found.stream().filter(pack -> pack.selectionConfig().defaultPosition() == Pack.Position.TOP).map(Pack::open).forEach(packs::add);
        return packs;
    }

    private static void loadLanguage(List<PackResources> packs) {
        var table = new LinkedHashMap<String, String>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(PackType.CLIENT_RESOURCES)) {
                // Only en_us is read, later packs overriding earlier ones; the game also loads the
                // selected language on top of en_us.
                var file = pack.getResource(PackType.CLIENT_RESOURCES, ResourceLocation.fromNamespaceAndPath(namespace, "lang/en_us.json"));
                if (file == null) continue;
                try (InputStream in = file.get()) {
                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(entry -> table.put(entry.getKey(), entry.getValue().getAsString()));
                } catch (IOException | RuntimeException error) {
                    LOGGER.warn("Skipping language file {}:{}: {}", pack.packId(), namespace, error.getMessage());
                }
            }
        }
        var translations = Map.copyOf(table);
        Language.inject(new Language() {
            @Override public String getOrDefault(String key, String defaultValue) { return translations.getOrDefault(key, defaultValue); }
            @Override public boolean has(String key) { return translations.containsKey(key); }
        });
    }

    private record DataResources(List<PackResources> packs) implements ResourceManager {
        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            var found = new TreeMap<ResourceLocation, Resource>();
            forEach(path, (pack, id, file) -> {
                if (filter.test(id)) found.put(id, new Resource(pack, file));
            });
            return found;
        }

        void forEach(String path, FileVisitor visitor) {
            for (PackResources pack : packs) {
                for (String namespace : new java.util.TreeSet<>(pack.getNamespaces(PackType.SERVER_DATA))) {
                    pack.listResources(PackType.SERVER_DATA, namespace, path, (id, file) -> visitor.visit(pack, id, file));
                }
            }
        }
    }

    @FunctionalInterface
    private interface FileVisitor {
        void visit(PackResources pack, ResourceLocation id, net.minecraft.server.packs.resources.IoSupplier<InputStream> file);
    }

    // The server's data reload: tags bound, recipes into the recipe manager, then the listeners of AddReloadListenerEvent.
    private static void reload(List<PackResources> packs, RegistryAccess registries, ReloadableServerResources resources,
                               Map<Class<?>, Event> events) {
        var manager = new DataResources(packs);
        // Tags, recipes and loot tables are loaded here ahead of the listeners; the game's other
        // server data, such as advancements and functions, is never read.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) loadTags(manager, registry);

        var ops = registries.createSerializationContext(JsonOps.INSTANCE);
        var recipes = new ArrayList<RecipeHolder<?>>();
        manager.listResources("recipe", file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
            var id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring("recipe/".length(), file.getPath().length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                Recipe.CONDITIONAL_CODEC.parse(ops, JsonParser.parseReader(reader)).getOrThrow()
                        .ifPresent(recipe -> recipes.add(new RecipeHolder<>(id, recipe.carrier())));
            } catch (IOException | RuntimeException error) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, error.getMessage());
            }
        });
        resources.getRecipeManager().replaceRecipes(recipes);
        var loot = new java.util.HashMap<ResourceLocation, JsonObject>();
        manager.listResources("loot_table", file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                loot.put(ResourceLocation.fromNamespaceAndPath(file.getNamespace(), file.getPath().substring("loot_table/".length(),
                        file.getPath().length() - ".json".length())), JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException error) {
                LOGGER.error("Couldn't parse loot table {}: {}", file, error.getMessage());
            }
        });
        net.minecraft.world.level.storage.loot.LootTable.load(loot);

        var event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(resources));
        events.put(AddReloadListenerEvent.class, event);
        var release = new ArrayList<Runnable>();
        var game = new ArrayList<Runnable>();
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> java.util.concurrent.CompletableFuture<T> wait(T value) {
                var ready = new java.util.concurrent.CompletableFuture<T>();
                release.add(() -> ready.complete(value));
                return ready;
            }
        };
        var profiler = new net.minecraft.util.profiling.ProfilerFiller() { };
        // Each listener's background work runs at once on this thread and its game-thread work is
        // queued, where the game prepares on worker threads.
        var done = event.getListeners().stream()
                .map(listener -> listener.reload(barrier, manager, profiler, profiler, Runnable::run, game::add)).toList();
        release.forEach(Runnable::run);
        for (int i = 0; i < game.size(); i++) game.get(i).run();
        for (int i = 0; i < done.size(); i++) {
            var listener = event.getListeners().get(i);
            fail("The data reload", "listener " + (listener.getName().isEmpty() ? listener.getClass().getName() : listener.getName()), done.get(i)::join);
        }
    }

    // Tags of one registry from data/<ns>/tags/<registry>/: merged over the packs, references resolved, then bound.
    private static <T> void loadTags(DataResources manager, Registry<T> registry) {
        var key = registry.key().location();
        String directory = "tags/" + (key.getNamespace().equals("minecraft") ? key.getPath() : key.getNamespace() + "/" + key.getPath());
        var declared = new TreeMap<ResourceLocation, List<JsonElement>>();
        manager.forEach(directory, (pack, file, io) -> {
            if (!file.getPath().endsWith(".json")) return;
            var id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring(directory.length() + 1, file.getPath().length() - ".json".length()));
            try (Reader reader = new InputStreamReader(io.get(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                var values = declared.computeIfAbsent(id, ignored -> new ArrayList<>());
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                json.getAsJsonArray("values").forEach(values::add);
            } catch (IOException | RuntimeException error) {
                LOGGER.error("Couldn't read tag list {} from {} in data pack {}: {}", id, file, pack.packId(), error.getMessage());
            }
        });
        var resolved = new TreeMap<ResourceLocation, List<Holder<T>>>();
        for (ResourceLocation id : declared.keySet()) resolveTag(registry, declared, resolved, id, new LinkedHashSet<>());
        resolved.forEach((id, members) -> {
            if (members != null) registry.getOrCreateTag(TagKey.create(registry.key(), id)).bind(members);
        });
    }

    private static <T> List<Holder<T>> resolveTag(Registry<T> registry, Map<ResourceLocation, List<JsonElement>> declared,
                                                  Map<ResourceLocation, List<Holder<T>>> resolved, ResourceLocation id, Set<ResourceLocation> visiting) {
        if (resolved.containsKey(id) || !declared.containsKey(id) || !visiting.add(id)) return resolved.get(id);
        var members = new LinkedHashSet<Holder<T>>();
        var missing = new ArrayList<String>();
        for (JsonElement value : declared.get(id)) {
            String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                    || value.getAsJsonObject().get("required").getAsBoolean();
            List<? extends Holder<T>> found = entry.startsWith("#")
                    ? resolveTag(registry, declared, resolved, ResourceLocation.parse(entry.substring(1)), visiting)
                    : registry.getHolder(ResourceLocation.parse(entry)).map(List::of).orElse(null);
            if (found != null) members.addAll(found);
            else if (required) missing.add(entry);
        }
        visiting.remove(id);
        if (!missing.isEmpty()) {
            LOGGER.warn("Couldn't load tag {} of {} as it is missing following references: {}", id, registry.key().location(), missing);
            resolved.put(id, null);
            return null;
        }
        resolved.put(id, List.copyOf(members));
        return resolved.get(id);
    }
}
