/*
 * Tells whether a chunk lies inside the Sable sub-level container's bounds for a level, answering
 * false when no container exists.
 */
package ru.rennonor.vistathermal.frame;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import ru.rennonor.vistathermal.CameraMod;

public final class SablePlots {

    /**
     * Set by the first Throwable from the Sable API. From then on every call returns false without
     * touching it, so the warning is logged once.
     */
    private static boolean failed;

    private SablePlots() {}

    public static boolean isPlotChunk(Level level, int cx, int cz) {
        if (failed) return false;
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            return container != null && container.inBounds(new ChunkPos(cx, cz));
        } catch (Throwable t) {
            failed = true;
            CameraMod.LOG.warn("[vista_thermal_camera] Sable plot check is unavailable; plot chunks"
                    + " stay in the block class volume", t);
            return false;
        }
    }
}
