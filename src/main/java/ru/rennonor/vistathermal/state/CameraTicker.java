package ru.rennonor.vistathermal.state;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

import ru.rennonor.vistathermal.CameraMod;
import ru.rennonor.vistathermal.peripheral.CameraPeripheral;

/**
 * The one server tick hook for every installed camera.
 *
 * <p>It registers each camera peripheral on its owning tile and drives them from a
 * single {@link ServerTickEvent.Post} handler on the server thread.
 */
public final class CameraTicker {

    private CameraTicker() {}

    /**
     * Keyed by tile so a tile with several peripherals is ticked once; the concurrent map lets
     * registration happen off the server thread.
     */
    private static final Map<ViewFinderBlockEntity, Set<CameraPeripheral>> ACTIVE =
            new ConcurrentHashMap<>();

    /** Add a camera to the tick set. */
    public static void register(CameraPeripheral peripheral) {
        // Creates the tile's set on first use; adding the same peripheral twice keeps one entry.
        // The add runs inside compute, so a concurrent unregister cannot drop the set under it.
        ACTIVE.compute(peripheral.tile(), (k, set) -> {
            Set<CameraPeripheral> s = set != null ? set : ConcurrentHashMap.newKeySet();
            s.add(peripheral);
            return s;
        });
    }

    /** Remove a camera from the tick set. */
    public static void unregister(CameraPeripheral peripheral) {
        // Returning null removes the tile's entry once its last peripheral leaves, so isActive
        // turns false.
        ACTIVE.computeIfPresent(peripheral.tile(), (k, set) -> {
            set.remove(peripheral);
            return set.isEmpty() ? null : set;
        });
    }

    /** Drop every camera registered on {@code tile}. */
    public static void unregisterTile(ViewFinderBlockEntity tile) {
        ACTIVE.remove(tile);
    }

    /** {@code true} if this tile has at least one registered camera peripheral. */
    public static boolean isActive(ViewFinderBlockEntity tile) {
        return ACTIVE.containsKey(tile);
    }

    /**
     * The registered tile broadcasting {@code broadcastId}, or {@code null} if no active
     * camera is on that broadcast. Linear scan over the registry.
     */
    @Nullable
    public static ViewFinderBlockEntity find(UUID broadcastId) {
        for (ViewFinderBlockEntity tile : ACTIVE.keySet()) {
            // Equality is called on the argument, so a tile with a null broadcast UUID simply does
            // not match.
            if (broadcastId.equals(tile.getBroadcastUUID())) return tile;
        }
        return null;
    }

    /** Ticks the first registered peripheral of each tile, once per server tick. */
    public static void onServerTick(ServerTickEvent.Post event) {
        for (Map.Entry<ViewFinderBlockEntity, Set<CameraPeripheral>> e : ACTIVE.entrySet()) {
            Iterator<CameraPeripheral> it = e.getValue().iterator();
            // A set can be empty briefly between unregister calls; skip it rather than throw.
            if (!it.hasNext()) continue;
            try {
                // Only the first peripheral ticks, so the camera state advances once per tile, not
                // once per peripheral; which one is first is unordered.
                it.next().serverTick();
            } catch (RuntimeException ex) {
                CameraMod.LOG.warn("[vista_thermal_camera] serverTick failed for a camera", ex);
            }
        }
    }
}
