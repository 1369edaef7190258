/*
 * Holds the thermal parameters of every MaterialClass and the block-to-class assignments read from
 * the bundled materials.json. defaults supplies built-in ClassParams per class. parse starts from
 * those and overrides only the fields a class object gives, while empty uses the defaults alone.
 * In both paths the classes array has one slot per class, indexed by ordinal. Block entries keep
 * their JSON order, and entries with an unknown class name are logged and dropped.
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
import java.util.List;

import org.jetbrains.annotations.Nullable;

import ru.rennonor.vistathermal.CameraMod;

/**
 * Параметры классов и список блоков из {@code thermal/materials.json}. Любое поле
 * необязательно: при его отсутствии берётся встроенное значение класса.
 */
public final class MaterialConfig {

    /**
     * Path relative to the mod's asset folder, used in log messages; loadBundled opens the full
     * classpath path itself.
     */
    public static final String PATH = "thermal/materials.json";

    /** Параметры классов, по ordinal из {@link MaterialClass}. */
    public final ClassParams[] classes;
    /**
     * Block IDs stay as written strings and are not parsed into resource locations here.
     */
    public final List<BlockEntry> blocks;

    /**
     * @param emissivity излучательная способность.
     * @param solarDelta прогрев на солнце, разница с воздухом.
     * @param nightDelta ночное охлаждение, разница с воздухом.
     * @param maxTemp    потолок, К; NaN — без потолка.
     * @param temp       собственная температура, К; NaN у материалов, которые
     *                   следуют окружению.
     */
    public record ClassParams(float emissivity, float solarDelta, float nightDelta,
                              float delta, float maxTemp, float temp, float plantDelta) {
    }

    public record BlockEntry(MaterialClass materialClass, List<String> blocks) {
    }

    /**
     * Stores the given array itself, without a copy.
     */
    private MaterialConfig(ClassParams[] classes, List<BlockEntry> blocks) {
        this.classes = classes;
        this.blocks = blocks;
    }

    /** Встроенные параметры класса, когда в JSON их нет. */
    public static ClassParams defaults(MaterialClass c) {
        // The switch covers every constant with no default branch, so a new MaterialClass constant
        // won't compile until it gets parameters here. Only ICE and SNOW have a cap (273.15); only
        // LAVA, EMITTER and MAGMA have their own temp; SOUL alone has a nonzero delta (-5); NONE
        // matches STONE.
        return switch (c) {
            case NONE -> new ClassParams(0.920f, 16f, 3f, 0f, Float.NaN, Float.NaN, 0f);
            case STONE -> new ClassParams(0.920f, 16f, 3f, 0f, Float.NaN, Float.NaN, 0f);
            case SOIL -> new ClassParams(0.930f, 14f, 6f, 0f, Float.NaN, Float.NaN, 0f);
            case SAND -> new ClassParams(0.920f, 22f, 6f, 0f, Float.NaN, Float.NaN, 0f);
            case WOOD -> new ClassParams(0.900f, 18f, 4f, 0f, Float.NaN, Float.NaN, 0f);
            case VEGETATION -> new ClassParams(0.960f, 5f, 7f, 0f, Float.NaN, Float.NaN, 0f);
            case WATER -> new ClassParams(0.960f, 1.5f, 2f, 0f, Float.NaN, Float.NaN, 0f);
            case ICE -> new ClassParams(0.980f, 2f, 6f, 0f, 273.15f, Float.NaN, 0f);
            case SNOW -> new ClassParams(0.980f, 2f, 9f, 0f, 273.15f, Float.NaN, 0f);
            case GLASS -> new ClassParams(0.900f, 8f, 4f, 0f, Float.NaN, Float.NaN, 0f);
            case METAL -> new ClassParams(0.850f, 24f, 5f, 0f, Float.NaN, Float.NaN, 0f);
            case CLOTH -> new ClassParams(0.900f, 14f, 5f, 0f, Float.NaN, Float.NaN, 0f);
            case LAVA -> new ClassParams(0.950f, 0f, 0f, 0f, Float.NaN, 1150f, 0f);
            case EMITTER -> new ClassParams(0.90f, 0f, 0f, 0f, Float.NaN, 360f, 0f);
            case SOUL -> new ClassParams(0.930f, 20f, 5f, -5f, Float.NaN, Float.NaN, 0f);
            case MAGMA -> new ClassParams(0.930f, 0f, 0f, 0f, Float.NaN, 650f, 0f);
        };
    }

    public static MaterialConfig empty() {
        // Sized by the enum so every ordinal has a slot.
        ClassParams[] classes = new ClassParams[MaterialClass.values().length];
        for (MaterialClass c : MaterialClass.values()) {
            classes[c.ordinal()] = defaults(c);
        }
        return new MaterialConfig(classes, List.of());
    }

    public static MaterialConfig parse(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

        ClassParams[] classes = new ClassParams[MaterialClass.values().length];
        // A missing classes object is treated as empty, so every class gets its defaults.
        JsonObject cls = root.has("classes") ? root.getAsJsonObject("classes") : new JsonObject();
        for (MaterialClass c : MaterialClass.values()) {
            ClassParams d = defaults(c);
            // A class object overrides field by field: {"metal": {"solar_delta": 30}} gives metal
            // (0.85, 30, 5, 0, NaN, NaN, 0).
            if (!cls.has(c.id)) {
                classes[c.ordinal()] = d;
                continue;
            }
            // Only keys matching a class id are read, and other keys are ignored; a matching value
            // that isn't an object throws.
            JsonObject o = cls.getAsJsonObject(c.id);
            classes[c.ordinal()] = new ClassParams(
                    num(o, "emissivity", d.emissivity()),
                    num(o, "solar_delta", d.solarDelta()),
                    num(o, "night_delta", d.nightDelta()),
                    num(o, "delta", d.delta()),
                    num(o, "max_temp", d.maxTemp()),
                    num(o, "temp", d.temp()),
                    num(o, "plant_delta", d.plantDelta())
            );
        }

        List<BlockEntry> blocks = new ArrayList<>();
        for (JsonElement el : array(root, "blocks")) {
            JsonObject o = el.getAsJsonObject();
            // class is required; a missing key throws, and an unknown name logs a warning and
            // skips the whole entry.
            MaterialClass c = MaterialClass.byId(o.get("class").getAsString());
            if (c == null) {
                CameraMod.LOG.warn("[vista_thermal_camera] {}: unknown material class '{}'",
                        PATH, o.get("class").getAsString());
                continue;
            }
            List<String> ids = new ArrayList<>();
            for (JsonElement b : array(o, "blocks")) {
                ids.add(b.getAsString());
            }
            // The same class may appear in several entries; they stay separate in JSON order.
            blocks.add(new BlockEntry(c, List.copyOf(ids)));
        }

        return new MaterialConfig(classes, List.copyOf(blocks));
    }

    public static @Nullable MaterialConfig loadBundled() {
        // An absent resource gives null, and so does any read or parse exception after it is
        // logged.
        try (InputStream in = MaterialConfig.class.getResourceAsStream(
                "/assets/vista_thermal_camera/thermal/materials.json")) {
            if (in == null) {
                return null;
            }
            return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            CameraMod.LOG.error("[vista_thermal_camera] cannot read bundled {}", PATH, e);
            return null;
        }
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static float num(JsonObject o, String key, float def) {
        // An explicit JSON null gives the default, which for max_temp and temp may itself be NaN.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsFloat() : def;
    }
}
