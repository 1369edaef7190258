// Stand-in for Minecraft's Biome (net.minecraft.world.level.biome): plain climate values set by the host.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final ClimateSettings climate;
    private final Precipitation precipitation;

    public Biome(float baseTemperature, float downfall, Precipitation precipitation) {
        this.climate = new ClimateSettings(precipitation != Precipitation.NONE, baseTemperature, downfall);
        this.precipitation = precipitation;
    }

    public float getBaseTemperature() { return climate.temperature(); }

    public ClimateSettings getModifiedClimateSettings() { return climate; }

    /**
     * Ignores the position, unlike Minecraft, where it depends on the temperature there.
     */
    public Precipitation getPrecipitationAt(BlockPos pos) { return precipitation; }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
