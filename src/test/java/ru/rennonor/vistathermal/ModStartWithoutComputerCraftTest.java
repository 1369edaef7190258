package ru.rennonor.vistathermal;

import static org.junit.jupiter.api.Assertions.*;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.mehvahdjukaar.vista.VistaMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.example.GameHost;
import ru.rennonor.vistathermal.state.CameraAttachments;

/** Job 1 without CC:Tweaked: a dedicated server of its own (one mod list per JVM) runs {@link #main}. */
class ModStartWithoutComputerCraftTest {

    @Test
    void withoutComputerCraftThePeripheralIsDisabledAndTheRestStarts() throws Exception {
        Path log = Files.createTempFile("no-cc", ".log");
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Xshare:off",
                "-Dfml.dist=server",
                "-Djava.system.class.loader=" + ClassLoader.getSystemClassLoader().getClass().getName(),
                "-cp", System.getProperty("java.class.path"), ModStartWithoutComputerCraftTest.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly();
        String out = Files.readString(log);
        Files.delete(log);
        assertTrue(ended && p.exitValue() == 0, out);
        assertTrue(out.contains("CC:Tweaked not installed: the thermal_camera peripheral is disabled"), out);
    }

    public static void main(String[] args) {
        GameHost host = GameHost.start(false);
        BlockPos pos = new BlockPos(0, 100, 0);
        host.setBlockEntity(pos, VistaMod.VIEWFINDER.get().defaultBlockState(), VistaMod.VIEWFINDER_TILE.get());
        if (host.level.getCapability(PeripheralCapability.get(), pos, Direction.UP) != null) {
            throw new AssertionError("a peripheral was registered without CC:Tweaked");
        }
        CameraAttachments.STATE.get(); // the attachment is registered all the same
        host.tick();
        System.exit(0);
    }
}
