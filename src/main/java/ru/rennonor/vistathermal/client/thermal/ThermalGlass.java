/*
 * Draws every known glass block within render range as a solid box coloured by its own surface
 * temperature, so glass shows as an opaque surface in the thermal view rather than as whatever
 * lies behind it. Block positions come from WorldHeat.GLASS_BY_CHUNK and are rechecked against the
 * live level. Each box is turned into camera-relative geometry in one QUADS batch and drawn once
 * with the shared shell shader. All render state changed for that draw is put back afterwards.
 */
package ru.rennonor.vistathermal.client.thermal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

import ru.rennonor.vistathermal.thermal.MaterialClass;

final class ThermalGlass {

    private ThermalGlass() {}

    /**
     * Compares the block's material class index with the GLASS ordinal, so every state that
     * MaterialClasses maps to glass counts, whatever its block type.
     */
    static boolean isGlass(BlockState state) {
        return MaterialClasses.classOf(state) == MaterialClass.GLASS.ordinal();
    }

    // Outward slack against z-fighting with the coincident glass faces.
    private static final float INFLATE = 0.002f;

    static void render(RenderLevelStageEvent event) {
        var f = ThermalFeed.capturedFrame();
        var shader = ThermalFeed.shellShader();
        var level = Minecraft.getInstance().level;
        if (f == null || shader == null || level == null || WorldHeat.GLASS_BY_CHUNK.isEmpty()) {
            return;
        }

        // Culling reaches 8 blocks past the fog end; with fogEnd 64 and camX 100 the range is 72,
        // r2 is 5184, and chunk columns run from floor(28/16)=1 to floor(172/16)=10.
        double range = f.fogEnd + 8.0;
        double r2 = range * range;
        int minCx = (int) Math.floor((f.camX - range) / 16.0);
        int maxCx = (int) Math.floor((f.camX + range) / 16.0);
        int minCz = (int) Math.floor((f.camZ - range) / 16.0);
        int maxCz = (int) Math.floor((f.camZ + range) / 16.0);

        var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR_NORMAL);
        // A fresh PoseStack's top pose is the identity, so the camera-relative corners pass
        // through unchanged.
        PoseStack.Pose pose = new PoseStack().last();
        var pos = new BlockPos.MutableBlockPos();
        var next = new BlockPos.MutableBlockPos();
        int count = 0;

        for (var e : WorldHeat.GLASS_BY_CHUNK.long2ObjectEntrySet()) {
            int cx = ChunkPos.getX(e.getLongKey());
            int cz = ChunkPos.getZ(e.getLongKey());
            // A coarse chunk-square test comes first; the exact spherical distance test is applied
            // per block below.
            if (cx < minCx || cx > maxCx || cz < minCz || cz > maxCz) {
                continue;
            }
            LongArrayList list = e.getValue();
            for (int i = 0; i < list.size(); i++) {
                pos.set(list.getLong(i));
                if (pos.distToCenterSqr(f.camX, f.camY, f.camZ) > r2) {
                    continue;
                }
                // Stored positions can be out of date, so the block is read again and skipped if
                // it is no longer glass.
                BlockState state = level.getBlockState(pos);
                if (!isGlass(state)) {
                    continue;
                }
                VoxelShape shape = state.getShape(level, pos);
                if (shape.isEmpty()) {
                    continue;
                }
                // Air temperature is sampled at the block's vertical centre.
                float kelvin = MaterialClasses.surfaceKelvin(state, f.env, f.env.airAt(pos.getY() + 0.5));
                boolean full = Block.isShapeFullBlock(shape);
                // One bit per face, at the positions given by faceBit; all six start visible.
                int faces = 0b111111;
                if (full) {
                    // Faces shared with a neighbouring full glass block are hidden.
                    for (Direction d : Direction.values()) {
                        BlockState n = level.getBlockState(next.setWithOffset(pos, d));
                        if (isGlass(n) && Block.isShapeFullBlock(n.getShape(level, next))) {
                            faces &= ~(1 << faceBit(d));
                        }
                    }
                    // A full glass block with glass on all six sides adds no geometry.
                    if (faces == 0) {
                        continue;
                    }
                }
                for (AABB box : shape.toAabbs()) {
                    // Shifting by the camera position keeps vertex values small; INFLATE pushes
                    // each face slightly outward.
                    AABB b = box.move(pos).move(-f.camX, -f.camY, -f.camZ).inflate(INFLATE);
                    // The extra 0.1 margin also skips boxes the camera is just outside of, not
                    // only ones it is strictly inside.
                    if (b.inflate(0.1).contains(0, 0, 0)) {
                        continue; // camera inside
                    }
                    // Partial shapes always get all six faces, because neighbour hiding is applied
                    // only to full blocks.
                    ThermalShells.addBox(buffer, pose, b, kelvin, full ? faces : 63);
                    count++;
                }
            }
        }
        if (count == 0) {
            // Finish the builder even when nothing was added.
            MeshData empty = buffer.build();
            if (empty != null) {
                empty.close();
            }
            return;
        }
        MeshData mesh = buffer.build();
        if (mesh == null) {
            return;
        }

        var glass = MaterialClasses.params(MaterialClass.GLASS.ordinal());
        shader.safeGetUniform("AirTemp").set(f.env.airTemp);
        shader.safeGetUniform("SkyEnvTemp").set(f.env.skyEnvTemp);
        // A NaN emissivity for the glass class falls back to 0.9, the same value restored after
        // the draw.
        shader.safeGetUniform("Emissivity").set(Float.isNaN(glass.emissivity())
                ? 0.9f : glass.emissivity());
        RenderSystem.setShader(() -> shader);
        // Vertices are camera-relative; draw them with the event's view matrix.
        var modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        // The event's matrix is copied into a new Matrix4f so the model-view stack does not share
        // it.
        modelView.set(new Matrix4f(event.getModelViewMatrix()));
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableDepthTest();
        // LEQUAL plus the negative polygon offset draw the shells slightly toward the camera so
        // they beat the coincident glass faces in depth; blending is off so the boxes are opaque,
        // and culling is off so back faces are drawn too.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-1.0f, -4.0f);
        // The finally block restores offset, culling, emissivity and the model-view matrix even if
        // the draw throws.
        try {
            BufferUploader.drawWithShader(mesh);
        } finally {
            RenderSystem.polygonOffset(0.0f, 0.0f);
            RenderSystem.disablePolygonOffset();
            RenderSystem.enableCull();
            // The shell shader is shared; restore its default emissivity.
            shader.safeGetUniform("Emissivity").set(0.9f);
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Maps a direction to its bit in the face mask built in render; the mask passed to
     * ThermalShells.addBox uses these positions.
     */
    private static int faceBit(Direction d) {
        return switch (d) {
            case DOWN -> 0;
            case UP -> 1;
            case NORTH -> 2;
            case SOUTH -> 3;
            case WEST -> 4;
            case EAST -> 5;
        };
    }
}
