// Host start-up: what Minecraft, NeoForge/FML, Vista and CC:Tweaked do around the mod, once per JVM; used by the example and the tests.
package ru.rennonor.vistathermal.example;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Stream;

import net.mehvahdjukaar.vista.client.renderer.SceneCameraSetup;
import net.mehvahdjukaar.vista.client.renderer.VistaLevelRenderer;
import net.mehvahdjukaar.vista.client.textures.perspective.LiveFeedTexture;
import net.mehvahdjukaar.vista.client.textures.perspective.PerspectiveTexture;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import ru.rennonor.vistathermal.CameraMod;

/**
 * {@code GameHost.start(client, optionalMods...)} starts the game once per JVM (the mod's registers
 * can be hooked once only); later calls with the same arguments return the same host. Client hosts
 * own a GL context on the calling thread: call every client method from that thread.
 */
public final class GameHost {
    /**
     * One property object shared by every furnace-type block built here and by callers such as
     * Example that set it on a state.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    /**
     * Passed as optionalMods; each id becomes an extra ModContainer, so ModList reports it as
     * loaded.
     */
    public static final String[] ALL_OPTIONAL = {"computercraft", "sable"};
    /**
     * The one host of this JVM; set before boot runs.
     */
    private static GameHost running;

    public final boolean client;
    public final List<String> optionalMods;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer(CameraMod.MODID, "1.0.0");
    public final ResourceManager resources = ResourceManager.ofClasspath("assets");
    /**
     * Filled during boot from RegisterClientReloadListenersEvent and replayed by reloadResources.
     */
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft mc;
    /**
     * level and serverPlayer are set by buildServer. clientLevel and player stay null on a
     * server-only host, which setBlock, setBlockEntity and tick check for.
     */
    public ServerLevel level;
    public Player serverPlayer;
    public ClientLevel clientLevel;
    public LocalPlayer player;
    /** The biome every position reads (a holder of the server's biome registry: key and tags). */
    public Holder<Biome> plains;
    /**
     * The GLFW handle; stays 0 on a server-only host.
     */
    public long window;

    private GameHost(boolean client, List<String> optionalMods) {
        this.client = client;
        this.optionalMods = optionalMods;
        // null for a server-only host, so client-side methods such as playSound and renderFeed
        // need a client host.
        this.mc = client ? Minecraft.getInstance() : null;
    }

    public static synchronized GameHost start(boolean client, String... optionalMods) {
        // Compared with equals below, so order matters: the same mods in another order count as
        // different arguments.
        List<String> opt = List.of(optionalMods);
        if (running != null) {
            if (running.client == client && running.optionalMods.equals(opt)) return running;
            throw new IllegalStateException("The game is already running in this JVM (client=" + running.client
                    + ", optional mods " + running.optionalMods + ")");
        }
        GameHost host = new GameHost(client, opt);
        // Assigned before boot, so the singleton check applies even while boot is running.
        running = host;
        try {
            host.boot();
        } catch (Exception e) {
            throw new IllegalStateException("game start failed", e);
        }
        return host;
    }

    private void boot() throws Exception {
        // The window comes first because the GL context must exist before the shader event and the
        // resource reload run.
        if (client) openWindow();
        // Vanilla blocks, block entity types and sounds exist before the mod constructor runs.
        registerVanilla();
        // FML: the mod list, the mod's constructor, its @EventBusSubscriber classes, then the registration events.
        List<ModContainer> mods = new ArrayList<>(List.of(new ModContainer("minecraft", "1.21.1"),
                new ModContainer("neoforge", "21.1.0"), new ModContainer("vista", "1.0"),
                new ModContainer("moonlight", "1.0"), container));
        // Each optional mod is added as a container so ModList.isLoaded sees it.
        for (String id : optionalMods) mods.add(new ModContainer(id, "1.0"));
        ModList.setMods(mods.toArray(ModContainer[]::new));
        new CameraMod(modBus, container);
        // Subscribers are hooked before the registration events below are posted, so their
        // listeners receive them.
        registerSubscribers(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        modBus.post(new RegisterEvent(NeoForgeRegistries.ATTACHMENT_TYPES.key()));
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        if (client) {
            modBus.post(new RegisterShadersEvent(resources));
            // The listeners the mod registers are kept and then run at once by the reload.
            reloadListeners.addAll(modBus.post(new RegisterClientReloadListenersEvent()).getListeners());
            reloadResources();
        }
        // The server world is built first; tags are then announced and ServerStartedEvent posted,
        // and only after that does the client join.
        buildServer();
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (client) joinClient();
    }

    private void openWindow() {
        // glfwInit fails without a display, hence the message.
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: no display (run under xvfb-run -a)");
        GLFW.glfwDefaultWindowHints();
        // The window stays hidden; it only supplies a 3.2 core, forward-compatible context.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(854, 480, "Minecraft 1.21.1", 0, 0);
        if (window == 0) throw new IllegalStateException("no OpenGL 3.2 core context");
        GLFW.glfwMakeContextCurrent(window);
        // Needs the context made current on the line above, on this same thread.
        GL.createCapabilities();
        // Binds the render thread to the calling thread, which is why client methods must be
        // called from it.
        RenderSystem.initRenderThread();
    }

    /** The vanilla ids the mod's data names, as the game's registries hold them. */
    private static void registerVanilla() {
        // The registries are static for the JVM, so if stone is already there all of this has been
        // registered before and is skipped.
        if (BuiltInRegistries.BLOCK.containsKey(id("stone"))) return;
        block("stone", new Block());
        block("dirt_path", new Block()).mapColor = MapColor.DIRT;
        block("crying_obsidian", new Block()).lightEmission = 10;
        for (String glass : new String[] {"glass", "tinted_glass"}) {
            Block b = block(glass, new Block());
            b.canOcclude = false;
            b.soundType = SoundType.GLASS;
        }
        block("magma_block", new Block()).lightEmission = 3;
        // Only these three are built with LIT, so only their states carry it.
        for (String furnace : new String[] {"furnace", "smoker", "blast_furnace"}) block(furnace, new Block(LIT));
        block("campfire", new CampfireBlock()).lightEmission = 15;
        block("soul_campfire", new CampfireBlock()).lightEmission = 10;
        block("grindstone", new Block());
        block("dispenser", new Block());
        for (String c : new String[] {"cauldron", "water_cauldron", "powder_snow_cauldron", "lava_cauldron"}) {
            block(c, new Block()).mapColor = MapColor.STONE;
        }
        block("cactus", new Block()).mapColor = MapColor.PLANT;
        for (String be : new String[] {"furnace", "dispenser"}) {
            Block b = BuiltInRegistries.BLOCK.get(id(be));
            // A one-element array lets the factory lambda refer to the type before the constructor
            // has returned it.
            BlockEntityType<?>[] type = new BlockEntityType<?>[1];
            type[0] = new BlockEntityType<>((pos, state) -> new BlockEntity(type[0], pos, state), Set.of(b));
            BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id(be), type[0]);
        }
        // The sound ids the data can name; block.dispenser.launch is the one Example plays in job
        // 15.
        for (String s : new String[] {"block.grindstone.use", "block.dispenser.launch"}) {
            BuiltInRegistries.SOUND_EVENT.register(id(s), new SoundEvent(id(s)));
        }
    }

    private static Block block(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(id(name), block);
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    /** A vanilla block's default state, e.g. {@code state("furnace").setValue(LIT, true)}. */
    public static BlockState state(String block) {
        return BuiltInRegistries.BLOCK.get(id(block)).defaultBlockState();
    }

    /** FML's scan: every class of the mod file annotated @EventBusSubscriber for this side, each static @SubscribeEvent method
     *  on the bus its event belongs to (mod bus for IModBusEvent, else the game bus). */
    private void registerSubscribers(Dist dist) throws Exception {
        ClassLoader loader = GameHost.class.getClassLoader();
        // Finds the directory holding the mod's main class; the scan covers that package and
        // everything below it.
        URI uri = loader.getResource("ru/rennonor/vistathermal/CameraMod.class").toURI();
        // Path.of on a jar: URI needs an open zip file system, so one is opened first.
        if ("jar".equals(uri.getScheme())) FileSystems.newFileSystem(uri, Map.of());
        Path root = Path.of(uri).getParent();
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Files.walk's stream is adapted to Iterable so Files.readAllBytes can throw its
            // checked IOException inside the loop.
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (isSubscriber(Files.readAllBytes(p))) {
                    found.add(root.relativize(p).toString().replace(".class", "").replace('/', '.'));
                }
            }
        }
        for (String name : found) {
            // initialize=false loads the class without running its static initializers; they run
            // later when a listener is invoked.
            Class<?> c = Class.forName("ru.rennonor.vistathermal." + name, false, loader);
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            // Classes whose sides do not include this one are skipped whole.
            if (!Arrays.asList(sub.value()).contains(dist)) continue;
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent se = m.getAnnotation(SubscribeEvent.class);
                if (se == null || !Modifier.isStatic(m.getModifiers())) continue;
                // The event type is the first parameter's type; IModBusEvent subtypes go to the
                // mod bus, all other events to the game bus.
                Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
                listen(IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS, se, type, m);
            }
        }
    }

    private static boolean isSubscriber(byte[] bytes) {
        boolean[] hit = {false};
        // Only class-level annotations are visited; the skip flags avoid parsing method bodies,
        // debug data and frames.
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                // Matches the annotation whether or not it is retained at runtime.
                if (descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) hit[0] = true;
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return hit[0];
    }

    private static <T extends Event> void listen(IEventBus bus, SubscribeEvent se, Class<T> type, Method m) {
        // Lets non-public subscriber methods be invoked.
        m.setAccessible(true);
        bus.addListener(se.priority(), se.receiveCanceled(), type, event -> {
            try {
                m.invoke(null, event);
            } catch (ReflectiveOperationException e) {
                // An InvocationTargetException is unwrapped so the listener's own exception is the
                // cause.
                throw new IllegalStateException(m.toString(), e.getCause() != null ? e.getCause() : e);
            }
        });
    }

    /** The client's resource reload: each registered listener reads the resource manager. */
    public void reloadResources() {
        for (PreparableReloadListener l : reloadListeners) {
            // Only synchronous ResourceManagerReloadListener instances are supported; listeners
            // run in registration order.
            if (l instanceof ResourceManagerReloadListener r) r.onResourceManagerReload(resources);
            else throw new IllegalStateException("reload listener kind not supported here: " + l.getName());
        }
    }

    private void buildServer() {
        Registry<Biome> biomes = server.registryAccess().registryOrThrow(Registries.BIOME);
        // plains and beach share one parameter set, and the ocean and river biomes another; the
        // tags below separate them.
        Biome plains = biomes.register(id("plains"), new Biome(0.8f, 0.4f, Biome.Precipitation.RAIN));
        Biome warm = biomes.register(id("warm_ocean"), new Biome(0.5f, 0.5f, Biome.Precipitation.RAIN));
        Biome lukewarm = biomes.register(id("lukewarm_ocean"), new Biome(0.5f, 0.5f, Biome.Precipitation.RAIN));
        Biome deep = biomes.register(id("deep_lukewarm_ocean"), new Biome(0.5f, 0.5f, Biome.Precipitation.RAIN));
        Biome river = biomes.register(id("river"), new Biome(0.5f, 0.5f, Biome.Precipitation.RAIN));
        Biome beach = biomes.register(id("beach"), new Biome(0.8f, 0.4f, Biome.Precipitation.RAIN));
        biomes.bindTag(TagKey.create(Registries.BIOME, id("is_ocean")), warm, lukewarm, deep);
        biomes.bindTag(TagKey.create(Registries.BIOME, id("is_river")), river);
        biomes.bindTag(TagKey.create(Registries.BIOME, id("is_beach")), beach);
        // Both levels read this one holder, so every position of either level has the plains
        // biome.
        this.plains = biomes.wrapAsHolder(plains);
        level = new ServerLevel(server, Level.OVERWORLD, overworld());
        level.biome = this.plains;
        // The references are not kept; tickServer reaches every level through server.levelKeys().
        new ServerLevel(server, Level.NETHER, new DimensionType(OptionalLong.of(18000L), false, true, true, 0, 256, 128));
        new ServerLevel(server, Level.END, new DimensionType(OptionalLong.of(6000L), false, false, false, 0, 256, 256));
        // Day time 1000 on the overworld; joinClient copies it to the client level.
        level.setDayTime(1000L);
        serverPlayer = new Player(level);
        serverPlayer.setPos(0.5, 64, 0.5);
    }

    private static DimensionType overworld() {
        return new DimensionType(OptionalLong.empty(), true, false, false, -64, 384, 384);
    }

    /** The client joins the integrated server: its level copy, its player, the connection, the tags packet. */
    private void joinClient() {
        clientLevel = new ClientLevel(Level.OVERWORLD, overworld());
        clientLevel.biome = plains;
        // The client clock starts from the server's so the two stay in step, since tick advances
        // both by one.
        clientLevel.setGameTime(level.getGameTime());
        clientLevel.setDayTime(level.getDayTime());
        player = new LocalPlayer(clientLevel);
        player.setPos(0.5, 64, 0.5);
        mc.level = clientLevel;
        mc.player = player;
        // The main camera is at eye height, 1.62 above the player's feet.
        mc.gameRenderer.getMainCamera().position = player.position().add(0, 1.62, 0);
        // Links the two players for payloads in both directions.
        PacketDistributor.connect(serverPlayer, player);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
    }

    // ---- the running game ----------------------------------------------------------------

    /** A block placed on the server; the chunk update carries it to the client's copy. */
    public void setBlock(BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state);
        // Mirrored directly into the client level rather than sent through a chunk packet.
        if (clientLevel != null) clientLevel.setBlockAndUpdate(pos, state);
    }

    /** A block with its block entity on the server and the client's own copy of the block entity; returns the server's. */
    public <T extends BlockEntity> T setBlockEntity(BlockPos pos, BlockState state, BlockEntityType<T> type) {
        setBlock(pos, state);
        T be = type.create(pos, state);
        level.setBlockEntity(be);
        // The client gets its own instance from the same type; nothing is copied, so callers sync
        // fields themselves, as Example's vistaSync does.
        if (clientLevel != null) clientLevel.setBlockEntity(type.create(pos, state));
        return be;
    }

    public BlockEntity clientBlockEntity(BlockPos pos) {
        return clientLevel.getBlockEntity(pos);
    }

    /** NeoForge saving a block entity: its serializable attachments under "neoforge:attachments". */
    public CompoundTag saveAttachments(BlockEntity be) {
        CompoundTag all = new CompoundTag();
        for (ResourceLocation key : NeoForgeRegistries.ATTACHMENT_TYPES.keySet()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(key);
            // hasData keeps absent attachments from being created just to save them; only
            // INBTSerializable values are written, keyed by their attachment id.
            if (be.hasData(type) && be.getData(type) instanceof INBTSerializable<?> s) {
                all.put(key.toString(), s.serializeNBT(server.registryAccess()));
            }
        }
        CompoundTag tag = new CompoundTag();
        tag.put("neoforge:attachments", all);
        return tag;
    }

    /** NeoForge loading a block entity: each saved attachment is read into a fresh default value. */
    @SuppressWarnings("unchecked")
    public void loadAttachments(BlockEntity be, CompoundTag tag) {
        // A tag without "neoforge:attachments" reads as an empty compound, so nothing is loaded.
        CompoundTag all = tag.getCompound("neoforge:attachments");
        for (String key : all.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            ((INBTSerializable<CompoundTag>) be.getData(type)).deserializeNBT(server.registryAccess(), all.getCompound(key));
        }
    }

    /** One server tick: every level's clock advances, with the tick events around it. */
    public void tickServer() {
        // The clocks of every level, including the nether and end, advance between the Pre and
        // Post events.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        for (ResourceKey<Level> key : server.levelKeys()) {
            ServerLevel l = server.getLevel(key);
            l.setGameTime(l.getGameTime() + 1);
            l.setDayTime(l.getDayTime() + 1);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    /** One client tick: the client level's clock advances, then ClientTickEvent.Post. */
    public void tickClient() {
        clientLevel.setGameTime(clientLevel.getGameTime() + 1);
        clientLevel.setDayTime(clientLevel.getDayTime() + 1);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void tick() {
        tickServer();
        // The client ticks after the server in the same call, so it sees state the server tick
        // just changed.
        if (clientLevel != null) tickClient();
    }

    /** One game frame drawing a view finder's feed as Vista does: the feed's effect, queued render calls, the level render. */
    public void renderFeed(PerspectiveTexture feed, ViewFinderBlockEntity clientViewFinder) {
        // The post chain is cleared before rendering, so whatever chain the feed holds afterwards
        // was set during this frame.
        if (feed instanceof LiveFeedTexture live) live.setPostChain(null);
        // Queued render calls are replayed before the level render, as the game loop does.
        RenderSystem.replayQueue();
        VistaLevelRenderer.render(feed, clientViewFinder, new SceneCameraSetup(), clientViewFinder.getFOV(), true,
                null, null, null);
        // Polling keeps the hidden window's event queue drained between frames.
        GLFW.glfwPollEvents();
    }

    /** The sound engine starting a sound: NeoForge's PlaySoundEvent, then it plays. */
    public SoundInstance playSound(ResourceLocation sound, double x, double y, double z) {
        SoundInstance s = new Sound(sound, x, y, z, false);
        // Listeners see the sound through PlaySoundEvent before it is added to the playing list.
        NeoForge.EVENT_BUS.post(new PlaySoundEvent(s));
        mc.getSoundManager().playing.add(s);
        return s;
    }

    /**
     * The component names match SoundInstance's getters, so the record's accessors implement the
     * interface.
     */
    private record Sound(ResourceLocation getLocation, double getX, double getY, double getZ, boolean isLooping)
            implements SoundInstance {}
}
