/*
 * Starts a separate server JVM through SecondGame, with this class's main as its entry point, and
 * passes only if that run exits with 0 and prints the CC:Tweaked-missing notice. In the child,
 * main places a view finder, checks that it exposes no peripheral, reads the camera attachment
 * anyway, ticks once and then exits.
 */
package ru.rennonor.vistathermal;

import static org.junit.jupiter.api.Assertions.*;

import dan200.computercraft.api.peripheral.PeripheralCapability;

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
        String out = SecondGame.run(ModStartWithoutComputerCraftTest.class, "-Dfml.dist=server");
        assertTrue(out.contains("CC:Tweaked not installed: the thermal_camera peripheral is disabled"), out);
    }

    public static void main(String[] args) {
        GameHost host = GameHost.start(false);
        BlockPos pos = new BlockPos(0, 100, 0);
        host.setBlockEntity(pos, VistaMod.VIEWFINDER.get().defaultBlockState(), VistaMod.VIEWFINDER_TILE.get());
        // A non-null capability on the queried face throws out of main before System.exit(0) is
        // reached, so the run fails SecondGame's exit check.
        if (host.level.getCapability(PeripheralCapability.get(), pos, Direction.UP) != null) {
            throw new AssertionError("a peripheral was registered without CC:Tweaked");
        }
        CameraAttachments.STATE.get(); // the attachment is registered all the same
        host.tick();
        // System.exit ends the JVM even if non-daemon threads are still running, and 0 is the only
        // code SecondGame accepts.
        System.exit(0);
    }
}
