/*
 * Builds a Sable sub-level over the plot at chunk 2000, holding a 4 × 6 stone floor and a lit
 * furnace, and poses it near (0.5, 70, 206). Two hooks drive Sable's renderer during a thermal
 * feed: the section-layer hook records the solid layer's volume and heat uniforms, and an
 * after-block-entities listener keeps the shell mesh and then draws the craft's block entities. A
 * test renderer catches the furnace's packed light, which is checked as a temperature. The finally
 * block puts back every hook and removes the craft, since all of them are shared with other tests.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.example.GameHost;

/** Job 16: a Sable craft carrying a lit furnace, drawn by Sable's renderer in a thermal feed. */
class SableCraftsTest {

    @Test
    void aCraftGetsItsVolumeAndHeatUniformsItsBlockEntityTemperatureAndShells() {
        Feed feed = new Feed(new BlockPos(0, 70, 200));
        GameHost host = feed.host;
        // The container is attached only if the client level does not have one yet, because it may
        // already exist from another test in the same game.
        if (SubLevelContainer.getContainer(host.clientLevel) == null) SubLevelContainer.attach(host.clientLevel, new ClientSubLevelContainer());
        ClientSubLevelContainer crafts = SubLevelContainer.getContainer(host.clientLevel);
        // Plot chunk 2000 × 16 = 32000 is the plot's first block coordinate on x and z.
        int px = 2000 * 16;
        for (int x = 0; x < 4; x++) for (int z = 0; z < 6; z++) host.setBlock(new BlockPos(px + x, 64, px + z), GameHost.state("stone"));
        BlockPos furnacePos = new BlockPos(px + 1, 65, px + 2);
        host.setBlockEntity(furnacePos, GameHost.state("furnace").setValue(GameHost.LIT, true),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.get(GameHost.id("furnace")));
        ClientSubLevel craft = crafts.add(new ClientSubLevel(host.clientLevel, UUID.randomUUID(), new ClientLevelPlot(2000, 2000, 2000, 2000)));
        // The plot box spans 4 × 2 × 6 blocks: x px..px+3, y 64..65, z px..px+5.
        craft.getPlot().setBoundingBox(new BoundingBox3ic(px, 64, px, px + 3, 65, px + 5));
        craft.setBoundingBox(new BoundingBox3dc(-1.5, 69, 203, 2.5, 71, 209));
        // With no rotation set, the plot point (px+2, 65, px+3) maps to (0.5, 70, 206), so the
        // furnace corner (px+1, 65, px+2) lands at (−0.5, 70, 205).
        craft.logicalPose().rotationPoint().set(px + 2, 65, px + 3);
        craft.logicalPose().position().set(0.5, 70, 206);

        // Sable's renderer: the craft's sections in each terrain layer, its block entities after the level's
        VanillaSubLevelRenderDispatcher sable = new VanillaSubLevelRenderDispatcher();
        // Holds HasVolume, the three VolSize components and HeatCount, in that order.
        float[] solid = new float[5];
        int[] light = {-1};
        MeshData[] shells = new MeshData[1];
        LevelRenderer.SectionLayerHook layers = LevelRenderer.sectionLayerHook;
        // Sable draws the craft's sections in every layer, but uniforms are read only after the
        // solid layer.
        LevelRenderer.sectionLayerHook = (layer, shader, x, y, z, mv, proj) -> {
            sable.renderSectionLayer(List.of(craft), layer, shader, x, y, z, mv, proj, 1f);
            if (layer != RenderType.solid()) return;
            int i = 0;
            for (String name : new String[] {"HasVolume", "VolSize", "HeatCount"}) {
                for (int c = 0; c < (name.equals("VolSize") ? 3 : 1); c++) solid[i++] = shader.getUniform(name).getFloat(c);
            }
        };
        var blockEntities = host.mc.getBlockEntityRenderDispatcher();
        Consumer<RenderLevelStageEvent> afterBlockEntities = e -> {
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
            // The shell mesh is kept before the craft's block entities are drawn, because drawing
            // them could upload other meshes.
            shells[0] = BufferUploader.lastDrawn();
            var cam = e.getCamera().getPosition();
            sable.renderBlockEntities(List.of(craft), (be, pose, pt) -> blockEntities.render(be, pt, pose,
                    host.mc.renderBuffers().bufferSource()), cam.x, cam.y, cam.z, 1f);
        };
        // Only the packed light of the craft's furnace is recorded.
        blockEntities.renderers.put(BlockEntity.class, (be, pt, pose, buffers, packed, overlay) -> {
            if (be.getBlockPos().equals(furnacePos)) light[0] = packed;
        });
        NeoForge.EVENT_BUS.addListener(afterBlockEntities);
        try {
            feed.ticks(3, 400);
            ThermalFrame f = feed.frame;
            float air = f.env.airAt(70.5);
            // Expected: volume on, VolSize 4, 2, 6 from the plot box, and one heat source for the
            // furnace.
            assertArrayEquals(new float[] {1, 4, 2, 6, 1}, solid, "volume over the plot box, the furnace as heat source");
            float k = feed.kelvinOf(light[0]);
            assertTrue(k > air + 55 && k < air + 80, "craft furnace block entity: " + k);
            boolean shell = false;
            for (MeshData.Vertex v : shells[0].vertices()) {
                double x = v.x + f.camX, y = v.y + f.camY, z = v.z + f.camZ;
                // The box matches the furnace's world block from −0.5..0.5, 70..71, 205..206, with
                // a 0.01 margin.
                if (x < -0.51 || x > 0.51 || y < 69.99 || y > 71.01 || z < 204.99 || z > 206.01) continue;
                shell = true;
                assertEquals(air + 60, Feed.kelvinOf(v), 1f);
            }
            assertTrue(shell, "a shell where the craft carries its furnace");
        } finally {
            LevelRenderer.sectionLayerHook = layers;
            NeoForge.EVENT_BUS.unregister(afterBlockEntities);
            blockEntities.renderers.remove(BlockEntity.class);
            crafts.remove(craft);
        }
    }
}
