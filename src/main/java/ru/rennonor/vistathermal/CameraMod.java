/*
 * Mod entry point: the constructor runs once at load and registers, on the mod event bus, the
 * camera state attachments, the peripheral registry (only when computercraft is loaded), the
 * network layer, and the client config spec, then logs that loading finished.
 */
package ru.rennonor.vistathermal;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rennonor.vistathermal.network.CameraNetwork;
import ru.rennonor.vistathermal.peripheral.CameraPeripheralRegistry;
import ru.rennonor.vistathermal.state.CameraAttachments;

@Mod(CameraMod.MODID)
public class CameraMod {
    public static final String MODID = "vista_thermal_camera";
    public static final Logger LOG = LoggerFactory.getLogger("Vista Thermal Camera");

    public CameraMod(IEventBus modEventBus, ModContainer modContainer) {
        CameraAttachments.init(modEventBus);
        // Checked at load time, so the peripheral registry is only initialised alongside the
        // computercraft mod; the attachments, network and config are registered either way.
        if (ModList.get().isLoaded("computercraft")) {
            CameraPeripheralRegistry.init(modEventBus);
        } else {
            LOG.info("[" + MODID + "] CC:Tweaked not installed: the thermal_camera peripheral is disabled");
        }
        CameraNetwork.init(modEventBus);
        modContainer.registerConfig(ModConfig.Type.CLIENT, ThermalConfig.SPEC);
        LOG.info("[" + MODID + "] loaded");
    }
}
