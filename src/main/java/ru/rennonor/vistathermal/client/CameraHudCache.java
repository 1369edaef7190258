/*
 * Client-side store of the latest values received per camera, each kept in a ConcurrentHashMap
 * keyed by camera UUID. update overwrites all five maps at once. Only the aim entry is stamped
 * with its arrival time and expires through get after 1.5 s; thermal mode, gain, reticle and
 * overlay text stay until the next update replaces them, and their getters return null for a
 * camera never updated.
 */
package ru.rennonor.vistathermal.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CameraHudCache {
    private CameraHudCache() {}

    /**
     * Aim data plus its client arrival time in ms, which get compares against TTL_MS.
     */
    public record Entry(boolean locked, float corrYaw, float corrPitch, float halfFovRad, long receivedAtMs) {}

    private static final Map<UUID, Entry> AIM = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> THERMAL = new ConcurrentHashMap<>();
    /** Display gain settings received for a camera. */
    public record Gain(byte mode, float level, float span, int levelRequest) {}
    private static final Map<UUID, Gain> GAIN = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> RETICLE = new ConcurrentHashMap<>();
    private static final Map<UUID, String> OVERLAY_TEXT = new ConcurrentHashMap<>();

    private static final long TTL_MS = 1500;

    public static void update(UUID cameraId, boolean locked, float corrYaw, float corrPitch, float halfFovRad,
                              boolean thermal, boolean reticle, String overlayText,
                              byte gainMode, float gainLevel, float gainSpan, int levelRequest) {
        THERMAL.put(cameraId, thermal);
        GAIN.put(cameraId, new Gain(gainMode, gainLevel, gainSpan, levelRequest));
        RETICLE.put(cameraId, reticle);
        OVERLAY_TEXT.put(cameraId, overlayText);
        // The timestamp is taken on receipt here, so staleness is measured from arrival on this
        // client.
        AIM.put(cameraId, new Entry(locked, corrYaw, corrPitch, halfFovRad, System.currentTimeMillis()));
    }

    public static Entry get(UUID cameraId) {
        Entry e = AIM.get(cameraId);
        if (e == null) return null;
        if (System.currentTimeMillis() - e.receivedAtMs() > TTL_MS) {
            // The two-argument remove deletes only if the map still holds this same entry, so a
            // fresher one stored meanwhile survives. Example: received at 1000 ms, read at 2600
            // ms, 1600 > 1500, so null.
            AIM.remove(cameraId, e);
            return null;
        }
        return e;
    }

    /** The latest known thermal mode for this camera, or null if no packet has arrived yet. */
    public static Boolean thermal(UUID cameraId) { return THERMAL.get(cameraId); }

    /** The latest known gain settings for this camera, or null if none has arrived yet. */
    public static Gain gain(UUID cameraId) { return GAIN.get(cameraId); }

    /**
     * Null until the first update for this camera; CameraOverlay then falls back to the block's
     * stored state.
     */
    public static Boolean reticle(UUID cameraId) { return RETICLE.get(cameraId); }

    public static String overlayText(UUID cameraId) { return OVERLAY_TEXT.get(cameraId); }
}
