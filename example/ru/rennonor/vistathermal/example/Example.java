// The example: starts the game with the mod (GameHost), builds a small world and runs every job on input made here, printing results.
package ru.rennonor.vistathermal.example;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import net.mehvahdjukaar.moonlight.api.util.math.EntityAngles;
import net.mehvahdjukaar.vista.VistaMod;
import net.mehvahdjukaar.vista.client.renderer.VistaLevelRenderer;
import net.mehvahdjukaar.vista.client.textures.perspective.LiveFeedTexture;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import ru.rennonor.vistathermal.client.CameraHudCache;
import ru.rennonor.vistathermal.client.compat.DistantHorizonsGuard;
import ru.rennonor.vistathermal.client.thermal.ClimateProfiles;
import ru.rennonor.vistathermal.client.thermal.HeatSources;
import ru.rennonor.vistathermal.client.thermal.MaterialClasses;
import ru.rennonor.vistathermal.client.thermal.ThermalEnvironment;
import ru.rennonor.vistathermal.client.thermal.ThermalFeed;
import ru.rennonor.vistathermal.client.thermal.ThermalFrame;
import ru.rennonor.vistathermal.state.CameraTicker;

/**
 * Runs its jobs in one fixed order against one shared host, computer and world; later jobs rely on
 * state that earlier ones leave on the camera peripheral, such as thermal mode being on, the
 * motion limits and the aim.
 */
public final class Example {
    private static GameHost host;
    private static final Computer computer = new Computer();
    /**
     * Stays null until the crafts are built, and ticks() checks for that, so ticking before then
     * only ticks the host.
     */
    private static SableCrafts crafts;
    /** Packed light each renderer was handed in the last frame, by what it drew. */
    private static final Map<String, String> seen = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        // A client host with both optional mods; a second start with the same arguments in this
        // JVM would hand back this same host.
        host = GameHost.start(true, GameHost.ALL_OPTIONAL);
        job("1 mod start");
        out("attachments: " + NeoForgeRegistries.ATTACHMENT_TYPES.keySet());
        // The protocol is read from the first registered clientbound payload, so at least one must
        // be registered or next() throws.
        out("payloads to client " + PayloadRegistrar.clientbound().keySet() + " to server "
                + PayloadRegistrar.serverbound().keySet() + ", protocol "
                + PayloadRegistrar.clientbound().values().iterator().next().version());
        for (ModConfig c : host.container.getConfigs()) out("config " + c.getType() + " of " + c.getModId());

        // ---- the world: a stone floor, blocks in front of a view finder, an entity, two Sable crafts ----
        for (int x = -6; x <= 6; x++) for (int z = -4; z <= 20; z++) host.setBlock(new BlockPos(x, 63, z), GameHost.state("stone"));
        host.setBlock(new BlockPos(0, 64, 0), GameHost.state("stone"));
        host.setBlock(new BlockPos(0, 65, 14), GameHost.state("stone"));
        host.setBlock(new BlockPos(3, 64, 6), GameHost.state("glass"));
        host.setBlock(new BlockPos(2, 64, 8), GameHost.state("magma_block"));
        BlockPos furnacePos = new BlockPos(-2, 64, 8), dispenserPos = new BlockPos(0, 64, 12);
        // The furnace is placed with LIT set to true, so its state is the lit one.
        host.setBlockEntity(furnacePos, GameHost.state("furnace").setValue(GameHost.LIT, true), beType("furnace"));
        host.setBlockEntity(dispenserPos, GameHost.state("dispenser"), beType("dispenser"));
        // The pig type is registered here on the fly, and its renderer is swapped in later by this
        // type key.
        EntityType<LivingEntity> pigType = BuiltInRegistries.ENTITY_TYPE.register(GameHost.id("pig"), new EntityType<>());
        LivingEntity pig = new LivingEntity(pigType, host.clientLevel);
        pig.setPos(1.5, 64, 10.5);
        pig.setSize(0.9f, 0.9f);
        host.clientLevel.entities.add(pig);
        BlockPos camPos = new BlockPos(0, 65, 0), lensPos = new BlockPos(4, 65, 0);
        // setBlockEntity returns the server's block entity. The client's separate copy is reached
        // through vistaSync.
        ViewFinderBlockEntity cam = host.setBlockEntity(camPos, VistaMod.VIEWFINDER.get().defaultBlockState(), VistaMod.VIEWFINDER_TILE.get());
        ViewFinderBlockEntity lensCam = host.setBlockEntity(lensPos, VistaMod.VIEWFINDER.get().defaultBlockState(), VistaMod.VIEWFINDER_TILE.get());
        // The client copy is the one later handed to the feed renderer and read back for aim and
        // zoom sync.
        ViewFinderBlockEntity clientCam = vistaSync(cam);
        vistaSync(lensCam);
        // Example::light is passed in so craft block entity lights are printed in the same format
        // as those in the seen map.
        crafts = new SableCrafts(host, Example::light);
        crafts.add("a", -3, 66.5, 35, 3, 69.5, 45, 0.5, 0, 0, 1000, 0);
        // The returned id is kept so job 7 can lock onto this craft by name.
        String craftB = crafts.add("b", 18, 64, 58, 22, 68, 62, 0, 0, -1, 1010, 0);

        job("10 thermal lens");
        ItemStack tinted = new ItemStack(Items.TINTED_GLASS);
        // This glass is a fresh Item registered under the vanilla glass id, while the tinted glass
        // comes from Items.
        ItemStack glass = new ItemStack(BuiltInRegistries.ITEM.register(GameHost.id("glass"), new Item()));
        out("empty view finder: canPlaceItem(glass) = " + lensCam.canPlaceItem(0, glass)
                + ", canPlaceItem(tinted_glass) = " + lensCam.canPlaceItem(0, tinted));
        lensCam.setDisplayedItem(tinted);
        // Synced again so the client copy also carries the lens that was just placed on the
        // server.
        vistaSync(lensCam);
        out("with the lens in: canPlaceItem(tinted_glass) = " + lensCam.canPlaceItem(0, tinted));

        // ---- the computer ----
        job("2 peripheral attach and the tick driver");
        IPeripheral p = host.level.getCapability(PeripheralCapability.get(), camPos, Direction.NORTH);
        IPeripheral lensP = host.level.getCapability(PeripheralCapability.get(), lensPos, Direction.UP);
        out("capability at the view finder: " + p.getType() + ", at the floor: "
                + host.level.getCapability(PeripheralCapability.get(), new BlockPos(0, 63, 3), Direction.UP));
        out("isActive before attach: " + CameraTicker.isActive(cam));
        p.attach(computer);
        lensP.attach(computer);
        out("isActive after attach: " + CameraTicker.isActive(cam) + ", same peripheral from another side: "
                + p.equals(host.level.getCapability(PeripheralCapability.get(), camPos, Direction.EAST)));
        // Two ticks after attaching, so the tick driver has run before anything is queried.
        ticks(2);
        out("the lens view finder's peripheral (tinted glass in, setThermal never called):");
        lua(lensP, "isThermal");

        job("3 vision settings and HUD sync");
        lua(p, "isThermal");
        lua(p, "setThermal", true);
        lua(p, "isThermal");
        lua(p, "setReticle", true);
        lua(p, "isReticle");
        lua(p, "setOverlayText", "CAM 1\nTRK");
        lua(p, "getOverlayText");
        // A string made of non-ASCII characters, to see how overlay text round-trips through the
        // setter and getter.
        lua(p, "setOverlayText", "\u00d0\u009a\u00d0\u00b0\u00d0\u00bc 1");
        lua(p, "getOverlayText");
        // One tick so the HUD state can reach the client cache that the next line reads.
        ticks(1);
        UUID id = cam.getBroadcastUUID();
        out("client HUD cache: thermal=" + CameraHudCache.thermal(id) + " reticle=" + CameraHudCache.reticle(id)
                + " text=\"" + CameraHudCache.overlayText(id) + "\" gain=" + CameraHudCache.gain(id));
        // The reticle is turned off again, so job 14 starts from the reticle-off case it prints
        // first.
        lua(p, "setReticle", false);

        job("4 gain");
        lua(p, "getGain");
        lua(p, "setAutoGain", true);
        lua(p, "isAutoGain");
        lua(p, "setGain", 300.0, 40.0);
        lua(p, "getGain");
        lua(p, "setLevel", 5000.0);
        lua(p, "setSpan", 0.2);
        lua(p, "getGain");
        // NaN and a string argument are error cases. A string given for a numeric parameter is
        // rejected by Computer.convert before the method runs.
        lua(p, "setGain", Double.NaN, 40.0);
        lua(p, "setLevel", "hot");
        lua(p, "resetGain");
        lua(p, "isAutoGain");
        lua(p, "getGain");
        // This level and span remain in force for the thermal frames rendered in later jobs.
        lua(p, "setGain", 290.0, 60.0);

        job("20 client config (values the thermal view reads)");
        for (ModConfig c : host.container.getConfigs()) out(c.getSpec().getValues().values().toString());

        job("12 thermal data (loaded on the resource reload)");
        var heat = HeatSources.config();
        out("heat sources: " + heat.entries.size() + " entries, gun sounds " + heat.gunSounds + ", groups " + heat.gunGroups.keySet());
        out("materials: " + MaterialClasses.config().blocks.size() + " block rules, " + MaterialClasses.config().classes.length + " classes");
        out("climate: " + ClimateProfiles.config().biomes.size() + " biome entries, " + ClimateProfiles.config().dimensions.size() + " dimensions");
        out("plains: " + ClimateProfiles.biome(host.plains));
        var biomes = host.server.registryAccess().registryOrThrow(Registries.BIOME);
        // warm_ocean is looked up from the server registry. GameHost binds it to the is_ocean tag,
        // unlike plains.
        out("warm_ocean: " + ClimateProfiles.biome(biomes.wrapAsHolder(biomes.get(GameHost.id("warm_ocean")))));
        out("overworld: " + ClimateProfiles.dimension(host.clientLevel));

        job("6 manual aim");
        lua(p, "setMotionLimits", 0.05, 0.01);
        lua(p, "getMotionLimits");
        lua(p, "setMotionLimits", 10.0, -1.0);
        lua(p, "getMotionLimits");
        lua(p, "setMotionLimits", 0.05, 0.01);
        lua(p, "setStabilized", false);
        lua(p, "setAim", 0.6, -0.2);
        lua(p, "isStabilized");
        // Six readings 3 ticks apart, to follow the aim as it moves toward its target over 18
        // ticks.
        for (int i = 0; i < 6; i++) {
            ticks(3);
            if (i == 0) lua(p, "isStabilized");
            lua(p, "getAimWorld");
        }
        lua(p, "nudge", -0.1, 0.05);
        ticks(20);
        lua(p, "getAimWorld");
        lua(p, "setZoom", 3);
        lua(p, "setZoom", 2.5);
        ticks(1);
        lua(p, "getZoom");
        // Read from the client copy after one tick, to see whether the aim and zoom reached it.
        EntityAngles synced = EntityAngles.fromQuaternion(clientCam.getLocalOrientation(1f));
        out("client view finder after aim sync: yaw=" + f(synced.yawRad()) + " pitch=" + f(synced.pitchRad()) + " zoom=" + clientCam.getZoomLevel());
        lua(p, "setStabilized", true, true);
        ticks(1);
        lua(p, "isPitchOnly");

        job("8 rangefind");
        // Limits much larger than job 6's are set before each 6-tick wait.
        lua(p, "setMotionLimits", 1.5, 0.7);
        // level at the stone post ahead, down at the floor, off the axis at the magma block, up at open sky
        for (double[] aim : new double[][] {{0, 0}, {0, 0.5}, {-0.245, 0.1206}, {0, -0.8}}) {
            lua(p, "setAim", aim[0], aim[1]);
            ticks(6);
            lua(p, "rangefind");
        }

        job("7 tracking Sable structures");
        lua(p, "setMotionLimits", 0.2, 0.05);
        lua(p, "setAutoAim", true);
        double[] a = crafts.center("a");
        // Cues at craft a's center as SableCrafts reports it, then waits 15 ticks before asking
        // whether a lock was taken.
        lua(p, "cue", a[0], a[1], a[2]);
        ticks(15);
        lua(p, "isLocked");
        lua(p, "getTrack");
        lua(p, "getContacts");
        // An empty id and an unknown id are error cases, followed by a valid lock on craft b.
        lua(p, "lock", "");
        lua(p, "lock", "not-a-structure");
        ticks(1);
        lua(p, "isLocked");
        lua(p, "lock", craftB);
        ticks(1);
        lua(p, "isLocked");
        lua(p, "setAimHeightFraction", 0.9);
        // 7.0 is well outside 0..1; getAimHeightFraction shows what was kept.
        lua(p, "setAimHeightFraction", 7.0);
        lua(p, "getAimHeightFraction");
        lua(p, "correct", 0.01, -0.5);
        lua(p, "getCorrection");
        ticks(10);
        lua(p, "getTrack");
        lua(p, "clearCorrection");
        lua(p, "getCorrection");
        // Called directly instead of through lua() to get the raw map. The casts need the first
        // result to be a Map and rawSubLevels a List, or they throw ClassCastException.
        Map<?, ?> debug = (Map<?, ?>) computer.call(p, "getDebug")[0];
        out("getDebug() -> sableLoaded=" + debug.get("sableLoaded") + " ownSid=" + show(debug.get("ownSid")) + " curYawDeg="
                + show(debug.get("curYawDeg")) + " curPitchDeg=" + show(debug.get("curPitchDeg")) + ", "
                + ((List<?>) debug.get("rawSubLevels")).size() + " sub-levels, " + debug.size() + " keys");
        lua(p, "unlock");
        // A correction after unlock, to see what the track reports with no lock held.
        lua(p, "correct", 0.1, 0.1);
        ticks(1);
        lua(p, "getTrack");
        lua(p, "setAutoAim", false);

        job("9 camera state saved and loaded");
        // The saved tag holds every serializable attachment under "neoforge:attachments".
        CompoundTag saved = host.saveAttachments(cam);
        out("saved: " + saved);
        ViewFinderBlockEntity reloaded = VistaMod.VIEWFINDER_TILE.get().create(camPos, cam.getBlockState());
        host.loadAttachments(reloaded, saved);
        // true only if loading into a fresh block entity and saving again reproduces the same tag.
        out("loaded into a fresh view finder: " + host.saveAttachments(reloaded).equals(saved));
        // Builds the same nesting that saveAttachments writes (attachments, then the attachment
        // id, then fields) but with the thermal flag only, to see what defaults fill the rest on
        // load.
        CompoundTag partial = new CompoundTag();
        CompoundTag only = new CompoundTag();
        only.putBoolean("thermal", true);
        CompoundTag attachments = new CompoundTag();
        attachments.put("vista_thermal_camera:camera_state", only);
        partial.put("neoforge:attachments", attachments);
        // Created from the type and never placed in either level; it only receives and returns
        // attachment data.
        ViewFinderBlockEntity old = VistaMod.VIEWFINDER_TILE.get().create(new BlockPos(0, 70, 0), cam.getBlockState());
        host.loadAttachments(old, partial);
        out("loaded from {thermal:1} only: " + host.saveAttachments(old));

        // ---- the client: the feed of the camera, rendered as Vista does ----
        job("13 thermal feed (frames rendered through Vista's level renderer)");
        // Replaces the pig's renderer and the renderer for BlockEntity.class with recorders that
        // store the packed light each one is given, decoded by light().
        host.mc.getEntityRenderDispatcher().renderers.put(pigType, (e, yaw, pt, pose, buffers, light) -> seen.put("pig", light(light)));
        host.mc.getBlockEntityRenderDispatcher().renderers.put(BlockEntity.class, (be, pt, pose, buffers, light, overlay) ->
                seen.put(BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).getPath(), light(light)));
        // A 128×128 feed keyed by the camera's broadcast id.
        LiveFeedTexture feed = new LiveFeedTexture(ResourceLocation.fromNamespaceAndPath("vista", "feed/" + id), 128, 128, id);
        lua(p, "setAim", 0.0, 0.15);
        ticks(5);
        // Four frames 5 ticks apart. The fifth frame below is the one whose renderer lights remain
        // in seen, since each frame clears it.
        for (int i = 0; i < 4; i++) {
            frame(feed, clientCam);
            ticks(5);
        }
        frame(feed, clientCam);
        out("feed post chain: " + (feed.getPostChain() == null ? null : feed.getPostChain().getName())
                + ", weather passes drawn: " + host.mc.levelRenderer.weatherPasses);
        // May be null if the thermal feed captured no frame.
        ThermalEnvironment env = ThermalFeed.lastEnvironment();
        out(env == null ? "no frame captured" : "environment: air " + f(env.airTemp) + " K, surface " + f(env.surfaceTemp)
                + " K, sky " + f(env.skyEnvTemp) + " K, solar " + f(env.solarLoad) + ", night " + f(env.nightLoad)
                + ", sun " + f(env.sunTemp) + " K, visibility " + f(env.visibility) + ", cloudY " + f(env.cloudY));
        seen.forEach((k, v) -> out(k + " renderer got " + v));

        job("14 reticle and text overlay (what is drawn on the feed after the level and post passes)");
        out("reticle off, text \"" + CameraHudCache.overlayText(id) + "\": " + overlay(feed, clientCam));
        lua(p, "setReticle", true);
        // An empty text with the reticle on isolates the reticle quads in the overlay report.
        lua(p, "setOverlayText", "");
        ticks(1);
        out("reticle on, no text: " + overlay(feed, clientCam));
        lua(p, "setReticle", false);
        ticks(1);
        out("neither: " + overlay(feed, clientCam));

        job("15 world heat: a dispenser shot");
        // A frame before the shot gives the baseline for the dispenser and furnace entries.
        frame(feed, clientCam);
        out("before: dispenser " + seen.get("dispenser") + "; furnace " + seen.get("furnace"));
        // The launch sound is played at the dispenser block's center (+0.5 on each axis).
        host.playSound(GameHost.id("block.dispenser.launch"), dispenserPos.getX() + 0.5, dispenserPos.getY() + 0.5, dispenserPos.getZ() + 0.5);
        ticks(1);
        frame(feed, clientCam);
        out("after one shot: dispenser " + seen.get("dispenser"));
        // A third frame 40 ticks after the shot, to compare the dispenser entry with the one right
        // after it.
        ticks(40);
        frame(feed, clientCam);
        out("40 ticks later: dispenser " + seen.get("dispenser") + "; furnace " + seen.get("furnace"));

        job("16 Sable crafts in the thermal view (Sable's renderer draws them in each feed frame)");
        out("craft c: turned 90 degrees about Y, flown 3 s at 120 blocks/s along +X");
        // The 60 ticks below are the 3 seconds of flight named above, at 20 ticks a second.
        crafts.add("c", -153, 70, 57, -147, 72, 61, 120, 0, 0, 1020, 90);
        ticks(60);
        frame(feed, clientCam);
        crafts.solidUniforms.forEach((craft, u) -> {
            StringBuilder sb = new StringBuilder("craft " + craft + ", solid layer after its sections:");
            u.forEach((name, v) -> {
                // VolSize is left out when the craft's HasVolume value is 0.
                if (name.equals("VolSize") && u.get("HasVolume")[0] == 0) return;
                // One-element uniforms print as a scalar; longer ones print their first two or
                // three components in parentheses.
                sb.append(' ').append(name).append(v.length == 1 ? " " + f(v[0])
                        : " (" + f(v[0]) + ", " + f(v[1]) + (v.length > 2 ? ", " + f(v[2]) : "") + ")");
            });
            out(sb.toString());
        });
        crafts.blockEntityLight.forEach((craft, light) -> out("craft " + craft + ": its furnace block entity's renderer got " + light));

        job("5 auto level");
        lua(p, "getGain");
        // The gain is read before and after autoLevel; one tick then lets the new value reach the
        // HUD cache.
        lua(p, "autoLevel");
        lua(p, "getGain");
        ticks(1);
        out("client HUD cache gain: " + CameraHudCache.gain(id));
        // A frame is rendered so the automatic gain pass can measure it; getGain is read again one
        // tick later.
        frame(feed, clientCam);
        ticks(1);
        Map<?, ?> gain = (Map<?, ?>) lua(p, "getGain")[0];
        // The measured band is level ± span/2, e.g. level 290 and span 60 give 260 .. 320 K.
        double level = (Double) gain.get("level"), span = (Double) gain.get("span");
        out("the AGC pass measured " + f(level - span / 2) + " .. " + f(level + span / 2) + " K over a frame of sky only (the level renderer stand-in draws no terrain)");
        ticks(200);
        out("200 ticks later:");
        lua(p, "getGain");

        job("17-19 Create, Distant Horizons, Flywheel");
        // None of the three ids is among the containers that GameHost.boot passes to
        // ModList.setMods.
        out("declared loaded: create=" + ModList.get().isLoaded("create") + " distanthorizons="
                + ModList.get().isLoaded("distanthorizons") + " flywheel=" + ModList.get().isLoaded("flywheel"));
        out("DistantHorizonsGuard.captureRenderState() -> " + show(DistantHorizonsGuard.captureRenderState()));
        List<String> drawn = new ArrayList<>();
        // The host's catch-all block entity renderer is kept so it can be put back after this one
        // frame.
        BlockEntityRenderer<BlockEntity> hostRenderer = host.mc.getBlockEntityRenderDispatcher().renderers.get(BlockEntity.class);
        host.mc.getBlockEntityRenderDispatcher().renderers.put(BlockEntity.class, (be, pt, pose, buffers, light, overlay) ->
                drawn.add(BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).getPath()));
        frame(feed, clientCam);
        host.mc.getBlockEntityRenderDispatcher().renderers.put(BlockEntity.class, hostRenderer);
        out("block entities drawn in one thermal frame: " + drawn);

        job("2 detach");
        p.detach(computer);
        lensP.detach(computer);
        out("isActive after detach: " + CameraTicker.isActive(cam));
        // An aim command after detach, then two ticks, to see whether the aim still moves without
        // a computer attached.
        lua(p, "setAim", 1.0, 0.0);
        ticks(2);
        lua(p, "getAimWorld");
        System.out.println("done");
    }

    // ---- host pieces the example needs -----------------------------------------------------

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> beType(String name) {
        // Unchecked cast: the caller's T must match the type registered under this name.
        return (BlockEntityType<T>) BuiltInRegistries.BLOCK_ENTITY_TYPE.get(GameHost.id(name));
    }

    /** Vista's block entity update packet: the client copy gets the broadcast id, lens and field of view. */
    private static ViewFinderBlockEntity vistaSync(ViewFinderBlockEntity server) {
        // The cast needs a view finder at this position in the client level, as setBlockEntity
        // puts there.
        ViewFinderBlockEntity c = (ViewFinderBlockEntity) host.clientBlockEntity(server.getBlockPos());
        c.setBroadcastUUID(server.getBroadcastUUID());
        c.setDisplayedItem(server.getDisplayedItem());
        c.setFOV(server.getFOV());
        return c;
    }

    /** Game ticks: Sable moves its crafts, then the server and the client tick. */
    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // Crafts move first, so the server and client ticks see their new positions.
            if (crafts != null) crafts.tick();
            host.tick();
        }
    }

    /** One game frame showing the feed; what the renderers saw is kept in {@link #seen}. */
    private static void frame(LiveFeedTexture feed, ViewFinderBlockEntity clientCam) {
        // Cleared first, so seen holds only the renderers called in this frame.
        seen.clear();
        host.renderFeed(feed, clientCam);
    }

    /** One frame; whether the overlay drew its reticle quads or text into the feed after the level pass. */
    private static String overlay(LiveFeedTexture feed, ViewFinderBlockEntity clientCam) {
        Object[] afterLevel = new Object[1];
        Runnable pass = VistaLevelRenderer.levelPass;
        // The hook replaces the level pass rather than wrapping it. It records the last uploaded
        // mesh at that point, so anything uploaded later came from the overlay.
        VistaLevelRenderer.levelPass = () -> afterLevel[0] = BufferUploader.lastDrawn();
        // The font's draw log is cleared so only this frame's text is reported.
        host.mc.font.drawn.clear();
        try {
            frame(feed, clientCam);
        } finally {
            // Restored in finally, so a failing frame still leaves the original level pass in
            // place.
            VistaLevelRenderer.levelPass = pass;
        }
        MeshData last = BufferUploader.lastDrawn();
        // A different last mesh means quads were drawn after the level pass; with four vertices
        // per quad, 24 vertices mean 6 quads.
        return last != afterLevel[0] ? "reticle drawn (" + last.vertices().size() / 4 + " quads), text " + host.mc.font.drawn
                : host.mc.font.drawn.isEmpty() ? "nothing drawn (overlay skipped)" : "no reticle, text " + host.mc.font.drawn;
    }

    /** A packed light as handed to a renderer, with the thermal temperature slot in its low nibbles. */
    private static String light(int light) {
        ThermalFrame frame = ThermalFeed.capturedFrame();
        // Bits 0–3 become the slot's low nibble and bits 16–19 its high nibble; e.g. light
        // 0x00050003 gives 3 | 5 << 4 = 0x53 = 83, looked up in the captured frame's temps.
        int slot = (light & 0xF) | (light >> 16 & 0xF) << 4;
        return "light 0x" + Integer.toHexString(light) + (frame == null ? "" : ", slot " + slot
                + (slot == 0 ? " (none)" : " = " + f(frame.temps[slot]) + " K"));
    }

    // ---- printing ---------------------------------------------------------------------------

    private static Object[] lua(IPeripheral p, String method, Object... args) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) call.append(i > 0 ? ", " : "").append(show(args[i]));
        call.append(')');
        try {
            // Only LuaException is caught; an IllegalStateException from Computer propagates out
            // of main.
            Object[] r = computer.call(p, method, args);
            StringBuilder res = new StringBuilder();
            for (Object o : r) res.append(res.length() > 0 ? ", " : "").append(show(o));
            out(call + (r.length == 0 ? "" : " -> " + res));
            return r;
        } catch (LuaException e) {
            out(call + " -> LuaException: " + e.getMessage());
            // Callers that index [0], such as the getGain read in job 5, rely on the call
            // succeeding.
            return new Object[0];
        }
    }

    private static String show(Object o) {
        // Newlines are escaped so each call prints on one output line.
        if (o instanceof String s) return '"' + s.replace("\n", "\\n") + '"';
        if (o instanceof Double d) return f(d);
        if (o instanceof Float d) return f(d);
        if (o instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            // Copied into a TreeMap so keys print in sorted order; the keys must be mutually
            // comparable.
            new TreeMap<>(m).forEach((k, v) -> sb.append(sb.length() > 1 ? ", " : "").append(k).append('=').append(show(v)));
            return sb.append('}').toString();
        }
        if (o instanceof List<?> l) {
            StringBuilder sb = new StringBuilder("[");
            // The buffer already holds "[", so a length over 1 means an element came before and a
            // separator is needed.
            for (Object v : l) sb.append(sb.length() > 1 ? ", " : "").append(show(v));
            return sb.append(']').toString();
        }
        return o == null ? "nil" : String.valueOf(o);
    }

    private static String f(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return String.valueOf(d);
        // Tiny nonzero values use one-digit scientific notation, e.g. 0.00042 gives "4.2e-04".
        if (d != 0 && Math.abs(d) < 0.001) return String.format(Locale.ROOT, "%.1e", d);
        // Three decimals with trailing zeros trimmed, and the dot too when nothing is left: 2.500
        // gives "2.5", 3.000 gives "3".
        return String.format(Locale.ROOT, "%.3f", d).replaceAll("\\.?0+$", "");
    }

    private static void job(String title) {
        System.out.println("== Job " + title);
    }

    private static void out(String line) {
        System.out.println("   " + line);
    }
}
