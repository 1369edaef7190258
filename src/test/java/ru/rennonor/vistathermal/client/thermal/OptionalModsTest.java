package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.client.compat.DistantHorizonsGuard;
import ru.rennonor.vistathermal.SecondGame;
import ru.rennonor.vistathermal.example.GameHost;

/**
 * Jobs 17-19: Create, Distant Horizons and Flywheel. One JVM has one mod list, so this game runs without
 * them and {@link OptionalModsPresent} runs a second game with their stand-ins in a JVM of its own.
 */
class OptionalModsTest {

    @Test
    void withoutTheModsTheirPathsStayInertAndQuiet() {
        Feed feed = new Feed(new BlockPos(-200, 70, 0));
        for (String c : new String[] {"com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                "com.seibel.distanthorizons.core.api.internal.ClientApi", "dev.engine_room.flywheel.lib.visualization.VisualizationHelper"}) {
            // Class.forName must fail for each mod class, so the paths below run with those mods
            // truly absent.
            assertThrows(ClassNotFoundException.class, () -> Class.forName(c), c);
        }
        BlockPos pos = new BlockPos(-200, 70, 4);
        feed.host.setBlockEntity(pos, GameHost.state("furnace").setValue(GameHost.LIT, true),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.get(GameHost.id("furnace")));
        BlockEntity furnace = feed.host.clientBlockEntity(pos);
        List<Integer> drawn = new ArrayList<>();
        var renderers = feed.host.mc.getBlockEntityRenderDispatcher().renderers;
        // Counts draws of this furnace only, to tell a single draw from a draw plus a hot redraw.
        renderers.put(BlockEntity.class, (be, pt, pose, buffers, light, overlay) -> {
            if (be == furnace) drawn.add(light);
        });
        // Standard error is swapped for a buffer to catch warnings. The finally block puts it back
        // and removes the test renderer so later tests are not affected.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            feed.untilTracked(pos);
            feed.ticks(3, 400);
            // A dispenser launch sound at the furnace block's centre, followed by one more tick,
            // puts sound handling into the frame as well.
            feed.host.playSound(GameHost.id("block.dispenser.launch"), -199.5, 70.5, 4.5);
            feed.ticks(1, 1);
            // Draws from the ticks are discarded so that only the feed's own draws are counted.
            drawn.clear();
            feed.render();
        } finally {
            System.setErr(err);
            renderers.remove(BlockEntity.class);
        }
        assertEquals(1, drawn.size(), "no hot-part redraw without Flywheel");
        assertNull(DistantHorizonsGuard.captureRenderState());
        assertFalse(log.toString().contains("WARN"), log.toString());
    }

    @Test
    void withTheirStandInsTheirPathsRun() throws Exception {
        SecondGame.run(OptionalModsPresent.class);
    }
}
