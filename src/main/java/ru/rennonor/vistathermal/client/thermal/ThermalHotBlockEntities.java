/*
 * Redraws block entities that Flywheel visualizes when they lie near a heat source, through their
 * vanilla renderer and with a light value that carries a temperature slot, so they appear at their
 * temperature in the thermal view. Flywheel is reached only by reflection, looked up once; if it
 * is missing or the lookup fails, the whole pass stays off for the rest of the session. Each pass
 * sets the ThermalFeed force-vanilla flag, queues block entities from heat sources and, when Sable
 * support is loaded, from structures into a private buffer, flushes it once, and then clears the
 * flag.
 */
package ru.rennonor.vistathermal.client.thermal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

import ru.rennonor.vistathermal.CameraMod;
import ru.rennonor.vistathermal.ThermalConfig;
import ru.rennonor.vistathermal.frame.SableSupport;

final class ThermalHotBlockEntities {

    private ThermalHotBlockEntities() {}

    /**
     * Counts only block entities that have a renderer, shared across the heat-source and structure
     * passes.
     */
    private static final int MAX_PER_FRAME = 512;

    @Nullable private static Method canVisualize;
    @Nullable private static Method supportsVisualization;
    /**
     * resolved makes the lookup run once; disabled records that it found no Flywheel or failed.
     */
    private static boolean resolved;
    private static boolean disabled;
    /**
     * A private immediate buffer source with a 256 KiB (1 << 18 byte) backing builder, created
     * only after both reflective methods are found.
     */
    @Nullable private static MultiBufferSource.BufferSource buffers;

    private static boolean resolve() {
        if (resolved) {
            return !disabled;
        }
        resolved = true;
        if (!ModList.get().isLoaded("flywheel")) {
            disabled = true;
            return false;
        }
        try {
            Class<?> helper = Class.forName("dev.engine_room.flywheel.lib.visualization.VisualizationHelper");
            canVisualize = helper.getMethod("canVisualize", BlockEntity.class);
            Class<?> manager = Class.forName("dev.engine_room.flywheel.api.visualization.VisualizationManager");
            supportsVisualization = manager.getMethod("supportsVisualization", LevelAccessor.class);
            buffers = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 18));
        } catch (Throwable t) {
            disabled = true;
            CameraMod.LOG.warn("[vista_thermal_camera] Flywheel API changed, hot moving parts are not "
                    + "redrawn in the thermal view ({})", t.toString());
        }
        return !disabled;
    }

    /**
     * Any reflection failure counts as not visualized, so that block entity is skipped.
     */
    private static boolean visualized(BlockEntity be) {
        try {
            return (Boolean) canVisualize.invoke(null, be);
        } catch (Throwable t) {
            return false;
        }
    }

    static void render(ThermalFrame f) {
        var level = Minecraft.getInstance().level;
        if (level == null || !ThermalConfig.REDRAW_HOT_PARTS.get() || !resolve()) {
            return;
        }
        // Skip when Flywheel does not visualize this level.
        try {
            if (!(Boolean) supportsVisualization.invoke(null, level)) {
                return;
            }
        } catch (Throwable t) {
            return;
        }
        var stack = new PoseStack();
        var buf = buffers;
        // A one-element array so the lambdas below can increment the shared count.
        int[] count = {0};
        // Set for the whole pass and cleared in the outer finally, even if the pass throws.
        ThermalFeed.setForceVanillaBlockEntities(true);
        try {
            // Each block entity is drawn at most once, even when several heat sources reach it.
            Set<BlockPos> done = new HashSet<>();
            WorldHeat.forEachSpreading(f, s -> {
                // A radius below 0.3 is treated as 0.3, and one block is added after rounding up.
                int reach = (int) Math.ceil(WorldHeat.REACH * Math.max(0.3f, s.entry.radius())) + 1;
                // Walks every chunk column covering the square of plus or minus reach around the
                // source.
                for (int cx = SectionPos.blockToSectionCoord(s.pos.getX() - reach);
                     cx <= SectionPos.blockToSectionCoord(s.pos.getX() + reach); cx++)
                for (int cz = SectionPos.blockToSectionCoord(s.pos.getZ() - reach);
                     cz <= SectionPos.blockToSectionCoord(s.pos.getZ() + reach); cz++) {
                    // Passing false asks only for chunks already present; a null result means the
                    // column is skipped.
                    var chunk = level.getChunkSource().getChunk(cx, cz, false);
                    if (chunk == null) continue;
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        BlockPos p = be.getBlockPos();
                        // The distance test runs before done.add, so a block entity too far from
                        // one source can still be drawn for a nearer one; once added to done, it
                        // is never reconsidered, even if it is not visualized.
                        if (p.distManhattan(s.pos) > reach * 3 || !done.add(p) || !visualized(be)) {
                            continue;
                        }
                        // NaN means there is no temperature at this position, so nothing is drawn.
                        float k = WorldHeat.kelvinAt(p, f);
                        if (Float.isNaN(k)) {
                            continue;
                        }
                        draw(stack, buf, be,
                                new Matrix4f().translation((float) (p.getX() - f.camX),
                                        (float) (p.getY() - f.camY), (float) (p.getZ() - f.camZ)),
                                k, f, count);
                    }
                }
            });
            // Structure block entities share the counter and buffer but not the done set.
            if (SableSupport.isLoaded()) {
                ThermalStructures.forEachHotBlockEntity(f, ThermalHotBlockEntities::visualized,
                        (be, pose, k) -> draw(stack, buf, be, pose, k, f, count));
            }
            // Everything queued is flushed in one endBatch with the shells pulled toward the
            // camera; the offset is reset even if the flush throws.
            RenderSystem.enablePolygonOffset();
            RenderSystem.polygonOffset(-1.0f, -4.0f);
            try {
                buf.endBatch();
            } finally {
                RenderSystem.polygonOffset(0.0f, 0.0f);
                RenderSystem.disablePolygonOffset();
            }
        } catch (Throwable t) {
            CameraMod.LOG.debug("[vista_thermal_camera] hot block entity pass failed", t);
        } finally {
            ThermalFeed.setForceVanillaBlockEntities(false);
        }
    }

    private static void draw(PoseStack stack, MultiBufferSource.BufferSource buf, BlockEntity be,
                             Matrix4f pose, float kelvin, ThermalFrame f, int[] count) {
        // Once 512 block entities have been drawn, later ones in this frame are dropped.
        if (count[0] >= MAX_PER_FRAME) return;
        var renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be);
        if (renderer == null) return;
        count[0]++;
        stack.setIdentity();
        stack.last().pose().set(pose);
        // JOML's normal() gives the inverse transpose, so a translation-only pose yields the
        // identity normal matrix.
        stack.last().normal().set(new Matrix3f(pose).normal());
        // FULL_BRIGHT with bits 0-3 and 16-19 replaced by the slot's low and high nibble; slot
        // 0x21 puts 1 in bits 0-3 and 2 in bits 16-19.
        int light = ThermalFrame.encodeLight(LightTexture.FULL_BRIGHT, f.slotFor(kelvin));
        try {
            // A second slotFor with the same kelvin returns the same slot, so the light value and
            // the rendering slot agree.
            ThermalFeed.setRenderingSlot(f.slotFor(kelvin));
            renderer.render(be, f.partialTick, stack, buf, light, OverlayTexture.NO_OVERLAY);
        } catch (Throwable ignored) {
            // A failing renderer only skips this block entity.
        } finally {
            // The slot is cleared after every block entity, including one whose renderer threw.
            ThermalFeed.setRenderingSlot(-1);
        }
    }

}
