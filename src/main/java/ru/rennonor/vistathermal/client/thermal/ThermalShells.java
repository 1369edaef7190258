package ru.rennonor.vistathermal.client.thermal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

import ru.rennonor.vistathermal.frame.SableSupport;

/**
 * Draws warm and cold source blocks (world heat sources, Create contraptions, Sable crafts) as
 * thermal shells over the thermal view, the same way ThermalGlass draws glass.
 */
final class ThermalShells {

    private ThermalShells() {}

    /** Receives one block: x, y, z is its corner in the pose's space, kelvin its surface temperature. */
    interface Sink {
        void block(PoseStack.Pose pose, BlockState state, BlockGetter level, BlockPos pos,
                   double x, double y, double z, float kelvin);
    }

    // Same outward slack as ThermalGlass, against z-fighting with the block's own faces.
    private static final float INFLATE = 0.002f;

    // Corners of each face in faceBit order (DOWN, UP, NORTH, SOUTH, WEST, EAST); corner bit 1 is
    // max x, bit 2 max y, bit 4 max z.
    private static final int[][] FACES = {{0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 4, 6, 2}, {1, 3, 7, 5}};
    private static final int[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    static void render(RenderLevelStageEvent event) {
        var f = ThermalFeed.capturedFrame();
        var shader = ThermalFeed.shellShader();
        var level = Minecraft.getInstance().level;
        if (f == null || shader == null || level == null) {
            return;
        }
        var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR_NORMAL);
        Sink sink = (pose, state, getter, pos, x, y, z, kelvin) -> {
            for (AABB box : state.getShape(getter, pos).toAabbs()) {
                addBox(buffer, pose, box.move(x, y, z).inflate(INFLATE), kelvin, 63);
            }
        };
        ThermalContraptions.collectShells(f, sink);
        if (SableSupport.isLoaded()) {
            ThermalStructures.collectShells(f, sink);
        }
        // World sources are placed camera-relative under an identity pose, as ThermalGlass does.
        PoseStack.Pose world = new PoseStack().last();
        WorldHeat.forEachVisible(f, s -> sink.block(world, s.state, level, s.pos,
                s.pos.getX() - f.camX, s.pos.getY() - f.camY, s.pos.getZ() - f.camZ,
                f.env.airAt(s.pos.getY() + 0.5) + s.total()));

        // Nothing added gives no mesh.
        MeshData mesh = buffer.build();
        if (mesh == null) {
            return;
        }
        shader.safeGetUniform("AirTemp").set(f.env.airTemp);
        shader.safeGetUniform("SkyEnvTemp").set(f.env.skyEnvTemp);
        RenderSystem.setShader(() -> shader);
        // Vertices are camera-relative; draw them with the event's view matrix.
        var modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.set(new Matrix4f(event.getModelViewMatrix()));
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.enablePolygonOffset();
        // Pulled towards the camera so the shells win the depth test over the blocks drawn earlier.
        RenderSystem.polygonOffset(-1.0f, -4.0f);
        try {
            BufferUploader.drawWithShader(mesh);
        } finally {
            RenderSystem.polygonOffset(0.0f, 0.0f);
            RenderSystem.disablePolygonOffset();
            RenderSystem.enableCull();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Up to six quads of box through pose, one per set bit of faceMask (bits as ThermalGlass.faceBit).
     * The colour carries kelvin as 16 bits over 0..2000 K, high byte in red and low byte in green,
     * the packing ThermalFeed.decode reads.
     */
    static void addBox(BufferBuilder buffer, PoseStack.Pose pose, AABB box, float kelvin, int faceMask) {
        int k = Math.round(Math.max(0f, Math.min(kelvin, 2000f)) / 2000f * 65535f);
        for (int face = 0; face < 6; face++) {
            if ((faceMask & 1 << face) == 0) {
                continue;
            }
            int[] n = NORMALS[face];
            for (int c : FACES[face]) {
                buffer.addVertex(pose, (float) ((c & 1) == 0 ? box.minX : box.maxX),
                                (float) ((c & 2) == 0 ? box.minY : box.maxY),
                                (float) ((c & 4) == 0 ? box.minZ : box.maxZ))
                        .setColor(k >> 8, k & 0xFF, 0, 255)
                        .setNormal(pose, n[0], n[1], n[2]);
            }
        }
    }
}
