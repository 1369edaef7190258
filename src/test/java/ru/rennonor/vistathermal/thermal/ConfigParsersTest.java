/*
 * Feeds small inline JSON texts through a StringReader to MaterialConfig.parse,
 * HeatSourceConfig.parse and ClimateConfig.parse, then checks the parsed objects field by field.
 * The cases cover omitted or null keys taking built-in values, entries with an unknown class or a
 * malformed id being dropped while the rest of the file is kept, and a missing required key making
 * the whole parse throw.
 */
package ru.rennonor.vistathermal.thermal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The three thermal data parsers: defaults, JSON null, unknown class, required keys. */
class ConfigParsersTest {

    /**
     * Shorthand so that expected ids compare equal to the ResourceLocation values the parsers
     * produce.
     */
    private static ResourceLocation rl(String id) {
        return ResourceLocation.parse(id);
    }

    @Test
    void materialsOverrideOnlyListedFieldsAndSkipUnknownClasses() {
        // Metal sets one field and nulls another; one block entry names the unknown class plasma,
        // and the ice entry has no blocks list.
        MaterialConfig c = MaterialConfig.parse(new StringReader("""
                {"classes": {"metal": {"emissivity": 0.5, "solar_delta": null}},
                 "blocks": [{"class": "metal", "blocks": ["minecraft:iron_block", "#c:storage_blocks"]},
                            {"class": "plasma", "blocks": ["x:y"]},
                            {"class": "ice"}]}"""));
        MaterialConfig.ClassParams metal = c.classes[MaterialClass.METAL.ordinal()];
        assertEquals(0.5f, metal.emissivity());
        assertEquals(24f, metal.solarDelta()); // null = the built-in value
        assertEquals(5f, metal.nightDelta());  // not listed = the built-in value
        // Ice never appears under classes, so every one of its parameters must equal the built-in
        // defaults for that class.
        assertEquals(MaterialConfig.defaults(MaterialClass.ICE), c.classes[MaterialClass.ICE.ordinal()]);
        // Only two entries remain: the plasma entry is dropped, and ice's missing list becomes
        // empty. The tag id with its leading # is kept as a plain string, in order.
        assertEquals(List.of(
                new MaterialConfig.BlockEntry(MaterialClass.METAL, List.of("minecraft:iron_block", "#c:storage_blocks")),
                new MaterialConfig.BlockEntry(MaterialClass.ICE, List.of())), c.blocks);
    }

    @Test
    void materialsRequireTheClassKeyAndObjectClassParams() {
        // A block entry without its class key must fail the whole parse, not be skipped the way an
        // unknown class is.
        assertThrows(RuntimeException.class,
                () -> MaterialConfig.parse(new StringReader("{\"blocks\": [{\"blocks\": [\"a:b\"]}]}")));
        // Class parameters given as a number instead of an object must also throw.
        assertThrows(RuntimeException.class,
                () -> MaterialConfig.parse(new StringReader("{\"classes\": {\"stone\": 3}}")));
    }

    @Test
    void heatSourceDefaultsAliasesNullsAndGroups() {
        HeatSourceConfig c = HeatSourceConfig.parse(new StringReader("""
                {"sources": [
                   {"mod": "m", "blocks": ["m:engine", "Bad Id!"], "heat": 30, "radius": null},
                   {"mod": "m", "kind": "running_gear", "temp": 350, "idle_temp": 300, "kinetic_rpm": 16, "group": "nope"}],
                 "shot_heat": 70,
                 "gun_groups": {"_doc": {"shot_delta": 1}, "odd": 5, "cannon": {"spike_delta": 12}},
                 "gun_sounds": [{"mod": "a", "sounds": ["x:boom"]},
                                {"mod": "b", "sounds": ["x:boom"], "groups": ["cannon"]}]}"""));
        HeatSourceConfig.Entry e = c.entries.get(0);
        // The first source gives only blocks and heat, so every other field is a default: kind
        // engine, idle delta 0, radius 2 (the JSON null counts as omitted), and so on. The
        // malformed "Bad Id!" is dropped, leaving one block.
        assertEquals(List.of("engine", List.of(rl("m:engine")), 30f, 0f, 2f, 4f, 45f, 120f, 4f, 3f, 10f, "facing", 1f, 1f),
                List.of(e.kind(), e.blocks(), e.heatDelta(), e.idleDelta(), e.radius(), e.warmup(), e.cooldown(),
                        e.soakTime(), e.soundRadius(), e.soundHold(), e.fullSpeed(), e.axle(), e.shotScale(), e.rateScale()));
        assertFalse(e.hasCondition());
        assertEquals(30f, e.runningDelta(290f)); // no temp: the delta

        HeatSourceConfig.Entry gear = c.entries.get(1);
        // The running_gear kind gives warmup 30 and cooldown 900 instead of the engine's 4 and 45,
        // though the entry sets neither.
        assertEquals(30f, gear.warmup());
        assertEquals(900f, gear.cooldown());
        assertEquals(60f, gear.runningDelta(290f)); // temp 350 over air 290
        // idle_temp 300 minus air 290 gives 10.
        assertEquals(10f, gear.idleDelta(290f));
        // This entry, with its temp, idle_temp, kinetic_rpm and group keys, reports a condition
        // where the plain engine entry did not.
        assertTrue(gear.hasCondition());
        // unknown group: the shared shot_* values, spike-free, 5 s spike time
        assertSame(c.defaultGroup, c.groupOf(gear));
        // shot_heat 70 becomes the default group's first field; the other four are built-in
        // values.
        assertEquals(new HeatSourceConfig.GunGroup(70f, 0f, 350f, 40f, 5f), c.defaultGroup);

        // _doc is skipped and odd, whose value is not an object, is dropped without failing the
        // parse, so only cannon is left.
        assertEquals(Set.of("cannon"), c.gunGroups.keySet());
        // Cannon sets only spike_delta 12. Its first field is 10, not the file's shot_heat 70, so
        // a named group does not take the shared shot_* values.
        assertEquals(new HeatSourceConfig.GunGroup(10f, 12f, 300f, 120f, 5f), c.gunGroups.get("cannon"));
        // listed twice: added twice, the last listing's mod and groups win
        assertEquals(List.of(rl("x:boom"), rl("x:boom")), c.gunSounds);
        assertEquals("b", c.gunSoundMods.get(rl("x:boom")));
        assertEquals(List.of("cannon"), c.gunSoundGroups.get(rl("x:boom")));
    }

    @Test
    void heatSourceWithoutModFailsTheFile() {
        // A source without mod fails the whole file, unlike a malformed block id, which is only
        // dropped.
        assertThrows(RuntimeException.class,
                () -> HeatSourceConfig.parse(new StringReader("{\"sources\": [{\"blocks\": [\"a:b\"]}]}")));
    }

    @Test
    void climateOmittedValuesAreUnsetAndWeatherFallsBackPerField() {
        ClimateConfig c = ClimateConfig.parse(new StringReader("""
                {"biomes": [{"biomes": ["minecraft:plains", "#minecraft:is_ocean"], "air_temp": 290}],
                 "dimensions": [{"dimension": "Not Valid"}, {"dimension": "minecraft:the_end", "solar": false}],
                 "weather": {"rain": {"visibility": 800}, "dry_time": 100},
                 "water": {"mean_delta": -1}}"""));
        ClimateConfig.BiomeEntry b = c.biomes.get(0);
        assertEquals(List.of("minecraft:plains", "#minecraft:is_ocean"), b.biomes());
        assertEquals(290f, b.airTemp());
        // diurnal_range is not given, so it stays NaN, meaning unset, rather than taking a
        // default.
        assertTrue(Float.isNaN(b.diurnalRange()));

        assertEquals(1, c.dimensions.size()); // the malformed id is dropped
        ClimateConfig.DimensionEntry d = c.dimensions.get(0);
        assertEquals(rl("minecraft:the_end"), d.dimension());
        // solar is a nullable Boolean, so an explicit false gives FALSE and an omitted daily_cycle
        // gives null.
        assertEquals(Boolean.FALSE, d.solar());
        assertNull(d.dailyCycle());

        // Rain sets only visibility 800; the other two fields, -3 and 0.4, fall back one by one to
        // built-in values.
        assertEquals(new ClimateConfig.Precipitation(800f, -3f, 0.4f), c.rain);
        // Thunder is absent altogether, so it equals the thunder of ClimateConfig.EMPTY.
        assertEquals(ClimateConfig.EMPTY.thunder, c.thunder);
        // wet_time is absent and falls back to 60, while the given dry_time of 100 is kept.
        assertEquals(60f, c.wetTime);
        assertEquals(100f, c.dryTime);
        // Water sets only mean_delta -1; its other three fields keep built-in values.
        assertEquals(new ClimateConfig.Water(-1f, 0.4f, 8f, 19f), c.water);

        // A dimension entry without its dimension key throws, whereas the entry with a malformed
        // dimension id was only dropped.
        assertThrows(RuntimeException.class,
                () -> ClimateConfig.parse(new StringReader("{\"dimensions\": [{\"sky\": \"open\"}]}")));
    }
}
