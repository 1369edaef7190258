/*
 * Registers five test biomes in a local registry, binds tc:wet to one of them, and reloads
 * ClimateProfiles from JSON strings through ThermalData.reload. One test checks biome climates
 * derived from temperature and downfall alone, then with override entries. The other checks
 * dimension climates inferred from DimensionType flags, then overridden. Each test loads its own
 * JSON before querying. After all tests, load(null) restores the bundled data.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.OptionalLong;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.client.thermal.ClimateProfiles.BiomeClimate;
import ru.rennonor.vistathermal.client.thermal.ClimateProfiles.DimensionClimate;

class ClimateProfilesTest {
    static final Registry<Biome> BIOMES = new Registry<>(Registries.BIOME);
    /**
     * Java evaluates left to right, (0.8f·52)/55 ≈ 0.7564, so SUN ≈ 1.3564.
     */
    static final float SUN = 0.6f + 0.8f * 52 / 55; // dry ground at 305 K

    static Holder<Biome> biome(String id, float base, float downfall) {
        return BIOMES.wrapAsHolder(BIOMES.register(ResourceLocation.parse("tc:" + id), new Biome(base, downfall, Biome.Precipitation.RAIN)));
    }

    /**
     * DESERT and WET_DESERT share temperature and downfall, so their climates differ only through
     * the tc:wet tag.
     */
    static final Holder<Biome> DESERT = biome("desert", 2f, 0f), FROZEN = biome("frozen", -1f, 1.5f),
            MILD = biome("mild", 0.375f, 0.4f), COOL = biome("cool", 0f, 0f), WET_DESERT = biome("wet_desert", 2f, 0f);

    static {
        BIOMES.bindTag(TagKey.create(Registries.BIOME, ResourceLocation.parse("tc:wet")), WET_DESERT.value());
    }

    static void load(String json) {
        ThermalData.reload(ClimateProfiles::onRegisterReloadListeners, json);
    }

    @AfterAll
    static void bundled() {
        load(null);
    }

    static void assertClimate(BiomeClimate c, float air, float range, float insolation, float humidity, float night, float surface) {
        assertArrayEquals(new float[] {air, range, insolation, humidity, night, surface},
                new float[] {c.airTemp(), c.diurnalRange(), c.insolation(), c.humidity(), c.nightCooling(), c.surfaceDelta()}, 1e-4f, c.toString());
    }

    @Test
    void biomeClimateIsDerivedFromTemperatureAndDownfallThenOverriddenByTheFirstMatchingEntry() {
        load("{}");
        assertClimate(ClimateProfiles.biome(DESERT), 305, 30, SUN, 0, 2, 0);
        assertClimate(ClimateProfiles.biome(FROZEN), 253, 4, 0.6f, 1, 0.6f, 0);
        assertEquals(284.5f, ClimateProfiles.biome(MILD).airTemp(), 1e-4);
        assertEquals(11.8f, ClimateProfiles.biome(COOL).diurnalRange(), 1e-4, "the swing never drops below 0.3 of warm ground's");
        // A direct holder with the desert's temperature and downfall but no precipitation gives an
        // equal climate.
        assertEquals(ClimateProfiles.biome(DESERT), ClimateProfiles.biome(Holder.direct(new Biome(2f, 0f, Biome.Precipitation.NONE))));

        // The entries are a tag list, a plain id, an id that the tag entry already covers, and a
        // list that mixes a malformed tag with a valid id.
        load("{biomes:[{biomes:['#tc:wet'],humidity:1,diurnal_range:-5,surface_delta:-2},"
                + "{biomes:['tc:desert'],air_temp:320,insolation:-1,night_cooling:3},"
                + "{biomes:['tc:wet_desert'],air_temp:1},{biomes:['#Bad Tag!','tc:frozen'],air_temp:250}]}");
        // Insolation −1 ends at 0 and night_cooling 3 replaces 2, while the unset diurnal range
        // keeps its derived 30.
        assertClimate(ClimateProfiles.biome(DESERT), 320, 30, 0, 0, 3, 0);
        // The tag entry matches first, so the later air_temp 1 has no effect. Diurnal range −5
        // ends at 0, surface_delta −2 stays negative, and humidity 1 goes with a night cooling of
        // 0.6, as on FROZEN.
        assertClimate(ClimateProfiles.biome(WET_DESERT), 305, 0, SUN, 1, 0.6f, -2);
        // The malformed tag does not stop the entry from matching tc:frozen.
        assertEquals(250f, ClimateProfiles.biome(FROZEN).airTemp());
    }

    /**
     * The helper's flags map onto DimensionType in this order: fixed time, sky light, ceiling,
     * ultra-warm.
     */
    static ClientLevel level(String id, OptionalLong fixed, boolean skyLight, boolean ceiling, boolean ultraWarm) {
        return new ClientLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("tc:" + id)),
                new DimensionType(fixed, skyLight, ceiling, ultraWarm, 0, 256, 256));
    }

    @Test
    void dimensionClimateIsInferredFromTheTypeThenOverriddenByItsFirstEntry() {
        ClientLevel cave = level("cave", OptionalLong.of(18000), true, true, true);
        ClientLevel space = level("space", OptionalLong.empty(), false, false, false);
        ClientLevel open = level("open", OptionalLong.empty(), true, false, false);
        load("{}");
        assertEquals(new DimensionClimate(ClimateProfiles.SKY_CEILING, 120, Float.NaN, false, false, 0, 150, 600, false),
                ClimateProfiles.dimension(cave));
        // Space differs from open only in lacking sky light: that gives SKY_VOID, no solar
        // heating, night load 0.5 and no pressure altitude.
        assertEquals(new DimensionClimate(ClimateProfiles.SKY_VOID, 120, Float.NaN, true, false, 0.5f, 6, 4000, false),
                ClimateProfiles.dimension(space));
        assertEquals(new DimensionClimate(ClimateProfiles.SKY_OPEN, 120, Float.NaN, true, true, 0, 6, 4000, true),
                ClimateProfiles.dimension(open));

        // The sky name 'weird' is unknown, night_load 3 and visibility 0 are out of range, the
        // second tc:open entry is shadowed by the first, and night_load −1 is negative.
        load("{dimensions:[{dimension:'tc:open',sky:'weird',sky_temp:50,air_temp:300,daily_cycle:false,solar:false,"
                + "night_load:3,light_heat_delta:9,visibility:0,pressure_altitude:false},{dimension:'tc:open',air_temp:1},"
                + "{dimension:'tc:cave',sky:'void',night_load:-1}]}");
        // The unknown sky name keeps the inferred SKY_OPEN, night_load 3 becomes 1, visibility 0
        // becomes 1 and the second entry's air_temp 1 is ignored.
        assertEquals(new DimensionClimate(ClimateProfiles.SKY_OPEN, 50, 300, false, false, 1, 9, 1, false),
                ClimateProfiles.dimension(open));
        DimensionClimate c = ClimateProfiles.dimension(cave);
        assertEquals(ClimateProfiles.SKY_VOID, c.sky());
        // A negative night_load is raised to 0.
        assertEquals(0f, c.nightLoad());
    }
}
