// Stand-in for Sable's per-dimension physics data: air pressure (1 at sea level) falling off exponentially with height.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import net.minecraft.world.level.Level;

import org.joml.Vector3dc;

public final class DimensionPhysicsData {
    /** Blocks over which the pressure drops by a factor e; the host may change it. */
    public static double scaleHeight = 300.0;

    private DimensionPhysicsData() {}

    public static double getAirPressure(Level level, Vector3dc pos) {
        return Math.exp(-(pos.y() - level.getSeaLevel()) / scaleHeight);
    }
}
