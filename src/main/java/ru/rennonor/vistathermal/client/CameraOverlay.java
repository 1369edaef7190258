/*
 * Paints a reticle and multi-line text straight into a view finder's perspective render target.
 * draw takes each setting from the network cache first and from the block's attachment state
 * second, and returns before touching GL state when there is nothing to show. Otherwise it binds
 * the texture's target, sets a pixel-space orthographic projection and identity model-view, draws,
 * and in a finally block restores the projection, model-view, GL flags and main target. Each
 * helper flushes its own batch before returning, while the texture target is still bound.
 */
package ru.rennonor.vistathermal.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.UUID;

import net.mehvahdjukaar.vista.client.textures.perspective.PerspectiveTexture;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

import ru.rennonor.vistathermal.state.CameraAttachments;
import ru.rennonor.vistathermal.state.CameraState;

/**
 * Draws the overlay directly on the Vista output texture.
 */
public final class CameraOverlay {
    private CameraOverlay() {}

    // Geometry as a fraction of the texture height. The broken arc is wide and close to the centre,
    // the ticks are short.
    private static final float H_INNER = 0.22f;   // the broken arc: from the centre
    private static final float H_OUTER_A = 0.28f; // ...to the end of the broken arc
    private static final float H_OUTER_B = 0.34f; // ...to the end of the ticks
    /**
     * The vertical arcs mirror the horizontal layout but shorter: inner segment to 0.12 h, tick
     * from 0.16 h to 0.20 h.
     */
    private static final float V_INNER = 0.12f;
    private static final float V_OUTER_A = 0.16f;
    private static final float V_OUTER_B = 0.20f;
    /**
     * Zero makes each inner segment start at the centre, so the two halves of each arc meet into
     * one line through cx, cy.
     */
    private static final float GAP = 0.0f;
    private static final float THICKNESS = 0.006f; // line width as a fraction of the height

    /** Black reticle. */
    private static final int RETICLE_COLOR = 0xFF000000;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    /**
     * Black with alpha 0xC0, about 75 % opaque, drawn behind each line of text.
     */
    private static final int TEXT_BACK = 0xC0000000;

    public static void draw(PerspectiveTexture texture, ViewFinderBlockEntity vf) {
        UUID id = vf.getBroadcastUUID();
        boolean reticle = isReticle(vf, id);
        String overlay = overlayText(vf, id);
        if (!reticle && overlay.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        RenderTarget target = texture.getRenderTarget();
        // Remembered so finally can rebind it and later rendering does not keep writing into the
        // camera texture.
        RenderTarget oldTarget = mc.getMainRenderTarget();
        int w = target.width, h = target.height;

        target.bindWrite(true);
        RenderSystem.backupProjectionMatrix();
        // Left 0, right w, bottom 0, top h, so vertex coordinates map one-to-one onto texture
        // pixels.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, w, 0, h, -1, 1), VertexSorting.ORTHOGRAPHIC_Z);
        var mv = RenderSystem.getModelViewStack();
        // Pushed before being reset to identity so finally can pop back to the caller's
        // model-view.
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        // rect emits corners clockwise in this y-up projection, so they would be culled with
        // culling on; depth test is off so the overlay lands over whatever the target already
        // holds.
        GlStateManager._disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            if (reticle) drawReticle(w * 0.5f, h * 0.5f, h);
            if (!overlay.isEmpty()) drawText(mc, overlay, w, h);
        } finally {
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            GlStateManager._enableCull();
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            oldTarget.bindWrite(true);
        }
    }

    private static void drawReticle(float cx, float cy, int h) {
        // Half the line width: at h = 512, 512 × 0.006 = 3.072 px, halved to 1.536; the max with 1
        // keeps lines at least 1 px wide below about h = 167.
        float t = Math.max(1f, h * THICKNESS) * 0.5f;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // All eight rectangles go into one QUADS buffer and are uploaded with a single draw.
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Horizontal broken arc: two left and two right segments.
        rect(bb, cx - H_INNER * h, cy - t, cx - GAP * h, cy + t);
        rect(bb, cx + GAP * h, cy - t, cx + H_INNER * h, cy + t);
        // Outer ticks: at h = 512 they span about 143 to 174 px from the centre, leaving a gap
        // after the inner segment that ends at about 113 px.
        rect(bb, cx - H_OUTER_B * h, cy - t, cx - H_OUTER_A * h, cy + t);
        rect(bb, cx + H_OUTER_A * h, cy - t, cx + H_OUTER_B * h, cy + t);
        // Vertical ones.
        rect(bb, cx - t, cy - V_INNER * h, cx + t, cy - GAP * h);
        rect(bb, cx - t, cy + GAP * h, cx + t, cy + V_INNER * h);
        rect(bb, cx - t, cy - V_OUTER_B * h, cx + t, cy - V_OUTER_A * h);
        rect(bb, cx - t, cy + V_OUTER_A * h, cx + t, cy + V_OUTER_B * h);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /**
     * Adds the four corners of an axis-aligned box as one quad, always in RETICLE_COLOR.
     */
    private static void rect(BufferBuilder bb, float x1, float y1, float x2, float y2) {
        bb.addVertex(x1, y1, 0).setColor(RETICLE_COLOR);
        bb.addVertex(x1, y2, 0).setColor(RETICLE_COLOR);
        bb.addVertex(x2, y2, 0).setColor(RETICLE_COLOR);
        bb.addVertex(x2, y1, 0).setColor(RETICLE_COLOR);
    }

    private static void drawText(Minecraft mc, String overlay, int w, int h) {
        Font font = mc.font;
        MultiBufferSource.BufferSource bf = mc.renderBuffers().bufferSource();
        String[] lines = overlay.split("\n");
        // Scale by resolution, quantised to whole steps.
        float scale = Math.max(1f, Math.round(w / 256f));
        // 9 is the vanilla font's line step at scale 1.
        float lineH = 9f * scale;
        // Leaves a 4 px margin plus room for all lines: with h = 512, scale 2 and 3 lines, y
        // starts at 512 − 4 − 54 = 454, and the last line starts at 490 and ends at 508.
        float y = h - 4f - lineH * lines.length;
        for (String line : lines) {
            // Each line gets its own matrix, moved to x = 4 and its y and then scaled, so the
            // glyphs' 0,0 origin lands on the margin.
            Matrix4f m = new Matrix4f().translation(4f, y, 0).scale(scale, scale, 1f);
            font.drawInBatch(line, 0, 0, TEXT_COLOR, false, m, bf, Font.DisplayMode.NORMAL, TEXT_BACK, LightTexture.FULL_BRIGHT);
            y += lineH;
        }
        // Flushes the buffered glyphs now, while this target and projection are bound, before
        // draw's finally restores the main target.
        bf.endBatch();
    }

    /**
     * A network value wins; otherwise the attachment's reticle flag, and false when the block has
     * no state attached.
     */
    private static boolean isReticle(ViewFinderBlockEntity vf, UUID id) {
        Boolean fromNet = CameraHudCache.reticle(id);
        if (fromNet != null) return fromNet;
        return vf.hasData(CameraAttachments.STATE.get()) && vf.getData(CameraAttachments.STATE.get()).reticle;
    }

    /**
     * A null overlay text from the attachment becomes "", so the isEmpty checks in draw never see
     * null.
     */
    private static String overlayText(ViewFinderBlockEntity vf, UUID id) {
        String fromNet = CameraHudCache.overlayText(id);
        if (fromNet != null) return fromNet;
        if (vf.hasData(CameraAttachments.STATE.get())) {
            CameraState st = vf.getData(CameraAttachments.STATE.get());
            return st.overlayText == null ? "" : st.overlayText;
        }
        return "";
    }
}
