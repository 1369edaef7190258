/*
 * Runs one loader's client reload listeners outside the game's own reload cycle. The loader
 * registers into a fresh event, and each listener it registered is handed a resource manager. The
 * render queue is then replayed so that queued render calls take effect before the caller checks
 * any results.
 */
package ru.rennonor.vistathermal.client.thermal;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** A client resource reload of one data loader, with the given file (null: the mod's bundled assets). */
final class ThermalData {
    static void reload(Consumer<RegisterClientReloadListenersEvent> loader, String json) {
        RegisterClientReloadListenersEvent event = new RegisterClientReloadListenersEvent();
        loader.accept(event);
        // With a string, every lookup returns the same in-memory resource holding that text,
        // whatever location is asked for, so "{}" gives each file the loader reads an empty
        // object.
        ResourceManager files = json == null ? ResourceManager.ofClasspath("assets")
                : at -> Optional.of(new Resource(() -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
        // The cast assumes every listener the loader registers is a ResourceManagerReloadListener;
        // any other kind fails with ClassCastException.
        for (PreparableReloadListener l : event.getListeners()) ((ResourceManagerReloadListener) l).onResourceManagerReload(files);
        RenderSystem.replayQueue();
    }
}
