/*
 * Posts NeoForge's ServerStartedEvent for a server and captures what the start checks print to
 * System.err, then looks for expected summary lines in that text. One test uses the fully set-up
 * game host and expects every bundled id to be found. The other uses a bare server with only an
 * overworld and expects missing biomes and tags to count as problems, while an absent dimension is
 * only noted.
 */
package ru.rennonor.vistathermal.thermal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.OptionalLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.example.GameHost;

/** Job 11: the server-start checks of the bundled thermal data, read from the log they write. */
class ServerStartChecksTest {

    /**
     * System.err is swapped only around the post and restored in finally, so a failing handler
     * still leaves the real stream in place. The capture autoflushes and is decoded as UTF-8,
     * which the non-ASCII dash in an expected line depends on.
     */
    private static String logOfServerStart(MinecraftServer server) {
        GameHost.start(true, GameHost.ALL_OPTIONAL);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, UTF_8));
        try {
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        } finally {
            System.setErr(err);
        }
        return log.toString(UTF_8);
    }

    private static void assertLogged(String log, String... lines) {
        // Each expected line only has to occur as a substring; on failure the whole captured log
        // is printed.
        for (String line : lines) assertTrue(log.contains(line), "missing \"" + line + "\" in:\n" + log);
    }

    @Test
    void job11EveryBundledIdIsFoundInTheGame() {
        assertLogged(logOfServerStart(GameHost.start(true, GameHost.ALL_OPTIONAL).server),
                "Thermal climate: 9 ids OK, 0 ids of absent mods skipped",
                "Thermal materials: 8 ids OK, 0 ids of absent mods skipped",
                "thermal heat sources: minecraft 1.21.1 — 9 ids OK",
                "thermal heat sources: 9 ids OK, 0 problems, 0 mods not installed");
    }

    @Test
    void missingBiomesAndTagsAreProblemsWhileAnAbsentDimensionIsOnlyNoted() {
        MinecraftServer bare = new MinecraftServer(); // no biomes, only an overworld
        new ServerLevel(bare, Level.OVERWORLD, new DimensionType(OptionalLong.empty(), true, false, false, -64, 384, 384));
        assertLogged(logOfServerStart(bare),
                "Thermal climate: 1 ids OK, 6 problems, 0 ids of absent mods skipped:",
                "biome not found: minecraft:warm_ocean",
                "biome tag not found: #minecraft:is_ocean",
                "dimension minecraft:the_nether is not loaded on this server");
    }
}
