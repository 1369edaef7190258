/*
 * Coordinates Distant Horizons rendering with Vista's live-feed rendering, which runs during a
 * normal frame. Outside a feed, rememberRealCamera stores the player's main camera, and
 * cameraForDh hands that camera back when forced or when called off the render thread. The
 * onFeedStart/onFeedEnd pair saves and restores the per-feed LOD flag. That flag and ThermalFeed
 * decide whether skipFadeInFeed suppresses the fade. Reflection captures selected fields of
 * Distant Horizons' render state outside a feed so they can be written back with
 * restoreRenderState afterwards.
 */
package ru.rennonor.vistathermal.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;

import net.mehvahdjukaar.vista.client.renderer.VistaLevelRenderer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import ru.rennonor.vistathermal.CameraMod;
import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

public final class DistantHorizonsGuard {

    /**
     * Volatile because cameraForDh may read it from a thread other than the one that writes it in
     * rememberRealCamera.
     */
    @Nullable
    private static volatile Camera realCamera;
    private static boolean forceRealCamera;

    private static boolean lodRenderedInFeed;

    private static boolean reflectionFailed;
    @Nullable
    private static Object renderState;
    @Nullable
    private static Field[] stateFields;

    private DistantHorizonsGuard() {}

    public static void rememberRealCamera(Minecraft mc) {
        if (!VistaLevelRenderer.isRenderingLiveFeed()) realCamera = mc.gameRenderer.getMainCamera();
    }

    public static Camera cameraForDh(GameRenderer gameRenderer) {
        Camera real = realCamera;
        // The remembered camera wins only when one exists and either forcing is on or the caller
        // is off the render thread; otherwise the game renderer's current main camera is used.
        if (real != null && (forceRealCamera || !RenderSystem.isOnRenderThread())) return real;
        return gameRenderer.getMainCamera();
    }

    public static void setForceRealCamera(boolean force) {
        forceRealCamera = force;
    }

    /**
     * Returns the previous flag so the caller can hand it back to onFeedEnd, which keeps an
     * enclosing feed's state when feeds nest.
     */
    public static boolean onFeedStart() {
        boolean prev = lodRenderedInFeed;
        lodRenderedInFeed = false;
        return prev;
    }

    public static void onFeedEnd(boolean prev) {
        lodRenderedInFeed = prev;
    }

    public static void onLodRendered() {
        if (VistaLevelRenderer.isRenderingLiveFeed()) lodRenderedInFeed = true;
    }

    /**
     * True only while a live feed renders, and then only if no LOD was drawn in this feed or the
     * thermal feed is active.
     */
    public static boolean skipFadeInFeed() {
        return VistaLevelRenderer.isRenderingLiveFeed()
                && (!lodRenderedInFeed || ThermalFeed.isActive());
    }

    /** True only while a live feed renders and no LOD has been drawn in it yet. */
    public static boolean keepVanillaFogInFeed() {
        return VistaLevelRenderer.isRenderingLiveFeed() && !lodRenderedInFeed;
    }

    /**
     * The first successful lookup caches the fields, and the first failure is sticky, so the class
     * lookups and the log warning happen at most once.
     */
    private static boolean initReflection() {
        if (stateFields != null) return true;
        if (reflectionFailed) return false;
        if (!ModList.get().isLoaded("distanthorizons")) {
            reflectionFailed = true;
            return false;
        }
        try {
            Class<?> clientApi = Class.forName("com.seibel.distanthorizons.core.api.internal.ClientApi");
            Field rs = clientApi.getDeclaredField("RENDER_STATE");
            rs.setAccessible(true);
            renderState = rs.get(null);

            Class<?> stateClass = Class.forName("com.seibel.distanthorizons.core.api.internal.rendering.DhRenderState");
            // The order of these names fixes the index of each value in the snapshot array, and
            // restoreRenderState writes them back by the same index.
            String[] names = {"mcModelViewMatrix", "mcProjectionMatrix", "partialTickTime",
                    "clientLevelWrapper", "vanillaFogEnabled"};
            Field[] fields = new Field[names.length];
            for (int i = 0; i < names.length; i++) {
                fields[i] = stateClass.getDeclaredField(names[i]);
                fields[i].setAccessible(true);
            }
            stateFields = fields;
            return true;
        } catch (Throwable t) {
            reflectionFailed = true;
            CameraMod.LOG.warn(
                    "[vista_thermal_camera] Distant Horizons RENDER_STATE is not accessible; protection item 3 is disabled: {}",
                    t.toString());
            return false;
        }
    }

    @Nullable
    public static Object[] captureRenderState() {
        // Returns null during a live feed or when reflection is unavailable, and also if any read
        // throws, so callers must accept a null snapshot.
        if (VistaLevelRenderer.isRenderingLiveFeed() || !initReflection()) return null;
        try {
            Object[] snap = new Object[stateFields.length];
            for (int i = 0; i < snap.length; i++) snap[i] = stateFields[i].get(renderState);
            return snap;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A null snapshot is ignored; if a write throws, the fields already written stay changed and
     * the rest keep their current values.
     */
    public static void restoreRenderState(@Nullable Object[] snap) {
        if (snap == null || stateFields == null) return;
        try {
            for (int i = 0; i < snap.length; i++) stateFields[i].set(renderState, snap[i]);
        } catch (Throwable ignored) {
        }
    }
}
