package ru.rennonor.vistathermal.thermal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import ru.rennonor.vistathermal.CameraMod;

/** The thermal-climate config read from the {@code climate.json} bundled in this mod:
 *  biome and dimension entries plus whole-file weather and water settings. */
public final class ClimateConfig {

    /** Bundled climate file, relative to the mod's assets. */
    public static final String PATH = "thermal/climate.json";

    // ---- entry shapes -------------------------------------------------------------

    /** One biome entry — exact "ns:path" or "#ns:tag" (biome tag) ids. Numbers are
     *  NaN where the file omitted them. */
    public record BiomeEntry(List<String> biomes,
                             float airTemp, float diurnalRange, float insolation,
                             float humidity, float nightCooling, float surfaceDelta) {}

    /** One dimension entry. Numbers are NaN and flags {@code null} where the file
     *  omitted them. */
    public record DimensionEntry(ResourceLocation dimension, @Nullable String sky,
                                 float skyTemp, float airTemp,
                                 @Nullable Boolean dailyCycle, @Nullable Boolean solar,
                                 float nightLoad, float lightHeatDelta,
                                 float visibility, @Nullable Boolean pressureAltitude) {}

    /** Settings for one precipitation state (rain, thunder or snow). */
    public record Precipitation(float visibility, float airDelta, float rangeFactor) {}

    /** The climate file's whole-file {@code water} block. */
    public record Water(float meanDelta, float rangeScale,
                        float coldestHour, float warmestHour) {}

    // ---- document -----------------------------------------------------------------

    public final List<BiomeEntry> biomes;
    public final List<DimensionEntry> dimensions;
    public final Precipitation rain, thunder, snow;
    /** Weather {@code wet_time} / {@code dry_time}; defaults 60 / 300. */
    public final float wetTime, dryTime;
    public final Water water;

    private ClimateConfig(List<BiomeEntry> biomes, List<DimensionEntry> dimensions,
                          Precipitation rain, Precipitation thunder, Precipitation snow,
                          float wetTime, float dryTime, Water water) {
        this.biomes = biomes; this.dimensions = dimensions;
        this.rain = rain; this.thunder = thunder; this.snow = snow;
        this.wetTime = wetTime; this.dryTime = dryTime; this.water = water;
    }

    /** Precipitation fallbacks for a missing weather sub-block or field. */
    private static final Precipitation EMPTY_RAIN    = new Precipitation(1500f, -3f, 0.4f);
    private static final Precipitation EMPTY_THUNDER = new Precipitation( 400f, -4f, 0.3f);
    private static final Precipitation EMPTY_SNOW    = new Precipitation( 900f, -1f, 0.5f);
    /** Water fallback for fields missing from the {@code water} block. */
    private static final Water EMPTY_WATER = new Water(-2f, 0.4f, 8f, 19f);
    /** Config with no entries and the fallback settings. */
    public static final ClimateConfig EMPTY = new ClimateConfig(List.of(), List.of(),
            EMPTY_RAIN, EMPTY_THUNDER, EMPTY_SNOW, 60f, 300f, EMPTY_WATER);

    // ---- parse ----------------------------------------------------------------------

    /** Parses the document from any reader. */
    public static ClimateConfig parse(Reader reader) {
        // Throws if the root is not a JSON object; loadBundled turns that into a logged null.
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

        List<BiomeEntry> biomes = new ArrayList<>();
        for (JsonElement el : array(root, "biomes")) {
            JsonObject o = el.getAsJsonObject();
            List<String> ids = new ArrayList<>();
            // Throws on a non-string id element, failing the whole parse rather than dropping one
            // entry.
            for (JsonElement b : array(o, "biomes")) ids.add(b.getAsString());
            biomes.add(new BiomeEntry(List.copyOf(ids),
                    num(o, "air_temp"), num(o, "diurnal_range"), num(o, "insolation"),
                    num(o, "humidity"), num(o, "night_cooling"), num(o, "surface_delta")));
        }

        List<DimensionEntry> dims = new ArrayList<>();
        for (JsonElement el : array(root, "dimensions")) {
            JsonObject o = el.getAsJsonObject();
            // a malformed dimension id is dropped
            ResourceLocation id = ResourceLocation.tryParse(o.get("dimension").getAsString());
            if (id == null) continue;
            dims.add(new DimensionEntry(id,
                    o.has("sky") ? o.get("sky").getAsString() : null,
                    num(o, "sky_temp"), num(o, "air_temp"),
                    bool(o, "daily_cycle"), bool(o, "solar"),
                    num(o, "night_load"), num(o, "light_heat_delta"), num(o, "visibility"),
                    bool(o, "pressure_altitude")));
        }

        // A missing weather block behaves like an empty one, so every field takes its fallback.
        JsonObject w = root.has("weather") ? root.getAsJsonObject("weather") : new JsonObject();
        return new ClimateConfig(List.copyOf(biomes), List.copyOf(dims),
                precipitation(w, "rain", EMPTY_RAIN),
                precipitation(w, "thunder", EMPTY_THUNDER),
                precipitation(w, "snow", EMPTY_SNOW),
                w.has("wet_time") ? w.get("wet_time").getAsFloat() : 60f,
                w.has("dry_time") ? w.get("dry_time").getAsFloat() : 300f,
                water(root.has("water") ? root.getAsJsonObject("water") : new JsonObject()));
    }

    private static Water water(JsonObject o) {
        return new Water(
                o.has("mean_delta")   ? o.get("mean_delta").getAsFloat()   : EMPTY_WATER.meanDelta(),
                o.has("range_scale")  ? o.get("range_scale").getAsFloat()  : EMPTY_WATER.rangeScale(),
                o.has("coldest_hour") ? o.get("coldest_hour").getAsFloat() : EMPTY_WATER.coldestHour(),
                o.has("warmest_hour") ? o.get("warmest_hour").getAsFloat() : EMPTY_WATER.warmestHour());
    }

    private static Precipitation precipitation(JsonObject w, String key, Precipitation def) {
        // Fields absent from a present sub-block fall back one by one to that state's own
        // defaults, e.g. rain with only visibility 800 keeps air_delta -3 and range_factor 0.4.
        if (!w.has(key)) return def;
        JsonObject o = w.getAsJsonObject(key);
        return new Precipitation(
                o.has("visibility") ? o.get("visibility").getAsFloat() : def.visibility(),
                o.has("air_delta")  ? o.get("air_delta").getAsFloat()  : def.airDelta(),
                o.has("range_factor") ? o.get("range_factor").getAsFloat() : def.rangeFactor());
    }

    /** Reads and parses the bundled {@code thermal/climate.json} from the mod jar;
     *  {@code null} if missing or malformed (logged). */
    public static @Nullable ClimateConfig loadBundled() {
        // Absolute path from the jar root; PATH is relative to the assets folder and is used only
        // in log text.
        try (InputStream in = ClimateConfig.class.getResourceAsStream(
                "/assets/vista_thermal_camera/thermal/climate.json")) {
            // A missing resource returns null without logging; only read or parse errors are
            // logged.
            if (in == null) return null;
            return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            CameraMod.LOG.error("[vista_thermal_camera] cannot read bundled {}", PATH, e);
            return null;
        }
    }

    // ---- tiny helpers ----------------------------------------------------------------

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static float num(JsonObject o, String key) {
        // NaN marks an omitted number, distinct from an explicit 0, so callers can tell which to
        // fall back on.
        return o.has(key) ? o.get(key).getAsFloat() : Float.NaN;
    }

    private static @Nullable Boolean bool(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsBoolean() : null;
    }
}
