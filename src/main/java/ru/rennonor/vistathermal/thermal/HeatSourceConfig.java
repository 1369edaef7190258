/*
 * Parses the bundled heat_sources.json into lists and maps of per-block heat sources, gun-shot
 * sounds and named gun groups, and tells which group's shot parameters apply to a source. parse
 * reads the sources array into Entry records, the gun_sounds array into three collections keyed by
 * sound ID, and the gun_groups object into GunGroup records, filling each absent field from a
 * built-in default. loadBundled reads the resource from the jar and returns null when it is
 * missing or unreadable. EMPTY holds the same shared defaults with no sources, sounds or groups.
 */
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import ru.rennonor.vistathermal.CameraMod;

/**
 * Источники тепла из {@code assets/vista_thermal_camera/thermal/heat_sources.json},
 * заданные по блокам.
 */
public final class HeatSourceConfig {

    /**
     * Path relative to the mod's asset folder, used in log messages; loadBundled opens the full
     * classpath path itself.
     */
    public static final String PATH = "thermal/heat_sources.json";

    /**
     * Heat sources in the order they appear in the sources array.
     */
    public final List<Entry> entries;
    /** Звуки выстрелов. */
    public final List<ResourceLocation> gunSounds;
    /** Мод каждого звука из {@link #gunSounds} для отчёта по модам. */
    public final Map<ResourceLocation, String> gunSoundMods;
    /** Общий прирост нагрева на выстрел и его потолок. */
    public final float shotHeat;
    public final float shotHeatMax;
    /** Радиус, на котором выстрел подогревает блоки вокруг. */
    public final float shotRadius;
    /** Общая скорость остывания после выстрелов. */
    public final float shotCooling;
    /** Группы оружия из {@code gun_groups}, по именам. */
    public final Map<String, GunGroup> gunGroups;
    /** Группа для источников без своей, из общих значений {@code shot_*}. */
    public final GunGroup defaultGroup;
    /** Группы оружия каждого звука выстрела, по именам. */
    public final Map<ResourceLocation, List<String>> gunSoundGroups;

    /**
     * Параметры нагрева от выстрелов для одной группы оружия.
     */
    public record GunGroup(float shotDelta, float spikeDelta, float maxDelta,
                           float cooling, float spikeTime) {
    }

    private HeatSourceConfig(List<Entry> entries, List<ResourceLocation> gunSounds,
                             Map<ResourceLocation, String> gunSoundMods,
                             float shotHeat, float shotHeatMax, float shotRadius,
                             float shotCooling, Map<String, GunGroup> gunGroups,
                             Map<ResourceLocation, List<String>> gunSoundGroups) {
        this.entries = entries;
        this.gunSounds = gunSounds;
        this.gunSoundMods = gunSoundMods;
        this.shotHeat = shotHeat;
        this.shotHeatMax = shotHeatMax;
        this.shotRadius = shotRadius;
        this.shotCooling = shotCooling;
        this.gunGroups = gunGroups;
        // The fallback group takes shotHeat as the per-shot delta, shotHeatMax as the cap and
        // shotCooling as the cooling, with no spike and a spike time of 5; the defaults 60, 350
        // and 40 give GunGroup(60, 0, 350, 40, 5).
        this.defaultGroup = new GunGroup(shotHeat, 0f, shotHeatMax, shotCooling, 5f);
        this.gunSoundGroups = gunSoundGroups;
    }

    /**
     * Same shot values as parse's root defaults (60, 350, 8, 40), with no sources, sounds or
     * groups.
     */
    public static final HeatSourceConfig EMPTY = new HeatSourceConfig(
            List.of(), List.of(), Map.of(), 60f, 350f, 8f, 40f, Map.of(), Map.of());

    /** Группа источника; без своей берутся общие {@code shot_*}. */
    public GunGroup groupOf(Entry e) {
        // A null group and a name missing from gunGroups both fall back to defaultGroup, so the
        // result is never null.
        GunGroup g = e.group() == null ? null : gunGroups.get(e.group());
        return g != null ? g : defaultGroup;
    }

    /**
     * @param group    группа оружия из {@code gun_groups}; {@code null} — общие значения
     *                 {@code shot_*}.
     */
    public record Entry(
            String mod, String kind,
            List<ResourceLocation> blocks,
            float temp, float idleTemp, float heatDelta, float idleDelta, float radius,
            float warmup, float cooldown, float soakTime,
            Map<String, String> activeWhen,
            @Nullable String beActive,
            List<ResourceLocation> sounds, float soundRadius, float soundHold,
            float kineticRpm, boolean whenMoving, boolean always, float fullSpeed,
            String axle,
            @Nullable String lifted,
            @Nullable String group,
            float shotScale, float rateScale) {

        /**
         * parse defaults kind to "engine", so isGun and isRunningGear are both false unless kind
         * is set.
         */
        public boolean isGun() {
            return "gun".equals(kind);
        }

        public boolean isRunningGear() {
            return "running_gear".equals(kind);
        }

        /** Нагрев в работе, как разница с воздухом. */
        public float runningDelta(float airK) {
            // temp is NaN when absent, and then heat_delta is used; otherwise the absolute value
            // turns into a delta, e.g. temp 400 with airK 290 gives 110.
            return Float.isNaN(temp) ? heatDelta : temp - airK;
        }

        /** Нагрев на холостых, как разница с воздухом. */
        public float idleDelta(float airK) {
            // Same rule for idle_temp and idle_delta: idle_temp 320 with airK 290 gives 30, and a
            // NaN idle_temp gives the stored idleDelta.
            return Float.isNaN(idleTemp) ? idleDelta : idleTemp - airK;
        }

        /** Есть ли вообще чем отличить работу от холостых, или источник всегда "работает". */
        public boolean hasCondition() {
            // A source with no be_active, no sounds, kinetic_rpm of 0 and when_moving false has
            // nothing that tells running from idle; activeWhen is not part of this test.
            return beActive != null || !sounds.isEmpty() || kineticRpm > 0f || whenMoving;
        }

        public @Nullable String beActive() {
            return beActive;
        }

        public @Nullable String lifted() {
            return lifted;
        }

        public @Nullable String group() {
            return group;
        }
    }

    /**
     * The root must be a JSON object. A value of the wrong type throws from Gson, so no config is
     * returned; loadBundled catches that.
     */
    public static HeatSourceConfig parse(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        List<Entry> entries = new ArrayList<>();
        for (JsonElement el : array(root, "sources")) {
            JsonObject o = el.getAsJsonObject();
            // mod is required: o.get gives null when the key is absent, and getAsString on that
            // throws.
            String mod = o.get("mod").getAsString();
            String kind = str(o, "kind", "engine");

            Map<String, String> when = new LinkedHashMap<>();
            if (o.has("active_when")) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("active_when").entrySet()) {
                    // Each active_when value is kept as a plain string, which may be a
                    // '|'-separated list of alternatives.
                    when.put(e.getKey(), e.getValue().getAsString());
                }
            }
            // У ходовой части прогрев и остывание по умолчанию медленнее, чем у остальных.
            boolean gear = "running_gear".equals(kind);
            // heat_delta falls back to heat and then 0; idle_delta falls back to idle_heat and
            // then 0. temp and idle_temp default to NaN so that runningDelta and idleDelta use the
            // deltas. Running gear defaults to warmup 30 and cooldown 900 instead of 4 and 45.
            entries.add(new Entry(
                    mod, kind,
                    ids(o, "blocks"),
                    num(o, "temp", Float.NaN),
                    num(o, "idle_temp", Float.NaN),
                    num(o, "heat_delta", num(o, "heat", 0f)),
                    num(o, "idle_delta", num(o, "idle_heat", 0f)),
                    num(o, "radius", 2f),
                    num(o, "warmup", gear ? 30f : 4f),
                    num(o, "cooldown", gear ? 900f : 45f),
                    num(o, "soak_time", 120f),
                    Map.copyOf(when),
                    o.has("be_active") ? o.get("be_active").getAsString() : null,
                    ids(o, "sounds"),
                    num(o, "sound_radius", 4f),
                    num(o, "sound_hold", 3f),
                    num(o, "kinetic_rpm", 0f),
                    bool(o, "when_moving"),
                    bool(o, "always"),
                    num(o, "full_speed", 10f),
                    str(o, "axle", "facing"),
                    o.has("lifted") ? o.get("lifted").getAsString() : null,
                    o.has("group") ? o.get("group").getAsString() : null,
                    num(o, "shot_scale", 1f),
                    num(o, "rate_scale", 1f)
            ));
        }
        // The three collections stay in step: each ID from a gun_sounds object is appended to
        // sounds and mapped to that object's mod and groups. An ID listed twice appears twice in
        // sounds, while the maps keep the last object's mod and groups.
        List<ResourceLocation> sounds = new ArrayList<>();
        Map<ResourceLocation, String> soundMods = new LinkedHashMap<>();
        Map<ResourceLocation, List<String>> soundGroups = new LinkedHashMap<>();
        for (JsonElement el : array(root, "gun_sounds")) {
            JsonObject o = el.getAsJsonObject();
            String mod = o.get("mod").getAsString();
            List<String> groups = new ArrayList<>();
            for (JsonElement g : array(o, "groups")) {
                groups.add(g.getAsString());
            }
            for (ResourceLocation id : ids(o, "sounds")) {
                sounds.add(id);
                soundMods.put(id, mod);
                soundGroups.put(id, List.copyOf(groups));
            }
        }
        // Missing group fields default to shot_delta 10, spike_delta 0, max_delta 300, cooling 120
        // and spike_time 5, which differ from the shared shot_* defaults behind defaultGroup.
        Map<String, GunGroup> groups = new LinkedHashMap<>();
        if (root.has("gun_groups")) {
            for (Map.Entry<String, JsonElement> g : root.getAsJsonObject("gun_groups").entrySet()) {
                // Ключи на «_» и значения, не являющиеся объектами, пропускаются.
                if (g.getKey().startsWith("_") || !g.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject o = g.getValue().getAsJsonObject();
                groups.put(g.getKey(), new GunGroup(
                        num(o, "shot_delta", 10f),
                        num(o, "spike_delta", 0f),
                        num(o, "max_delta", 300f),
                        num(o, "cooling", 120f),
                        num(o, "spike_time", 5f)));
            }
        }

        // Entries, sounds and groups go in as unmodifiable copies, while soundMods and soundGroups
        // are passed as the insertion-ordered maps built above.
        return new HeatSourceConfig(List.copyOf(entries), List.copyOf(sounds),
                soundMods,
                num(root, "shot_heat", 60f),
                num(root, "shot_heat_max", 350f),
                num(root, "shot_radius", 8f),
                num(root, "shot_cooling", 40f),
                Map.copyOf(groups),
                soundGroups);
    }

    /**
     * Reads through this class's classpath as UTF-8. An absent resource gives null, and so does
     * any exception (I/O, malformed JSON, wrong types) after it is logged, so callers see one
     * outcome for both cases.
     */
    public static @Nullable HeatSourceConfig loadBundled() {
        try (InputStream in = HeatSourceConfig.class.getResourceAsStream(
                "/assets/vista_thermal_camera/thermal/heat_sources.json")) {
            if (in == null) {
                return null;
            }
            return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            CameraMod.LOG.error("[vista_thermal_camera] cannot read bundled {}", PATH, e);
            return null;
        }
    }

    /**
     * Strings that aren't valid resource locations are dropped without a log because tryParse
     * returns null; a missing key gives an empty list.
     */
    private static List<ResourceLocation> ids(JsonObject o, String key) {
        List<ResourceLocation> out = new ArrayList<>();
        for (JsonElement b : array(o, key)) {
            ResourceLocation id = ResourceLocation.tryParse(b.getAsString());
            if (id != null) {
                out.add(id);
            }
        }
        return List.copyOf(out);
    }

    private static JsonArray array(JsonObject o, String key) {
        // An absent key gives a fresh empty array, so loops over optional arrays just don't run; a
        // present value that isn't an array throws.
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static float num(JsonObject o, String key, float def) {
        // An explicit JSON null counts as absent and gives the default; a non-numeric value
        // throws.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsFloat() : def;
    }

    private static boolean bool(JsonObject o, String key) {
        // An absent key means false.
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static String str(JsonObject o, String key, String def) {
        // Unlike num, a JSON null value is not replaced by the default here.
        return o.has(key) ? o.get(key).getAsString() : def;
    }
}
