// Stand-in for Minecraft's DimensionType (net.minecraft.world.level.dimension): the dimension traits the mod reads.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm,
                            int minY, int height, int logicalHeight) {

    public boolean hasFixedTime() { return fixedTime.isPresent(); }

    /** Fraction of the day in [0, 1): 0 at noon (day time 6000), 0.5 at midnight. */
    public float timeOfDay(long dayTime) {
        long t = fixedTime.orElse(dayTime);
        double f = Math.floorMod(t, 24000L) / 24000.0 - 0.25;
        if (f < 0) f += 1.0;
        return (float) f;
    }
}
