package ru.rennonor.vistathermal.client.thermal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mehvahdjukaar.vista.client.renderer.VistaLevelRenderer;
import net.minecraft.client.Minecraft;

import ru.rennonor.vistathermal.CameraMod;

/**
 * Diagnostic probe. Off by default; enable with {@code -Dvista_thermal_camera.dhProbe=true}.
 *
 * <p>Logs calls to DH's render-wrapper query methods (via {@link ru.rennonor.vistathermal.mixin.DhRenderWrapperProbeMixin}),
 * together with the DH-internal call stack, the {@link VistaLevelRenderer} live-feed flag, the render depth,
 * the thermal state and the main render target. Each method+flag+caller combination is logged at most once
 * per second.
 */
public final class DhProbe {
    private DhProbe() { }

    /**
     * Read once at class load, so the property must be set on the JVM command line; changing it at
     * runtime has no effect.
     */
    public static final boolean ENABLED = "true".equalsIgnoreCase(System.getProperty("vista_thermal_camera.dhProbe", "false"));

    private static final long PERIOD_MS = 1000;
    /**
     * Concurrent because query methods may be hit from more than one thread; entries are never
     * removed, so the map grows with each distinct method/flag/caller combination.
     */
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    public static void log(String method, Object result) {
        // Checked first so a disabled probe costs only this branch on every hooked call.
        if (!ENABLED) return;
        boolean inFeed = VistaLevelRenderer.isRenderingLiveFeed();
        String caller = dhCaller();
        // Deduplicated per method + flag + caller, so a call with one flag value is not hidden by calls with the other.
        String key = method + '|' + inFeed + '|' + caller;
        long now = System.currentTimeMillis();
        Long last = LAST.get(key);
        // Get-then-put is not atomic: two threads can both pass and log the same key twice in one
        // period, which is tolerated for diagnostics.
        if (last != null && now - last < PERIOD_MS) return;
        LAST.put(key, now);

        Minecraft mc = Minecraft.getInstance();
        String cam = mc.gameRenderer.getMainCamera().getPosition().toString();
        // The player is null outside a world, while the camera is read unguarded.
        String player = mc.player != null ? mc.player.position().toString() : "null";
        String fb = mc.getMainRenderTarget() != null
                ? (mc.getMainRenderTarget().frameBufferId + " " + mc.getMainRenderTarget().viewWidth + "x" + mc.getMainRenderTarget().viewHeight)
                : "null";

        CameraMod.LOG.info("[vista_thermal_camera][dh-probe] {} inFeed={} depth={} thermal={} -> {} | mainCamera={} player={} mainTarget={} | via {}",
                method, inFeed, VistaLevelRenderer.getCurrentDepth(), ThermalFeed.isActive(), result,
                cam, player, fb, caller);
    }

    /** Up to three DH stack frames (outside the render wrapper), innermost first. */
    private static String dhCaller() {
        // The stack walk runs on every call even when the result ends up deduplicated, because the
        // caller is part of the key.
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (StackTraceElement e : st) {
            String c = e.getClassName();
            // Only DH frames are kept; the wrapper itself is skipped so the frames show who asked.
            if (!c.startsWith("com.seibel.")) continue;
            if (c.contains("MinecraftRenderWrapper")) continue;
            if (n++ > 0) sb.append(" <- ");
            sb.append(c.substring(c.lastIndexOf('.') + 1)).append('.').append(e.getMethodName()).append(':').append(e.getLineNumber());
            // Stops after three frames, e.g. "A.x:10 <- B.y:20 <- C.z:30".
            if (n == 3) break;
        }
        // Placeholder used when no DH frame is on the stack.
        return n == 0 ? "?" : sb.toString();
    }
}
