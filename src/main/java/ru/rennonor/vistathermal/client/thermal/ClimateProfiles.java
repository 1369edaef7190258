/*
 * Supplies per-biome and per-dimension climate values to the thermal client code. A client reload
 * listener reads thermal/climate.json into a ClimateConfig on every resource reload, publishes it
 * in a volatile field, and then empties both caches. biome and dimension resolve lazily and
 * memoize per Biome or per dimension key, each under a lock on its own map. Defaults come from
 * vanilla biome temperature and downfall, or from DimensionType flags, and any field set in the
 * first matching config entry replaces its default. Cached values embed the config they were built
 * from, so the caches must be cleared after every config swap.
 */
package ru.rennonor.vistathermal.client.thermal;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import ru.rennonor.vistathermal.CameraMod;
import ru.rennonor.vistathermal.thermal.ClimateConfig;

/** Loads climate.json once per resource reload and answers per-biome / per-dimension queries. */
@EventBusSubscriber(modid = "vista_thermal_camera", value = Dist.CLIENT)
public final class ClimateProfiles {
    private ClimateProfiles() {}

    /**
     * Sky kinds stored in DimensionClimate.sky; a config entry selects them with the strings
     * ceiling and void, and any other string means open.
     */
    public static final int SKY_OPEN = 0;
    public static final int SKY_CEILING = 1;
    public static final int SKY_VOID = 2;

    /**
     * Resolved per-biome climate: derived values, overridden by any matching climate.json entry.
     */
    public record BiomeClimate(float airTemp, float diurnalRange, float insolation,
            float humidity, float nightCooling, float surfaceDelta) {}

    public record DimensionClimate(int sky, float skyTemp, float airTemp, boolean dailyCycle,
            boolean solar, float nightLoad, float lightHeatDelta, float visibility,
            boolean pressureAltitude) {}

    /**
     * Volatile so that query threads see the config published by the latest reload; holds EMPTY
     * until the first reload finishes.
     */
    private static volatile ClimateConfig config = ClimateConfig.EMPTY;
    /** Resolved-climate caches; cleared on reload. */
    private static final Map<Biome, BiomeClimate> BIOMES = new WeakHashMap<>();
    /**
     * Keyed by dimension key rather than by Level, so a new Level for the same dimension reuses
     * the cached entry until the next reload.
     */
    private static final Map<ResourceKey<Level>, DimensionClimate> DIMENSIONS = new HashMap<>();

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast selects the single-method reload listener interface, so load receives the
        // ResourceManager after each client resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) ClimateProfiles::load);
    }

    private static void load(ResourceManager manager) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "thermal/climate.json");
        ClimateConfig cfg = ClimateConfig.EMPTY;
        Optional<Resource> res = manager.getResource(file);
        if (res.isPresent()) {
            try (Reader reader = res.get().openAsReader()) {
                cfg = ClimateConfig.parse(reader);
            } catch (Exception e) {
                // A read or parse failure leaves cfg as EMPTY, so the previous config is dropped
                // rather than kept, and all climate falls back to derived values.
                CameraMod.LOG.error(
                        "[vista_thermal_camera] Invalid {}; climate is derived from game parameters only", file, e);
            }
        }
        // The config is published before the caches are cleared, so any resolve that runs after
        // the clear reads the new config and no value from the old one is cached again.
        config = cfg;
        synchronized (BIOMES) {
            BIOMES.clear();
        }
        synchronized (DIMENSIONS) {
            DIMENSIONS.clear();
        }
    }

    public static ClimateConfig config() {
        return config;
    }

    /** Biome climate: derived from vanilla temperature/downfall, then overridden per entry. */
    public static BiomeClimate biome(Holder<Biome> holder) {
        synchronized (BIOMES) {
            // Biome objects are weak keys, so an entry disappears once its Biome is no longer
            // referenced elsewhere; load takes the same lock, so a clear cannot interleave with a
            // compute.
            return BIOMES.computeIfAbsent(holder.value(), b -> resolveBiome(holder));
        }
    }

    private static BiomeClimate resolveBiome(Holder<Biome> holder) {
        Biome biome = holder.value();
        float base = biome.getBaseTemperature();
        float downfall = biome.getModifiedClimateSettings().downfall();
        float air = derivedAirTemp(base);
        float humidity = clamp01(downfall);
        // Diurnal range: dry ground swings wide, more so where it is warm; humid ground
        // buffers the swing.
        float warmth = clamp01((air - 260f) / 40f);
        // Example: air 291 K and humidity 0.4 give warmth 0.775 and (0.6)^1.5 ≈ 0.465, so range ≈
        // 4 + 26 × 0.465 × 0.775 ≈ 13.4; the 0.3 floor keeps cold dry biomes at 30% or more of the
        // full dry swing.
        float range = 4f + 26f * (float) Math.pow(1f - humidity, 1.5) * Math.max(0.3f, warmth);
        // Daytime solar absorption: brighter where it is warm and dry.
        float insolation = 0.6f + 0.8f * clamp01((air - 253f) / 55f) * (1f - 0.3f * humidity);
        float surfaceDelta = 0f;
        float nightCooling = Float.NaN;

        // Overrides are applied after derivation, and NaN marks a field the entry leaves unset. A
        // configured humidity therefore does not change the derived range or insolation, but it
        // does feed the default nightCooling below.
        ClimateConfig.BiomeEntry entry = findBiome(holder);
        if (entry != null) {
            if (!Float.isNaN(entry.airTemp())) air = entry.airTemp();
            if (!Float.isNaN(entry.diurnalRange())) range = entry.diurnalRange();
            if (!Float.isNaN(entry.insolation())) insolation = entry.insolation();
            if (!Float.isNaN(entry.humidity())) humidity = entry.humidity();
            if (!Float.isNaN(entry.nightCooling())) nightCooling = entry.nightCooling();
            if (!Float.isNaN(entry.surfaceDelta())) surfaceDelta = entry.surfaceDelta();
        }
        if (Float.isNaN(nightCooling)) {
            // With humidity 0.4 this gives 0.6 + 1.4 × 0.6 = 1.44; fully dry biomes reach 2.0 and
            // saturated ones 0.6.
            nightCooling = 0.6f + 1.4f * (1f - humidity);
        }
        // Only range and insolation are floored at zero; configured humidity, nightCooling and
        // surfaceDelta pass through unclamped.
        return new BiomeClimate(air, Math.max(0f, range), Math.max(0f, insolation),
                humidity, nightCooling, surfaceDelta);
    }

    /** Piecewise-linear air temperature interpolated from the biome's base temperature. */
    private static float derivedAirTemp(float base) {
        // Anchors map base temperature to kelvin and must stay sorted by their first value.
        // Example: base 0.6 lies between 0.5→288 and 0.8→291, so f = 0.1/0.3 and the result is
        // 289.
        float[][] anchors = {{-0.7f, 253f}, {0.0f, 260f}, {0.25f, 281f}, {0.5f, 288f}, {0.8f, 291f}, {0.95f, 298f}, {2.0f, 305f}};
        // Below -0.7 the result is held at 253, and the final return holds anything above 2.0 at
        // 305.
        if (base <= anchors[0][0]) return anchors[0][1];
        for (int i = 1; i < anchors.length; i++) {
            if (base <= anchors[i][0]) {
                float f = (base - anchors[i - 1][0]) / (anchors[i][0] - anchors[i - 1][0]);
                return anchors[i - 1][1] + f * (anchors[i][1] - anchors[i - 1][1]);
            }
        }
        return anchors[anchors.length - 1][1];
    }

    private static ClimateConfig.BiomeEntry findBiome(Holder<Biome> holder) {
        // A holder without a registry key can still match tag ids but never a plain id.
        ResourceKey<Biome> key = holder.unwrapKey().orElse(null);
        // Entries are scanned in config order and the first entry with any matching id wins. Plain
        // ids are compared with the full namespace:path string, so an id without a namespace never
        // matches.
        for (ClimateConfig.BiomeEntry entry : config.biomes) {
            for (String id : entry.biomes()) {
                if (id.startsWith("#")) {
                    ResourceLocation tag = ResourceLocation.tryParse(id.substring(1));
                    if (tag != null && holder.is(TagKey.create(Registries.BIOME, tag))) return entry;
                } else if (key != null && key.location().toString().equals(id)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Dimension climate: inferred from the dimension type, then overridden per entry. */
    public static DimensionClimate dimension(Level level) {
        synchronized (DIMENSIONS) {
            return DIMENSIONS.computeIfAbsent(level.dimension(), k -> resolveDimension(level));
        }
    }

    private static DimensionClimate resolveDimension(Level level) {
        DimensionType type = level.dimensionType();
        // A ceiling wins over sky light, so a type with both counts as CEILING and a type with
        // neither counts as VOID.
        int sky = type.hasCeiling() ? SKY_CEILING : type.hasSkyLight() ? SKY_OPEN : SKY_VOID;
        float skyTemp = 120f;
        float air = Float.NaN;
        boolean dailyCycle = !type.hasFixedTime();
        // Ultra-warm types get a light heat delta of 150 instead of 6 unless an entry overrides
        // it.
        float lightHeat = type.ultraWarm() ? 150f : 6f;

        ResourceLocation id = level.dimension().location();
        // Only the first entry for a dimension applies.
        ClimateConfig.DimensionEntry e = null;
        for (ClimateConfig.DimensionEntry candidate : config.dimensions) {
            if (candidate.dimension().equals(id)) { e = candidate; break; }
        }
        if (e != null && e.sky() != null) {
            sky = switch (e.sky()) {
                case "ceiling" -> SKY_CEILING;
                case "void" -> SKY_VOID;
                default -> SKY_OPEN;
            };
        }
        // Derived from the sky as configured; the entry's own values below still win.
        boolean solar = sky == SKY_OPEN;
        float nightLoad = sky == SKY_VOID ? 0.5f : 0f;
        float visibility = sky == SKY_CEILING ? 600f : 4000f;
        boolean pressureAltitude = sky == SKY_OPEN;

        if (e != null) {
            if (!Float.isNaN(e.skyTemp())) skyTemp = e.skyTemp();
            if (!Float.isNaN(e.airTemp())) air = e.airTemp();
            if (e.dailyCycle() != null) dailyCycle = e.dailyCycle();
            if (e.solar() != null) solar = e.solar();
            if (!Float.isNaN(e.nightLoad())) nightLoad = e.nightLoad();
            if (!Float.isNaN(e.lightHeatDelta())) lightHeat = e.lightHeatDelta();
            if (!Float.isNaN(e.visibility())) visibility = e.visibility();
            if (e.pressureAltitude() != null) pressureAltitude = e.pressureAltitude();
        }
        // nightLoad is clamped into [0, 1] and visibility is floored at 1 after overrides, so a
        // configured value outside these bounds is adjusted rather than rejected; airTemp stays
        // NaN when no entry sets it.
        return new DimensionClimate(sky, skyTemp, air, dailyCycle, solar, clamp01(nightLoad),
                lightHeat, Math.max(visibility, 1f), pressureAltitude);
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
