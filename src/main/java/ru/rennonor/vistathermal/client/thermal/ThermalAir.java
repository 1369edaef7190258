package ru.rennonor.vistathermal.client.thermal;

import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;

import ru.rennonor.vistathermal.frame.SableSupport;

/**
 * Air pressure at a point in the world, taken from Sable's dimension physics
 * when Sable is loaded, otherwise from a height-based fallback.
 */
public final class ThermalAir {
    private ThermalAir() {
    }

    /** Pressure ratio at the point, never negative. */
    public static double pressureRatio(Level level, double x, double y, double z) {
        double p;
        if (SableSupport.isLoaded()) {
            try {
                // Any failure in the Sable call falls back to the height model instead of
                // propagating.
                p = SableAir.pressure(level, x, y, z);
            } catch (Throwable t) {
                p = fallback(level, y);
            }
        } else {
            p = fallback(level, y);
        }
        // Clamped so callers never see a negative ratio from either source.
        return Math.max(p, 0.0);
    }

    /**
     * Exponential falloff with height above sea level, capped at 1.5 below it,
     * and zero at or above the dimension's logical top.
     */
    private static double fallback(Level level, double y) {
        double top = level.dimensionType().minY() + level.dimensionType().logicalHeight();
        if (y >= top) {
            return 0.0;
        }
        // Example: 250 blocks above sea level gives exp(-1) ≈ 0.37; deep below sea level the ratio
        // stops at 1.5.
        return Math.min(Math.exp(-0.004 * (y - level.getSeaLevel())), 1.5);
    }

    /** Only reached behind {@link SableSupport#isLoaded()}. */
    private static final class SableAir {
        static double pressure(Level level, double x, double y, double z) {
            return DimensionPhysicsData.getAirPressure(level,
                    new Vector3d(x, y, z));
        }
    }
}
