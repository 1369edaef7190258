package ru.rennonor.vistathermal.client.thermal;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.joml.Vector3f;

import ru.rennonor.vistathermal.thermal.ClimateConfig;

/**
 * Per-frame outdoor thermal state around the camera: air temperature and
 * lapse, solar and night loads, sky and celestial temperatures, weather,
 * wetness and visibility.
 */
public final class ThermalEnvironment {

    /** Camera world y — anchors the air temperature gradient. */
    public float camY;
    public float airTemp = 288f;
    /** Air temperature drop per block of height above the camera, in K;
     *  0 without pressure altitude. */
    public float lapse;
    /** Reference surface temperature at the camera's position. */
    public float surfaceTemp = 288f;
    public float solarLoad;
    public float nightLoad;
    /** Overhead atmosphere emissivity — scales the sky's effective temperature. */
    public float skyEmis = 0.35f;
    /** Effective sky temperature. */
    public float skyEnvTemp = 270f;
    /** Sky temperature without the emissivity correction. */
    public float skyFlatTemp = 288f;
    /** Sun temperature, 0 when below the horizon or under heavy rain. */
    public float sunTemp;
    /** Moon radiance temperature, dimmed by rain; 0 below the horizon. */
    public float moonTemp;
    /** Visibility distance, shortened by precipitation. */
    public float visibility = 4000f;
    /** 1 under open sky (dimension config), else 0. */
    public float hasSky = 1f;
    /** 1 when the surface temperature is below 275 K, else 0. */
    public float snowCap;
    /** Cloud height, -10000 when the dimension has no clouds or no open sky. */
    public float cloudY = 192f;
    public float rain;
    /** 0..1 slow surface moisture wetness. Rain pushes it up; dry daylight pulls it down. */
    public float wetness;
    public float diurnalOffset;
    public float waterOffset;
    public float surfaceDelta;
    public float lightHeat = 6f;
    /** Direction TOWARD the sun / the moon in world space. */
    public final Vector3f sunDir = new Vector3f(0, 1, 0);
    public final Vector3f moonDir = new Vector3f(0, -1, 0);

    /** Sun heating lags the sun's altitude: past sun positions are averaged
     *  with exponential weights, so peak temperature lands after noon. */
    private static final int LAG_SAMPLES = 9;
    private static final long LAG_STEP = 500;          // ticks between samples
    /**
     * Weights are exp(-k·500/1500): k=0 gives 1, k=3 gives 0.37, and k=8 (4000 ticks back) gives
     * 0.07.
     */
    private static final double LAG_TAU = 1500;        // e-folding lag, ticks (1.5 game-h)

    /** Surface wetness carried between frames; reset on dimension change. */
    private static float wetState;
    private static long wetTick = Long.MIN_VALUE;
    private static ResourceKey<Level> wetDimension;

    /**
     * Recomputes every field from the level at the camera position. Wetness is the only state
     * carried from earlier calls.
     */
    public void compute(ClientLevel level, double x, double y, double z, float partialTick) {
        camY = (float) y;
        BlockPos pos = BlockPos.containing(x, y, z);
        Holder<Biome> biomeHolder = level.getBiome(pos);
        ClimateProfiles.BiomeClimate climate = ClimateProfiles.biome(biomeHolder);
        ClimateProfiles.DimensionClimate dim = ClimateProfiles.dimension(level);
        ClimateConfig cfg = ClimateProfiles.config();
        // sky() 0 is treated as open sky. Value 2 selects the dimension's fixed skyTemp below.
        boolean open = dim.sky() == ClimateProfiles.SKY_OPEN;
        hasSky = open ? 1f : 0f;

        // Weather: vanilla rain density, zeroed for non-precipitating biomes and
        // closed skies; thunder adds its own shift from the config.
        Biome.Precipitation kind = biomeHolder.value().getPrecipitationAt(pos);
        rain = kind != Biome.Precipitation.NONE && open ? level.getRainLevel(partialTick) : 0f;
        float thunder = rain > 0f ? level.getThunderLevel(partialTick) : 0f;
        boolean snowing = kind == Biome.Precipitation.SNOW;
        ClimateConfig.Precipitation precip = snowing ? cfg.snow : cfg.rain;
        // Thunder blends the rain shift toward the thunder shift, and snow ignores thunder. For
        // example, rain 1, rain delta -3, thunder delta -5 and thunder 0.5 give a shift of -4.
        float airShift = rain * (precip.airDelta()
                + (snowing ? 0f : thunder * (cfg.thunder.airDelta() - precip.airDelta())));
        // Equals 1 when dry and reaches precip.rangeFactor at full rain.
        float rangeScale = 1f + rain * (precip.rangeFactor() - 1f);

        long dayTime = level.getDayTime();
        double theta = level.dimensionType().timeOfDay(dayTime) * Math.PI * 2.0;
        // The sun moves in the x-y plane. Time-of-day 0 puts it straight overhead at (0,1,0).
        sunDir.set((float) -Math.sin(theta), (float) Math.cos(theta), 0f);
        moonDir.set(sunDir).negate();

        double lagged = 0;
        if (dim.solar()) {
            double wsum = 0;
            for (int k = 0; k < LAG_SAMPLES; k++) {
                double a = level.dimensionType().timeOfDay(dayTime - k * LAG_STEP) * Math.PI * 2.0;
                double w = Math.exp(-k * LAG_STEP / LAG_TAU);
                // Only altitude above the horizon counts, since the cosine is clipped at 0.
                lagged += w * Math.max(0.0, Math.cos(a));
                wsum += w;
            }
            // Normalised by the weight sum, so lagged stays in 0..1.
            lagged /= wsum;
        }
        // Snow drives the wetness target to 0.
        updateWetness(level, snowing ? 0f : rain, climate.insolation(), cfg);
        wetness = wetState;
        solarLoad = (float) (lagged * (1.0 - 0.75 * rain) * (1.0 - 0.6 * wetness))
                * climate.insolation();
        if (dim.dailyCycle() && dim.solar()) {
            // Night load is full while lagged is 0 and falls to zero once lagged reaches 1/3.
            nightLoad = (float) (Math.max(0.0, Math.min(1.0, 1.0 - lagged * 3.0))
                    * (1.0 - 0.85 * rain) * (1.0 - 0.5 * wetness))
                    * climate.nightCooling();
        } else {
            nightLoad = dim.nightLoad();
        }

        // Surface temperature = dimension or biome baseline + diurnal swing
        // + weather shift.
        double ts = Float.isNaN(dim.airTemp()) ? climate.airTemp() : dim.airTemp();
        diurnalOffset = dim.dailyCycle()
                ? (float) (0.5 * climate.diurnalRange() * rangeScale * diurnalShape(dayTime)) : 0f;
        ts += diurnalOffset;
        ts += airShift;
        // Water follows its own daily curve from the water config.
        ClimateConfig.Water water = cfg.water;
        waterOffset = water.meanDelta() + (dim.dailyCycle()
                ? (float) (0.5 * climate.diurnalRange() * rangeScale * water.rangeScale()
                * dailyShape(dayTime, water.coldestHour(), water.warmestHour())) : 0f);
        surfaceTemp = (float) ts;
        if (dim.pressureAltitude()) {
            double pCam = ThermalAir.pressureRatio(level, x, y, z);
            // Air temperature follows ISA with the altitude from pressure,
            // anchored so sea level matches the surface baseline; the lapse
            // comes from a second sample 8 blocks higher.
            double pSea = Math.max(ThermalAir.pressureRatio(level, x, level.getSeaLevel(), z), 1e-6);
            double tSea = ThermalPhysics.isaTemperature(ThermalPhysics.altitudeFromPressure(pSea));
            airTemp = (float) (ts + ThermalPhysics.isaTemperature(
                    ThermalPhysics.altitudeFromPressure(pCam)) - tSea);
            double pUp = ThermalAir.pressureRatio(level, x, y + 8.0, z);
            double tUp = ts + ThermalPhysics.isaTemperature(
                    ThermalPhysics.altitudeFromPressure(pUp)) - tSea;
            // Clamped to -0.05..0.6 K per block. Positive means colder above the camera.
            lapse = (float) Math.max(-0.05, Math.min(0.6, (airTemp - tUp) / 8.0));
            // Clear-sky emissivity grows with humidity and pressure; rain
            // pushes it toward 0.96.
            double clear = (0.25 + 0.20 * climate.humidity())
                    * Math.sqrt(Math.min(1.0, pCam));
            skyEmis = (float) (clear + (0.96 - clear) * rain);
        } else {
            airTemp = (float) ts;
            lapse = 0f;
            skyEmis = 1f;
        }
        if (open) {
            // Zenith emissivity stretched to a 35° elevation path, 1/sin 35° ≈ 1.74. For example,
            // skyEmis 0.35 gives 0.53, and 288 K air gives about 245 K sky.
            double e35 = 1.0 - Math.pow(1.0 - skyEmis,
                    1.0 / Math.sin(Math.toRadians(35.0)));
            // The floor keeps the fourth root away from zero.
            skyEnvTemp = (float) (airTemp * Math.pow(Math.max(e35, 1.0e-4), 0.25));
        } else {
            skyEnvTemp = dim.sky() == ClimateProfiles.SKY_VOID
                    ? dim.skyTemp() : airTemp;
        }
        skyFlatTemp = !open ? skyEnvTemp
                : dim.sky() == ClimateProfiles.SKY_VOID ? dim.skyTemp() : airTemp;

        // Sun and moon emitters: only under open sky in solar dimensions,
        // above the horizon, dimmed by rain.
        double overcast = rain;
        // Sun falls off with the square of the clear fraction: rain 0.5 gives 1450 K, and rain at
        // or above 0.95 gives 0.
        sunTemp = (open && dim.solar() && sunDir.y > -0.01f && overcast < 0.95)
                ? (float) (5800.0 * (1.0 - overcast) * (1.0 - overcast)) : 0f;
        moonTemp = (open && dim.solar() && moonDir.y > -0.01f && overcast < 0.95)
                ? (float) ((250.0 + 140.0 * level.getMoonBrightness()) * (1.0 - overcast))
                : 0f;

        // Visibility ramps from the clear-day dimension value down to the wet
        // weather value as rain builds.
        float clearVis = dim.visibility();
        if (open) {
            float wet = precip.visibility()
                    + thunder * (cfg.thunder.visibility() - precip.visibility());
            // Capped by clearVis, so weather can only shorten visibility.
            visibility = clearVis + (Math.min(wet, clearVis) - clearVis) * rain;
        } else {
            visibility = clearVis;
        }
        // Based on the surface baseline ts, not the altitude-adjusted airTemp.
        snowCap = ts < 275.0 ? 1f : 0f;

        surfaceDelta = climate.surfaceDelta();
        lightHeat = dim.lightHeatDelta();
        float cloud = level.effects().getCloudHeight();
        // NaN from the dimension effects means no clouds.
        cloudY = Float.isNaN(cloud) || !open ? -10_000f : cloud;
    }

    /** Daily air temperature shape ∈[-1, 1]: coldest at 6:00, warmest at 14:00. */
    static double diurnalShape(long dayTime) {
        return dailyShape(dayTime, 6.0, 14.0);
    }

    /** Cosine shape ∈[-1, 1] between a coldest and warmest hour-of-day
     *  (0..24): trough at coldest, peak at warmest, zero-crossings at the
     *  midpoints between. A range too close to 0 or 24 hours falls back
     *  to 12. */
    static double dailyShape(long dayTime, double coldest, double warmest) {
        // dayTime 0 is 6:00, and 1000 ticks make one hour. For example, dayTime 8000 is 14:00.
        double h = (Math.floorMod(dayTime, 24000L) / 1000.0 + 6.0) % 24.0;
        // Hours from coldest to warmest, wrapped into 0..24. With the default 6→14 the rise lasts
        // 8 h and the fall 16 h.
        double rise = ((warmest - coldest) % 24.0 + 24.0) % 24.0;
        if (rise < 0.5 || rise > 23.5) rise = 12.0;
        double x = ((h - coldest) % 24.0 + 24.0) % 24.0;
        return x < rise
                ? -Math.cos(Math.PI * x / rise)
                : Math.cos(Math.PI * (x - rise) / (24.0 - rise));
    }

    private static void updateWetness(ClientLevel level, float target, float insolation,
                                      ClimateConfig cfg) {
        long now = level.getGameTime();
        // First call, dimension change or time running backwards: snap to the target instead of
        // easing.
        if (wetDimension != level.dimension() || wetTick == Long.MIN_VALUE || now < wetTick) {
            wetDimension = level.dimension();
            wetTick = now;
            wetState = target;
            return;
        }
        // Caps a long gap at 72000 ticks, so the exponent stays bounded.
        long dt = Math.min(now - wetTick, 72_000L);
        if (dt <= 0) return;
        wetTick = now;
        // Config times are seconds × 20 ticks. Drying slows with weak sun, clamped at insolation
        // 0.3, so it is at most about 3.3× slower.
        double tau = target > wetState
                ? cfg.wetTime * 20.0
                : cfg.dryTime * 20.0 / Math.max(insolation, 0.3);
        // Exponential approach toward the target. tau is at least 1 tick, so the step never
        // overshoots.
        wetState += (float) ((target - wetState)
                * (1.0 - Math.exp(-dt / Math.max(tau, 1.0))));
    }

    /** Air temperature at height y, from the camera's air temperature and lapse. */
    public float airAt(double y) {
        return (float) (airTemp - lapse * (y - camY));
    }
}
