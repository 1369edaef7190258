package ru.rennonor.vistathermal.client.thermal;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

import ru.rennonor.vistathermal.CameraMod;

/**
 * LOD DH в feed-дампе.
 *
 * <p>Depth-текстура DH берётся через {@code getDhDepthTextureId()} и переносится в depth-буфер главного FBO:
 * <ol>
 *   <li>{@link #markTerrainDepth()} — один раз за feed, с depth func ALWAYS и без записи цвета.</li>
 *   <li>{@link #markCloudDepth()} — проход с почти-единичным depth, запись только alpha.</li>
 * </ol>
 *
 * <p>{@link #onFeedStart()} сбрасывает dedupe-флаг между feed-ами.
 */
@EventBusSubscriber(modid = "vista_thermal_camera", value = Dist.CLIENT)
public final class ThermalDhDepth {

    private ThermalDhDepth() {}

    private static final ResourceLocation SHADER = ResourceLocation.fromNamespaceAndPath("vista_thermal_camera",
            "dh_depth_mark");

    /** Depth, записываемый в vanilla depth-буфер для всех DH-пикселей на этапе LOD depth mark. */
    private static final float TERRAIN_DEPTH = 0.999999f;
    /** Depth, записываемый для DH-пикселей в облачном проходе. */
    private static final float CLOUD_DEPTH = 0.9999999f;
    /** Alpha, записываемая в облачном проходе. */
    private static final float CLOUD_ALPHA = 0.03f;

    @Nullable
    private static ShaderInstance shader;

    /** Отмечен ли уже depth в этом feed'е — {@link #markTerrainDepth()} пропускает повторные вызовы. */
    private static boolean terrainMarkedThisFeed;

    /** Флаг ошибки резолва DH API. Логируется один раз, после этого API больше не запрашивается. */
    private static boolean apiFailed;

    @Nullable
    private static Object renderProxy;
    @Nullable
    private static Method getDepthTexId;
    @Nullable
    private static Field resultSuccess;
    @Nullable
    private static Field resultPayload;

    /** Сбрасывает dedupe-флаг в начале feed'а. */
    public static void onFeedStart() {
        terrainMarkedThisFeed = false;
    }

    /** DH depth texture id через reflection — ноль если API недоступен. */
    private static int dhDepthTextureId() {
        // Once resolution has failed, every later call returns 0 at once, so a missing DH API is
        // only logged a single time.
        if (apiFailed) return 0;
        try {
            // Reflection handles are resolved lazily on the first call and cached. If renderProxy
            // is still null, nothing is cached, and the next call tries again.
            if (getDepthTexId == null) {
                Field f = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed")
                        .getField("renderProxy");
                renderProxy = f.get(null);
                if (renderProxy == null) return 0;
                getDepthTexId = renderProxy.getClass().getMethod("getDhDepthTextureId");

                Class<?> result = Class.forName("com.seibel.distanthorizons.api.objects.DhApiResult");
                resultSuccess = result.getField("success");
                resultPayload = result.getField("payload");
            }
            Object res = getDepthTexId.invoke(renderProxy);
            if (res == null) return 0;
            // A result that is not successful means there is no texture this frame. The method
            // returns 0 and draw() then skips the pass.
            if (!resultSuccess.getBoolean(res)) return 0;
            Object id = resultPayload.get(res);
            // Any payload that is not an Integer also gives 0, which callers treat as "no DH
            // depth".
            return id instanceof Integer i ? i : 0;
        } catch (Throwable t) {
            apiFailed = true;
            CameraMod.LOG.warn("[vista_thermal_camera] DH API getDhDepthTextureId недоступен, LOD в тепловизоре будут небом: {}", t.toString());
            return 0;
        }
    }

    /**
     * Переносит DH depth в depth-буфер главного FBO. Выполняется один раз за feed
     * (флаг {@link #terrainMarkedThisFeed}); прежние FBO, viewport восстанавливаются, depth func ставится в LESS.
     */
    public static void markTerrainDepth() {
        // The flag is set before drawing, so a pass that is skipped or fails is still not retried
        // until onFeedStart().
        if (terrainMarkedThisFeed) return;
        terrainMarkedThisFeed = true;

        // The caller's framebuffer and viewport are saved because draw() rebinds the main target
        // and resizes the viewport.
        int dhFbo = GL30.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int[] vp = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
        try {
            draw(TERRAIN_DEPTH, 0f, GL11.GL_ALWAYS, false);
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, dhFbo);
            GL11.glViewport(vp[0], vp[1], vp[2], vp[3]);
            // depth func is always left at LESS, even when draw() returned early without changing
            // it.
            RenderSystem.depthFunc(GL11.GL_LESS);
        }
    }

    /**
     * Проход с depth {@link #CLOUD_DEPTH} и depth func LESS; из цвета пишется только alpha.
     * После него depth func ставится в LEQUAL.
     */
    public static void markCloudDepth() {
        // LESS with a depth just below 1 writes only where the terrain pass or other geometry has
        // not already stored a nearer depth.
        draw(CLOUD_DEPTH, CLOUD_ALPHA, GL11.GL_LESS, true);
        // Afterwards depth func is set to LEQUAL unconditionally, whether or not the pass drew
        // anything.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
    }

    /**
     * Рисует полноэкранный quad с DH depth-текстурой и заданными DepthValue и AlphaOut uniform'ами.
     * Цвет не пишется (при writeAlpha=true пишется только alpha).
     */
    private static void draw(float depthValue, float alphaOut, int depthFunc, boolean writeAlpha) {
        // With no shader or no DH texture, the pass does nothing and leaves GL state untouched.
        if (shader == null) return;
        int tex = dhDepthTextureId();
        if (tex <= 0) return;

        Minecraft mc = Minecraft.getInstance();
        RenderTarget target = mc.getMainRenderTarget();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.frameBufferId);
        RenderSystem.viewport(0, 0, target.width, target.height);

        // Colour channels are masked so only depth (and alpha, if requested) changes. The mask is
        // restored to all-true at the end.
        RenderSystem.colorMask(false, false, false, writeAlpha);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(depthFunc);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        shader.safeGetUniform("DepthValue").set(depthValue);
        shader.safeGetUniform("AlphaOut").set(alphaOut);

        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShader(() -> shader);
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // The quad's positions are given directly in clip space (-1..1), so it covers the whole
        // viewport. UVs 0..1 sample the full DH depth texture.
        bb.addVertex(-1f, -1f, 0f).setUv(0f, 0f);
        bb.addVertex(1f, -1f, 0f).setUv(1f, 0f);
        bb.addVertex(1f, 1f, 0f).setUv(1f, 1f);
        bb.addVertex(-1f, 1f, 0f).setUv(0f, 1f);
        MeshData mesh = bb.buildOrThrow();

        shader.apply();
        // The texture is bound both through raw GL and through GlStateManager, so the manager's
        // cached binding matches the real one. Binding 0 first forces the cache to actually rebind
        // tex.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GlStateManager._bindTexture(0);
        GlStateManager._bindTexture(tex);
        BufferUploader.draw(mesh);
        // Cull is re-enabled and blend stays disabled afterwards; the depth test and depth mask
        // are left as draw() set them.
        shader.clear();

        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enableCull();
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // The registered callback stores the shader. If loading fails, shader stays null and
            // every draw() is skipped.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), SHADER,
                    DefaultVertexFormat.POSITION_TEX), s -> shader = s);
        } catch (IOException e) {
            CameraMod.LOG.error("[vista_thermal_camera] failed to load dh_depth_mark shader — DH LODs will read as sky in thermal", e);
        }
    }

}
