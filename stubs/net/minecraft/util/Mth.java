// Stand-in for Minecraft's Mth (net.minecraft.util): the clamp, floor and angle-wrapping maths the mod uses.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    // Wraps to [-180, 180).
    public static float wrapDegrees(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
