/*
 * Checks that the mod container holds exactly one CLIENT config, which is ThermalConfig.SPEC, with
 * nine values, all under "thermal". It then renders a thermal feed to read the gain window that
 * reaches the frame. First it reads the default fixed window, then the window with auto gain,
 * level and span changed.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.ThermalConfig;

/** Job 20: the CLIENT config is registered with the mod and its gain values set the thermal frame's window. */
class ClientConfigTest {

    @Test
    void clientConfigIsRegisteredAndItsGainValuesReachTheFrame() {
        Feed feed = new Feed(new BlockPos(-40, 65, 40));
        List<ModConfig> configs = feed.host.container.getConfigs();
        assertEquals(1, configs.size());
        assertEquals(ModConfig.Type.CLIENT, configs.get(0).getType());
        assertSame(ThermalConfig.SPEC, configs.get(0).getSpec());
        assertEquals(9, ThermalConfig.SPEC.getValues().size());
        // Every value path is two parts deep and starts with "thermal".
        assertTrue(ThermalConfig.SPEC.getValues().keySet().stream().allMatch(p -> p.size() == 2 && p.get(0).equals("thermal")));

        ThermalFrame f = feed.render();
        assertFalse(f.autoGain);
        // The defaults give level 288 and span 50, so the window is 288 − 25 = 263 to 288 + 25 =
        // 313.
        assertEquals(263f, f.gainLow);
        assertEquals(313f, f.gainHigh);
        ThermalConfig.AUTO_GAIN.set(true);
        ThermalConfig.GAIN_LEVEL.set(300.0);
        ThermalConfig.GAIN_SPAN.set(40.0);
        try {
            f = feed.render();
            assertTrue(f.autoGain);
            // 300 − 40/2 = 280 and 300 + 40/2 = 320.
            assertEquals(280f, f.gainLow);
            assertEquals(320f, f.gainHigh);
        } finally {
            // The defaults are put back in finally, so later tests render with the 263 to 313
            // window.
            ThermalConfig.AUTO_GAIN.set(false);
            ThermalConfig.GAIN_LEVEL.set(288.0);
            ThermalConfig.GAIN_SPAN.set(50.0);
        }
    }
}
