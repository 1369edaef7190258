/*
 * Hooks the mod into NeoForge at startup. It exposes viewfinder block entities as a ComputerCraft
 * peripheral and subscribes the camera ticker to server ticks. init needs the mod event bus
 * because capability registration is a mod-bus event, while server ticks arrive on
 * NeoForge.EVENT_BUS.
 */
package ru.rennonor.vistathermal.peripheral;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import net.mehvahdjukaar.vista.VistaMod;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;

import ru.rennonor.vistathermal.state.CameraTicker;

/**
 * Registers the camera peripheral and the state ticker.
 */
public final class CameraPeripheralRegistry {

    private CameraPeripheralRegistry() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(CameraPeripheralRegistry::registerCapabilities);
        NeoForge.EVENT_BUS.addListener(CameraTicker::onServerTick);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // One peripheral per viewfinder, the same for every side.
        event.registerBlockEntity(PeripheralCapability.get(), VistaMod.VIEWFINDER_TILE.get(),
                (blockEntity, direction) -> new CameraPeripheral((ViewFinderBlockEntity) blockEntity));
    }
}
