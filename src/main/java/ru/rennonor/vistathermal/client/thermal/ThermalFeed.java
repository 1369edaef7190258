/*
 * Drives the thermal view for a view finder camera on the client by swapping vanilla shaders,
 * lightmap, cloud colour and packed light for thermal ones while a thermal frame is active.
 * Callers bracket each camera render with push and pop; push adds a gain-configured ThermalFrame
 * for a thermal camera and the NONE sentinel otherwise, so every query reads the top of one stack.
 * captureFrame must run before the temperature-dependent hooks, because those return nothing or
 * leave uniforms unset until the frame is captured. Post effects then receive the frame's camera,
 * environment and gain uniforms. After the auto-gain pass, readLevel may send the measured range
 * back to the server.
 */
package ru.rennonor.vistathermal.client.thermal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.Deque;
import java.util.Map;
import java.util.Set;

import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import ru.rennonor.vistathermal.CameraMod;
import ru.rennonor.vistathermal.ThermalConfig;
import ru.rennonor.vistathermal.client.CameraHudCache;
import ru.rennonor.vistathermal.network.CameraNetwork;
import ru.rennonor.vistathermal.state.CameraAttachments;
import ru.rennonor.vistathermal.state.CameraState;
import ru.rennonor.vistathermal.state.ThermalLens;

@net.neoforged.fml.common.EventBusSubscriber(modid = "vista_thermal_camera", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class ThermalFeed {

    private ThermalFeed() {
    }

    /**
     * Post-processing chain for the thermal view; effects in it are recognised by the POST_PREFIX
     * name prefix in applyPostUniforms.
     */
    public static final ResourceLocation POST_CHAIN =
            ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "shaders/post/thermal_camera.json");

    private static final ResourceLocation TERRAIN_SHADER = ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "thermal_terrain");
    private static final ResourceLocation ENTITY_SHADER = ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "thermal_entity");
    private static final ResourceLocation SHELL_SHADER = ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "thermal_shell");
    private static final ResourceLocation BLOCK_SHADER = ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "thermal_block");
    private static final String POST_PREFIX = "vista_thermal_camera:thermal_";

    public static final ResourceLocation THERMAL_LIGHTMAP =
            ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "thermal_lightmap");

    /**
     * Fixed value returned by cloudColor in place of the real cloud colour while a thermal frame
     * is active.
     */
    private static final Vec3 CLOUD_MARKER = new Vec3(1.0, 0.0, 1.0);

    /**
     * Vanilla entity shader names that substituteSetShader redirects to the thermal entity shader;
     * a shader is matched by its name, not by identity.
     */
    private static final Set<String> ENTITY_SHADER_NAMES = Set.of(
            "rendertype_entity_solid",
            "rendertype_entity_cutout",
            "rendertype_entity_cutout_no_cull",
            "rendertype_entity_cutout_no_cull_z_offset",
            "rendertype_item_entity_translucent_cull",
            "rendertype_entity_translucent_cull",
            "rendertype_entity_translucent",
            "rendertype_entity_translucent_emissive",
            "rendertype_entity_smooth_cutout",
            "rendertype_entity_decal",
            "rendertype_entity_no_outline",
            "rendertype_entity_alpha",
            "rendertype_eyes",
            "rendertype_armor_cutout_no_cull");

    /**
     * Vanilla block shader names redirected to the terrain shader during a single-block pass, or
     * to the thermal block shader otherwise.
     */
    private static final Set<String> BLOCK_SHADER_NAMES = Set.of(
            "rendertype_solid",
            "rendertype_cutout_mipped",
            "rendertype_cutout",
            "rendertype_translucent",
            "rendertype_tripwire");

    /**
     * Sentinel pushed for non-thermal cameras so each push has a matching pop while isActive and
     * frame still report inactive.
     */
    private static final ThermalFrame NONE = new ThermalFrame();
    private static final Deque<ThermalFrame> STACK = new java.util.ArrayDeque<>();

    @Nullable
    private static ShaderInstance terrainShader;
    @Nullable
    private static ShaderInstance entityShader;
    @Nullable
    private static ShaderInstance shellShader;
    @Nullable
    private static ShaderInstance blockShader;
    /**
     * These suppliers read the static fields on each call, so they return the current shader after
     * onRegisterShaders reassigns them.
     */
    private static final java.util.function.Supplier<ShaderInstance> ENTITY_SUPPLIER = () -> entityShader;
    private static final java.util.function.Supplier<ShaderInstance> TERRAIN_SUPPLIER = () -> terrainShader;
    private static final java.util.function.Supplier<ShaderInstance> BLOCK_SUPPLIER = () -> blockShader;
    private static boolean forceVanillaBlockEntities;
    /**
     * Vanilla shader replaced by substituteShader; when non-null, restoreShader still has to clear
     * the terrain shader and possibly re-enable blending.
     */
    @Nullable
    private static ShaderInstance swappedOut;
    private static boolean translucentSwap;
    private static boolean lightmapRegistered;
    private static boolean singleBlockPass;

    /**
     * Cached "Temps" uniform location for each GL program id; it is cleared whenever the entity or
     * block shader is re-registered, because the program ids may change.
     */
    private static final Map<Integer, Integer> TEMPS_LOCATION = new java.util.HashMap<>();

    /** Environment of the most recently captured frame. */
    @Nullable
    private static ThermalEnvironment lastEnv;
    /**
     * Set by each thermal push and read by recentlyActive and activeWithinSeconds; 0 means no
     * thermal frame has been pushed yet.
     */
    private static long lastActiveNanos;
    /**
     * Time constant for exponential gain smoothing in applyGain.
     */
    private static final double GAIN_RESPONSE_S = 0.7;

    /**
     * Must be paired with pop after the camera render. Passing null still pushes, so the stack
     * depth stays balanced.
     */
    public static void push(@Nullable ViewFinderBlockEntity thermalCamera) {
        if (thermalCamera != null) {
            ThermalFrame f = new ThermalFrame();
            applyGain(f, thermalCamera);
            STACK.push(f);
            lastActiveNanos = System.nanoTime();
        } else {
            STACK.push(NONE);
        }
    }

    /**
     * Takes gain settings from the network HUD cache first, then from the block entity's
     * attachment state, and falls back to config for any value still unset. A mode of -1 means no
     * source, so the config decides; 1 means auto gain, and any other value means manual. Example:
     * level 300 and span 40 give a manual window from 280 to 320.
     */
    private static void applyGain(ThermalFrame f, ViewFinderBlockEntity vf) {
        byte mode = -1;
        float level = Float.NaN, span = Float.NaN;
        CameraHudCache.Gain netGain = CameraHudCache.gain(vf.getBroadcastUUID());
        if (netGain != null) {
            mode = netGain.mode();
            level = netGain.level();
            span = netGain.span();
        } else if (vf.hasData(CameraAttachments.STATE.get())) {
            CameraState state = vf.getData(CameraAttachments.STATE.get());
            mode = state.gainMode;
            level = state.gainLevel;
            span = state.gainSpan;
        }
        f.autoGain = mode < 0 ? ThermalConfig.AUTO_GAIN.get() : mode == 1;
        if (Float.isNaN(level))
            level = ThermalConfig.GAIN_LEVEL.get().floatValue();
        if (Float.isNaN(span))
            span = ThermalConfig.GAIN_SPAN.get().floatValue();
        f.gainLow = level - 0.5f * span;
        f.gainHigh = level + 0.5f * span;
        java.util.UUID id = vf.getBroadcastUUID();
        f.cameraId = id;
        long now = System.nanoTime();
        // Per-camera time since the last frame drives the adaptation rate. The first frame (no
        // entry) or a gap over 2 seconds gives full adaptation; a gap of 0.7 s gives 1 - e^-1,
        // about 0.63.
        Long last = LAST_FRAME.put(id, now);
        double dt = last == null ? Double.MAX_VALUE : (now - last) * 1e-9;
        f.gainAdapt = dt > 2.0 ? 1f : (float) (1.0 - Math.exp(-dt / GAIN_RESPONSE_S));
        // An unanswered level request forces auto gain with immediate adaptation.
        if (netGain != null && netGain.levelRequest() != 0
                && netGain.levelRequest() != ANSWERED.getOrDefault(id, 0)) {
            // The request is only answered in readLevel, where ANSWERED is updated, so it stays
            // forced until the AGC pass reads it back.
            f.levelRequest = netGain.levelRequest();
            f.autoGain = true;
            f.gainAdapt = 1f;
        }
    }

    /**
     * Both maps are keyed by broadcast UUID. LAST_FRAME holds the nanoTime of that camera's latest
     * frame; ANSWERED holds the last level request id already read back.
     */
    private static final Map<java.util.UUID, Long> LAST_FRAME = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<java.util.UUID, Integer> ANSWERED = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * After the AGC pass, reads the packed low/high levels from the first pixel of the
     * output target and reports them to the server for a pending level request.
     */
    public static void readLevel(net.minecraft.client.renderer.EffectInstance effect, com.mojang.blaze3d.pipeline.RenderTarget out) {
        // Only the effect whose name ends in "thermal_agc" holds the packed levels; all other
        // passes return right away.
        if (!effect.getName().endsWith("thermal_agc")) return;
        ThermalFrame f = capturedFrame();
        if (f == null || f.levelRequest == 0 || f.cameraId == null) return;
        // Recorded before the read, so the request counts as answered and applyGain stops forcing
        // auto gain even when no level is sent below.
        ANSWERED.put(f.cameraId, f.levelRequest);
        // The current pixel-pack buffer binding is saved and then unbound, so glReadPixels writes
        // into the client ByteBuffer rather than into a buffer object; the finally block restores
        // it.
        int pack = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        java.nio.ByteBuffer px = org.lwjgl.system.MemoryUtil.memAlloc(4);
        try {
            out.bindWrite(false);
            org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, 0);
            org.lwjgl.opengl.GL11.glReadPixels(0, 0, 1, 1, org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, px);
            // Each level is stored as two bytes, high byte then low byte: red and green hold low,
            // blue and alpha hold high.
            float low = decode((px.get(0) & 0xFF), (px.get(1) & 0xFF));
            float high = decode((px.get(2) & 0xFF), (px.get(3) & 0xFF));
            // Sent only when the range is non-empty and low exceeds 1; otherwise nothing is sent
            // for this request.
            if (high > low && low > 1f)
                CameraNetwork.sendAutoLevel(f.cameraId, f.levelRequest, low, high);
        } finally {
            org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, pack);
            out.unbindWrite();
            org.lwjgl.system.MemoryUtil.memFree(px);
        }
    }

    /**
     * Maps a 16-bit value linearly onto 0 to 2000. Example: hi 128, lo 0 gives 32768 / 65535 ×
     * 2000, about 1000.02.
     */
    private static float decode(int hi, int lo) {
        return (hi * 256 + lo) / 65535f * 2000f;
    }

    /**
     * Ignores a pop on an empty stack instead of throwing.
     */
    public static void pop() {
        if (!STACK.isEmpty())
            STACK.pop();
    }

    /**
     * True only when a real thermal frame, not the NONE sentinel, is on top.
     */
    public static boolean isActive() {
        ThermalFrame top = STACK.peek();
        return top != null && top != NONE;
    }

    @Nullable
    public static ThermalFrame frame() {
        ThermalFrame top = STACK.peek();
        return top != null && top != NONE ? top : null;
    }

    /** The active frame, only once it has been captured. */
    @Nullable
    public static ThermalFrame capturedFrame() {
        ThermalFrame f = frame();
        return f != null && f.captured ? f : null;
    }

    /**
     * True when a thermal frame was pushed within the last 5 seconds.
     */
    public static boolean recentlyActive() {
        return lastActiveNanos != 0 && System.nanoTime() - lastActiveNanos < 5_000_000_000L;
    }

    public static boolean activeWithinSeconds(long seconds) {
        return lastActiveNanos != 0 && System.nanoTime() - lastActiveNanos < seconds * 1_000_000_000L;
    }

    @Nullable
    public static ThermalEnvironment lastEnvironment() {
        return lastEnv;
    }

    /** Captures camera state into the active frame, if there is one. */
    static void captureFrame(Camera camera, Matrix4f projection, Matrix4f modelView) {
        ThermalFrame f = frame();
        if (f == null) return;
        f.capture(camera, projection, modelView);
        lastEnv = f.env;
        WorldHeat.noteCamera(f.camX, f.camY, f.camZ, f.fogEnd);
    }

    /**
     * Checked in order: an installed thermal lens, then the network cache entry for the broadcast
     * UUID, then the block entity's own attachment state; false when none applies.
     */
    public static boolean isThermal(ViewFinderBlockEntity vf) {
        if (ThermalLens.has(vf))
            return true;
        Boolean fromNet = CameraHudCache.thermal(vf.getBroadcastUUID());
        if (fromNet != null)
            return fromNet;
        return vf.hasData(CameraAttachments.STATE.get())
                && vf.getData(CameraAttachments.STATE.get()).thermal;
    }

    /** While a thermal frame is active, replaces the vanilla lightmap with a neutral thermal ramp. */
    public static ResourceLocation lightmapFor(ResourceLocation vanilla) {
        if (!isActive())
            return vanilla;
        // Built once, on first active use. The texture is 16 by 16 and indexed by block light (x)
        // and sky light (y); every pixel is white, and alpha depends only on block light.
        if (!lightmapRegistered) {
            // White ramp whose alpha rises gently from 0.80 with block light.
            DynamicTexture tex = new DynamicTexture(16, 16, false);
            com.mojang.blaze3d.platform.NativeImage img = tex.getPixels();
            if (img != null) {
                for (int sky = 0; sky < 16; sky++)
                    for (int block = 0; block < 16; block++) {
                        // Block light 0 gives round(0.80 × 255) = 204, and block light 15 gives
                        // round(0.95 × 255) = 242.
                        int alpha = Math.round((0.80f + block / 100f) * 255f);
                        img.setPixelRGBA(block, sky, (alpha << 24) | 0xFFFFFF);
                    }
                tex.upload();
            }
            Minecraft.getInstance().getTextureManager()
                    .register(THERMAL_LIGHTMAP, tex);
            lightmapRegistered = true;
        }
        return THERMAL_LIGHTMAP;
    }

    /** GL id of the thermal lightmap ramp while a thermal frame is active; 0 (no override) otherwise. */
    public static int fullbrightLightmapGlId() {
        if (!isActive())
            return 0;
        // Going through lightmapFor makes sure the ramp texture is registered before its GL id is
        // read.
        return Minecraft.getInstance().getTextureManager().getTexture(lightmapFor(THERMAL_LIGHTMAP)).getId();
    }

    /** Replaces the cloud color with a fixed marker while thermal rendering is active. */
    public static Vec3 cloudColor(Vec3 real) {
        return isActive() ? CLOUD_MARKER : real;
    }

    /**
     * Replaces any non-thermal shader with the terrain shader while a frame is active and returns
     * it already applied with its samplers bound. Callers must call restoreShader afterwards to
     * undo the blend change and the swap state.
     */
    public static ShaderInstance substituteShader(ShaderInstance original, RenderType layer, Matrix4f modelView,
                                                  Matrix4f projection) {
        if (isActive() && terrainShader != null && original != terrainShader) {
            ShaderInstance mine = terrainShader;
            mine.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection, Minecraft.getInstance().getWindow());

            com.mojang.blaze3d.shaders.Uniform cutoff = mine.getUniform("AlphaCutoff");
            if (cutoff != null)
                cutoff.set(layer == RenderType.solid() ? -1f : 0.1f);

            applyTerrainDefaults(mine);
            mine.apply();
            bindTerrainSamplers(mine);
            // Blending is turned off for the translucent layer, and the flag lets restoreShader
            // turn it back on.
            translucentSwap = layer == RenderType.translucent();
            if (translucentSwap)
                RenderSystem.disableBlend();
            swappedOut = original;
            return mine;
        }
        return original;
    }

    public static void restoreShader() {
        // Does nothing unless substituteShader actually swapped a shader in.
        if (swappedOut != null && terrainShader != null) {
            terrainShader.clear();
            if (translucentSwap)
                RenderSystem.enableBlend();
            translucentSwap = false;
            swappedOut = null;
        }
    }

    public static boolean isTerrainShader(ShaderInstance shader) {
        return shader != null && shader == terrainShader;
    }

    /** While on, block shaders are redirected to the terrain shader. */
    public static void setSingleBlockPass(boolean on) {
        singleBlockPass = on;
    }

    /**
     * Pushes the captured frame's environment into the shader and sets fixed values for
     * sun-independent inputs: no volume, zero velocity and aero terms, no heat sources, zero chunk
     * offset. Does nothing before capture.
     */
    static void applyTerrainDefaults(ShaderInstance shader) {
        ThermalFrame f = capturedFrame();
        if (f == null) return;
        ThermalEnvironment env = f.env;
        set(shader, "AirTemp", env.airTemp);
        set(shader, "SolarLoad", env.solarLoad);
        set(shader, "SurfaceDelta", env.surfaceDelta);
        set(shader, "Wetness", env.wetness);
        set(shader, "HasVolume", 0f);
        set(shader, "NightLoad", env.nightLoad);
        set(shader, "SkyEnvTemp", env.skyEnvTemp);
        shader.safeGetUniform("SunLocal").set(env.sunDir.x, env.sunDir.y, env.sunDir.z);
        shader.safeGetUniform("UpLocal").set(0f, 1f, 0f);
        shader.safeGetUniform("VelLocal").set(0f, 0f, 0f);
        shader.safeGetUniform("AeroTemp").set(0f, 0f);
        shader.safeGetUniform("HeatCount").set(0);
        if (shader.CHUNK_OFFSET != null) shader.CHUNK_OFFSET.set(0f, 0f, 0f);
    }

    /**
     * Locations of "MaterialTex" and "StructVolume" for each program id; a negative entry means
     * the program lacks that sampler, and it is skipped.
     */
    private static final Map<Integer, int[]> TERRAIN_SAMPLER_LOCATIONS = new java.util.HashMap<>();
    @Nullable
    private static Object beStructure;

    static void bindTerrainSamplers(ShaderInstance shader) {
        // The material table texture is bound first, then the program's samplers are pointed at
        // the fixed units.
        MaterialClasses.bind();
        int[] loc = TERRAIN_SAMPLER_LOCATIONS.computeIfAbsent(shader.getId(), p -> new int[]{
                com.mojang.blaze3d.shaders.Uniform.glGetUniformLocation(p, "MaterialTex"),
                com.mojang.blaze3d.shaders.Uniform.glGetUniformLocation(p, "StructVolume")});
        // Texture units 13 and 12.
        if (loc[0] >= 0) org.lwjgl.opengl.GL20.glUniform1i(loc[0], MaterialClasses.TABLE_UNIT);
        if (loc[1] >= 0) org.lwjgl.opengl.GL20.glUniform1i(loc[1], ThermalStructures.VOLUME_UNIT);
    }

    /** Swaps vanilla entity and block shaders for the thermal ones while a thermal frame is active. */
    public static java.util.function.Supplier<ShaderInstance> substituteSetShader(java.util.function.Supplier<ShaderInstance> supplier) {
        if (isActive() && supplier != null) {
            ShaderInstance shader = supplier.get();
            if (shader == null) return supplier;
            String name = shader.getName();
            if (entityShader != null && shader != entityShader && ENTITY_SHADER_NAMES.contains(name)) {
                prepareTempShader(entityShader);
                return ENTITY_SUPPLIER;
            }
            if (BLOCK_SHADER_NAMES.contains(name)) {
                // A single-block pass uses the terrain shader with a 0.1 cutoff instead of the
                // block shader.
                if (singleBlockPass && terrainShader != null) {
                    set(terrainShader, "AlphaCutoff", 0.1f);
                    applyTerrainDefaults(terrainShader);
                    return TERRAIN_SUPPLIER;
                }
                if (blockShader != null) {
                    prepareTempShader(blockShader);
                    return BLOCK_SUPPLIER;
                }
            }
        }
        return supplier;
    }

    /**
     * Only the air and sky temperatures are set here; the temperature array is uploaded later in
     * afterApply.
     */
    private static void prepareTempShader(ShaderInstance shader) {
        ThermalFrame f = capturedFrame();
        if (f == null) return;
        set(shader, "AirTemp", f.env.airTemp);
        set(shader, "SkyEnvTemp", f.env.skyEnvTemp);
    }

    /** After a shader is applied: thermal shaders render without blending and get their extra state bound. */
    public static void afterApply(ShaderInstance shader) {
        // Each thermal shader renders with blending off; entity and block shaders also get the
        // frame's temperature table, and the terrain shader gets its samplers re-bound.
        if (!isActive()) return;
        if (shader == entityShader || shader == blockShader) {
            RenderSystem.disableBlend();
            ThermalFrame f = capturedFrame();
            if (f != null)
                uploadTemps(shader, f.temps);
        } else if (shader == terrainShader) {
            RenderSystem.disableBlend();
            bindTerrainSamplers(shader);
        } else if (shader == shellShader) {
            RenderSystem.disableBlend();
        }
    }

    /**
     * The location is looked up once per program and cached; a program without a "Temps" uniform
     * is skipped.
     */
    private static void uploadTemps(ShaderInstance shader, float[] temps) {
        int program = shader.getId();
        int loc = TEMPS_LOCATION.computeIfAbsent(program,
                p -> com.mojang.blaze3d.shaders.Uniform.glGetUniformLocation(p, "Temps"));
        if (loc < 0) return;
        org.lwjgl.opengl.GL20.glUniform1fv(loc, temps);
    }

    public static boolean forceVanillaBlockEntities() {
        return forceVanillaBlockEntities;
    }

    static void setForceVanillaBlockEntities(boolean on) {
        forceVanillaBlockEntities = on;
    }

    /** Encodes the entity's temperature slot into its packed light. */
    public static int entityLight(net.minecraft.world.entity.Entity entity, int packedLight) {
        ThermalFrame f = capturedFrame();
        if (f == null) return packedLight;
        return ThermalFrame.encodeLight(packedLight, f.slotFor(ThermalEntities.kelvin(entity, f)));
    }

    /** Structure owning the block entities currently rendered, or null. */
    public static void setBlockEntityStructure(@Nullable Object subLevel) {
        beStructure = subLevel;
    }

    /** Encodes the block entity's temperature slot into its packed light, if it has one. */
    public static int blockEntityLight(net.minecraft.world.level.block.entity.BlockEntity be, int packedLight) {
        int slot = blockEntitySlot(be);
        return slot < 0 ? packedLight : ThermalFrame.encodeLight(packedLight, slot);
    }

    /** The block entity's temperature slot, or -1 when none is known. */
    public static int blockEntitySlot(net.minecraft.world.level.block.entity.BlockEntity be) {
        ThermalFrame f = capturedFrame();
        if (f == null) return -1;
        Object structure = beStructure;
        if (structure != null)
            return f.slotFor(ThermalStructures.blockEntityKelvin(structure, be.getBlockPos(), f));
        float k = WorldHeat.kelvinAt(be.getBlockPos(), f);
        return Float.isNaN(k) ? -1 : f.slotFor(k);
    }

    /** Forced temperature slot; -1 when none is forced. */
    private static int renderingSlot = -1;

    public static void setRenderingSlot(int slot) {
        renderingSlot = slot;
    }

    /** Applies the forced temperature slot on the render thread while thermal rendering is active. */
    public static int relightDuringBlockEntity(int light) {
        // Left unchanged off the render thread, with no forced slot, or when no thermal frame is
        // active.
        if (renderingSlot < 0 || !RenderSystem.isOnRenderThread() || !isActive())
            return light;
        return ThermalFrame.encodeLight(light, renderingSlot);
    }

    @Nullable
    static ShaderInstance shellShader() {
        return shellShader;
    }

    /**
     * Only effects whose names start with POST_PREFIX are fed; nothing is set before capture.
     */
    public static void applyPostUniforms(net.minecraft.client.renderer.EffectInstance effect) {
        if (!effect.getName().startsWith(POST_PREFIX))
            return;
        ThermalFrame f = capturedFrame();
        if (f == null) return;
        ThermalEnvironment env = f.env;
        effect.safeGetUniform("InvProj").set(f.invProjection);
        effect.safeGetUniform("ViewToWorld").set(f.viewToWorld);
        effect.safeGetUniform("CamY").set((float) f.camY);
        // Fractional camera position: for camX -2.3 the floor is -3, so the fraction is 0.7 and
        // CamBlock x is -3.
        effect.safeGetUniform("CamFract").set((float) (f.camX - Math.floor(f.camX)),
                (float) (f.camY - Math.floor(f.camY)), (float) (f.camZ - Math.floor(f.camZ)));
        effect.safeGetUniform("CloudY").set(env.cloudY);
        effect.safeGetUniform("AirTemp").set(env.airTemp);
        effect.safeGetUniform("Lapse").set(env.lapse);
        effect.safeGetUniform("SunDir").set(env.sunDir.x, env.sunDir.y, env.sunDir.z);
        effect.safeGetUniform("MoonDir").set(env.moonDir.x, env.moonDir.y, env.moonDir.z);
        effect.safeGetUniform("SunTemp").set(env.sunTemp);
        effect.safeGetUniform("MoonTemp").set(env.moonTemp);
        effect.safeGetUniform("SolarLoad").set(env.solarLoad);
        effect.safeGetUniform("NightLoad").set(env.nightLoad);
        effect.safeGetUniform("SkyEmis").set(env.skyEmis);
        effect.safeGetUniform("Visibility").set(env.visibility);
        effect.safeGetUniform("FogEnd").set(f.fogEnd);
        effect.safeGetUniform("HasSky").set(env.hasSky);
        effect.safeGetUniform("SkyFlatTemp").set(env.skyFlatTemp);
        effect.safeGetUniform("Submerged").set((float) f.submerged);
        effect.safeGetUniform("SnowCap").set(env.snowCap);
        effect.safeGetUniform("SurfaceDelta").set(env.surfaceDelta);
        effect.safeGetUniform("EmitterWarm").set(env.lightHeat);
        effect.safeGetUniform("Wetness").set(env.wetness);
        effect.safeGetUniform("DiurnalOffset").set(env.diurnalOffset);
        effect.safeGetUniform("WaterOffset").set(env.waterOffset);
        effect.safeGetUniform("CamBlock").set((int) Math.floor(f.camX), (int) Math.floor(f.camY), (int) Math.floor(f.camZ));
        boolean volume = BlockClassVolume.ready();
        effect.safeGetUniform("VolumeReady").set(volume ? 1f : 0f);
        effect.safeGetUniform("VolumeInfo").set(BlockClassVolume.minSectionY(), BlockClassVolume.heightSections());
        // Only the "thermal_temp" pass binds the material table and block class volume and runs
        // the volume self check.
        if (effect.getName().endsWith("thermal_temp")) {
            MaterialClasses.bind();
            BlockClassVolume.bind();
            BlockClassVolume.selfCheck(effect.getId());
        }
        // Gain values come from applyGain at push time, including any level request forcing auto
        // gain.
        effect.safeGetUniform("AutoGain").set(f.autoGain ? 1f : 0f);
        effect.safeGetUniform("Adapt").set(f.gainAdapt);
        effect.safeGetUniform("ManualLow").set(f.gainLow);
        effect.safeGetUniform("ManualHigh").set(f.gainHigh);
    }

    private static void set(ShaderInstance shader, String name, float value) {
        shader.safeGetUniform(name).set(value);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onRegisterShaders(net.neoforged.neoforge.client.event.RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(), TERRAIN_SHADER, DefaultVertexFormat.BLOCK),
                    shader -> terrainShader = shader);
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(), ENTITY_SHADER, DefaultVertexFormat.NEW_ENTITY),
                    shader -> {
                        entityShader = shader;
                        TEMPS_LOCATION.clear();
                    });
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(), BLOCK_SHADER, DefaultVertexFormat.BLOCK),
                    shader -> {
                        blockShader = shader;
                        TEMPS_LOCATION.clear();
                    });
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(), SHELL_SHADER, DefaultVertexFormat.POSITION_COLOR_NORMAL),
                    shader -> shellShader = shader);
        } catch (IOException e) {
            // Thermal mode stays unavailable if its shaders fail to load.
            CameraMod.LOG.error("[vista_thermal_camera] failed to load thermal shaders — thermal mode disabled", e);
        }
    }
}
