/*
 * Runs the bundled heat-source data in a live world around a feed. Blocks are placed, the feed
 * advances until they are tracked, and excess is the kelvin that WorldHeat reports minus the air
 * at the block's centre height. Every ticks, untilTracked or render call replaces the shared frame
 * field, so the assertions after it read the latest frame. Covered are a lit furnace and its
 * spread, glass drawn as shells at surface temperature, a grindstone warmed by its use sound, the
 * furnace cooling while its hull still spreads, and a dispenser heated by one launch sound.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.example.GameHost;

/** Job 15: the bundled heat sources warm by block state and by sound, spread, follow block changes, and shots heat guns;
 *  the scan also finds the glass the feed draws as shells. */
class WorldHeatTest {
    final Feed feed = new Feed(new BlockPos(200, 70, 0));
    final GameHost host = feed.host;
    /**
     * The latest frame; excess reads from it, so it must be refreshed after each change and before
     * any assertion.
     */
    ThermalFrame frame;

    void ticks(int n, int gap) {
        frame = feed.ticks(n, gap);
    }

    float excess(BlockPos pos) {
        // The air is taken at the block centre, y + 0.5; a NaN from kelvinAt for an untracked
        // block carries through.
        return WorldHeat.kelvinAt(pos, frame) - frame.env.airAt(pos.getY() + 0.5);
    }

    @Test
    void sourcesHeatByStateAndSoundSpreadFollowBlockChangesAndShotsHeatGuns() {
        BlockPos furnace = new BlockPos(200, 70, 4), grindstone = new BlockPos(212, 70, 4), gun = new BlockPos(188, 70, 4);
        host.setBlockEntity(furnace, GameHost.state("furnace").setValue(GameHost.LIT, true),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.get(GameHost.id("furnace")));
        host.setBlock(grindstone, GameHost.state("grindstone"));
        host.setBlock(new BlockPos(196, 70, 4), GameHost.state("glass"));
        host.setBlock(new BlockPos(196, 71, 4), GameHost.state("glass"));
        host.setBlockEntity(gun, GameHost.state("dispenser"), (BlockEntityType<?>) BuiltInRegistries.BLOCK_ENTITY_TYPE.get(GameHost.id("dispenser")));
        frame = feed.untilTracked(furnace, grindstone, gun);
        BlockPos lit = new BlockPos(200, 70, 14);
        host.setBlock(lit, GameHost.state("furnace").setValue(GameHost.LIT, true));
        frame = feed.untilTracked(lit);
        assertFalse(Float.isNaN(WorldHeat.kelvinAt(lit, frame)), "a block placed in a scanned chunk is rescanned long before its age would");
        ticks(3, 400);
        assertEquals(60, excess(furnace), 0.5, "lit furnace");
        assertEquals(0, excess(grindstone), 0.01, "grindstone at rest");
        float near = excess(new BlockPos(200, 71, 4));
        // One block above the furnace, the spread gives part of the excess, above 5 K but below
        // the furnace's own 60 K. Eight blocks up nothing is tracked, and kelvinAt returns NaN.
        assertTrue(near > 5 && near < 60, "spread next to the furnace: " + near);
        assertTrue(Float.isNaN(WorldHeat.kelvinAt(new BlockPos(200, 78, 4), frame)), "nothing far away");
        MeshData[] glass = new MeshData[1];
        frame = feed.render(() -> glass[0] = BufferUploader.lastDrawn());
        // Two stacked glass blocks each show five faces of four vertices, because the faces they
        // share are hidden.
        assertEquals(2 * 5 * 4, glass[0].vertices().size(), "two glass blocks: their shared faces hidden");
        float k = MaterialClasses.surfaceKelvin(GameHost.state("glass"), frame.env, frame.env.airAt(70.5));
        for (MeshData.Vertex v : glass[0].vertices()) {
            // Vertices are relative to the camera, so adding camX gives a world x within half a
            // block of the glass column's centre at 196.5.
            assertEquals(196.5, v.x + frame.camX, 0.51);
            // Each vertex carries the glass surface temperature that the material rules give for
            // the air at y 70.5.
            assertEquals(k, Feed.kelvinOf(v), 0.3f, "glass surface temperature");
        }

        host.playSound(GameHost.id("block.grindstone.use"), 212.5, 70.5, 4.5);
        ticks(2, 200);
        // The use sound alone lifts the grindstone to its 20 K running excess.
        assertEquals(20, excess(grindstone), 0.5, "grindstone heard running");

        host.setBlock(furnace, GameHost.state("furnace").setValue(GameHost.LIT, false));
        ticks(2, 1200);
        assertTrue(excess(furnace) < 5, "put out: " + excess(furnace));
        ticks(3, 1200);
        java.util.List<BlockPos> spreading = new java.util.ArrayList<>();
        WorldHeat.forEachSpreading(frame, s -> spreading.add(s.pos));
        // Once the furnace is out, its own excess falls under 5 K, but it stays in the spread list
        // and the block above it stays more than 1 K warm.
        assertTrue(excess(new BlockPos(200, 71, 4)) > 1 && spreading.contains(furnace), "its own heat gone, its warm hull still spreads");

        assertEquals(0, excess(gun), 0.01);
        host.playSound(GameHost.id("block.dispenser.launch"), 188.5, 70.5, 4.5);
        ticks(1, 1);
        assertEquals(3, excess(gun), 0.01, "one shot: the dispenser group's shot_delta");
    }
}
