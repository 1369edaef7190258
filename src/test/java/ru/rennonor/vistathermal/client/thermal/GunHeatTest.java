/*
 * Tests GunHeat against a gun config loaded inline in the @BeforeAll method and replaced by a
 * null-source reload in the @AfterAll method. Sounds go in through hear and come out through
 * takeShots as grouped shots. plan picks the guns a shot heats, and its apply callback does the
 * heating. The heat arithmetic (addBody, addSpike, total and the two decays) is checked with
 * worked numbers. That config is static state shared by every test in the class, so the fixed
 * indices taken from it depend on the order of the sources list.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.thermal.HeatSourceConfig;

class GunHeatTest {
    /**
     * Entries in the order of the sources list: heavy, then heavy at half rate, heavy with a
     * negative rate_scale, light, ungrouped with rate_scale 3, a non-gun source, and the group
     * whose max_delta is 0.
     */
    static HeatSourceConfig.Entry heavy, slow, jammed, light, plain, engine, zero;

    @BeforeAll
    static void data() {
        // The heavy group sets every delta explicitly, light keeps the defaults and none has no
        // ceiling; the sound ids map cannon to heavy and light, rifle to light and mortar to
        // mortar, while t:bang is listed nowhere.
        ThermalData.reload(HeatSources::onRegisterReloadListeners, ("{shot_heat:60,shot_heat_max:350,"
                + "gun_sounds:[{mod:'t',sounds:['t:cannon'],groups:['heavy','light']},{mod:'t',sounds:['t:rifle'],groups:['light']},"
                + "{mod:'t',sounds:['t:mortar'],groups:['mortar']}],"
                + "gun_groups:{heavy:{shot_delta:10,spike_delta:40,max_delta:100,cooling:20,spike_time:2},light:{},none:{max_delta:0}},"
                + "sources:[{mod:'t',kind:'gun',group:'heavy'},{mod:'t',kind:'gun',group:'heavy',rate_scale:0.5},"
                + "{mod:'t',kind:'gun',group:'heavy',rate_scale:-1},{mod:'t',kind:'gun',group:'light'},"
                + "{mod:'t',kind:'gun',rate_scale:3},{mod:'t'},{mod:'t',kind:'gun',group:'none'}]}"));
        List<HeatSourceConfig.Entry> e = HeatSources.config().entries;
        heavy = e.get(0); slow = e.get(1); jammed = e.get(2); light = e.get(3); plain = e.get(4); engine = e.get(5); zero = e.get(6);
    }

    @AfterAll
    static void bundled() {
        // Reloading with a null source puts back the config that later test classes expect,
        // because the inline data above would otherwise stay loaded.
        ThermalData.reload(HeatSources::onRegisterReloadListeners, null);
    }

    static ResourceLocation id(String s) {
        return ResourceLocation.parse("t:" + s);
    }

    /**
     * Renders the drained shots as x@tick, then the sorted groups (left out when a shot has none),
     * then the sound paths; takeShots empties the queue, so a second call returns an empty string.
     */
    static String shots() {
        List<String> out = new ArrayList<>();
        for (GunHeat.ShotSounds s : GunHeat.takeShots()) {
            // A TreeSet sorts the groups so the string comparison does not depend on set iteration
            // order.
            out.add(s.x() + "@" + s.tick() + (s.groups() == null ? "" : new java.util.TreeSet<>(s.groups()))
                    + s.ids().stream().map(ResourceLocation::getPath).toList());
        }
        return String.join(" ", out);
    }

    @Test
    void soundsOfOneMuzzleAndTickMergeIntoOneShotOfTheirCommonGroups() {
        GunHeat.hear(id("cannon"), 0, 0, 0, 1);
        GunHeat.hear(id("rifle"), 0.3, 0, 0, 1);
        // 0.7 from the cannon at 0 is too far to join the shot, even though it is only 0.4 from
        // the rifle; it becomes its own shot, with no groups because bang is unknown.
        GunHeat.hear(id("bang"), 0.7, 0, 0, 1);      // near the rifle only: compared with the shot's first sound
        GunHeat.hear(id("cannon"), 0, 0, 0, 2);
        GunHeat.hear(id("mortar"), 9, 0, 0, 2);
        // Mortar and rifle share no group, so they stay two shots at x 9, and each one keeps its
        // own groups.
        GunHeat.hear(id("rifle"), 9, 0, 0, 2);       // no common group: each its own shot
        GunHeat.hear(id("bang"), 20, 0, 0, 2);
        // The unknown bang joins the mortar's shot and leaves its groups at [mortar].
        GunHeat.hear(id("mortar"), 20, 0, 0, 2);     // an unknown sound does not narrow
        assertEquals("0.0@1[light][cannon, rifle] 0.7@1[bang] 0.0@2[heavy, light][cannon] 9.0@2[mortar][mortar] "
                + "9.0@2[light][rifle] 20.0@2[mortar][bang, mortar]", shots());
        assertEquals("", shots());
        // 1100 sounds one block apart do not merge, so they queue 1100 separate shots, and
        // takeShots returns at most 1024 of them.
        for (int i = 0; i < 1100; i++) GunHeat.hear(id("rifle"), i, 0, 0, 3);
        assertEquals(1024, GunHeat.takeShots().size());
    }

    record Gun(BlockPos pos, HeatSourceConfig.Entry entry) {}

    /**
     * Runs plan at (x, 0.5, 0.5) with squared radius r2, records the reported squared distance in
     * dist2[0] and runs the shot's apply. It returns a map of each heated gun to its rate, or null
     * when no gun qualifies. The radius is compared in block units, while dist2 comes back
     * multiplied by the 4 passed here.
     */
    static Map<BlockPos, Float> fire(List<Gun> guns, Set<String> groups, double x, double r2, double[] dist2) {
        Map<BlockPos, Float> heated = new java.util.HashMap<>();
        GunHeat.Shot shot = GunHeat.plan(guns, Gun::pos, Gun::entry, groups, x, 0.5, 0.5, r2, 4, (g, rate) -> heated.put(g.pos, rate));
        if (shot == null) return null;
        dist2[0] = shot.dist2();
        shot.apply().run();
        return heated;
    }

    @Test
    void aShotHeatsTheWholeContiguousSameGroupLineOfTheNearestMatchingGun() {
        List<Gun> guns = new ArrayList<>();
        // A row at x 0..3 and a column at x 1 rising from (1,0,0) share that block; the light gun
        // at x 4 cuts the row off from the heavy gun at x 5.
        for (int x = 0; x < 4; x++) guns.add(new Gun(new BlockPos(x, 0, 0), heavy));
        for (int y = 1; y < 5; y++) guns.add(new Gun(new BlockPos(1, y, 0), heavy));
        guns.add(new Gun(new BlockPos(4, 0, 0), light));
        guns.add(new Gun(new BlockPos(5, 0, 0), heavy));
        guns.add(new Gun(new BlockPos(-1, 0, 0), engine));
        double[] d2 = new double[1];
        Set<String> h = Set.of("heavy");
        // From x -1 the nearest heavy gun is (0,0,0), 1.5 blocks away, so dist2 is 2.25 × 4 = 9;
        // the engine block at -1 is not a gun, and x 5 lies outside the contiguous line.
        assertEquals(Set.of(0, 1, 2, 3), fire(guns, h, -1, 64, d2).keySet().stream().map(BlockPos::getX).collect(java.util.stream.Collectors.toSet()));
        assertEquals(2.25 * 4, d2[0], 1e-9, "distance to the credited gun, in the caller's units");
        Map<BlockPos, Float> inside = fire(guns, h, 1.5, 64, d2);
        // At x 1.5 the point is inside (1,0,0); the column through it has 5 blocks (y 0..4)
        // against the row's 4.
        assertEquals(5, inside.size(), "inside a gun block: the longest line through it (vertical)");
        assertTrue(inside.keySet().stream().allMatch(p -> p.getX() == 1));
        assertEquals(Map.of(new BlockPos(4, 0, 0), 1f), fire(guns, Set.of("light"), -1, 64, d2));
        assertNull(fire(guns, Set.of("mortar"), -1, 64, d2));
        // 2.24 is just under the 2.25 squared distance to the nearest gun, so no shot; 2.25 itself
        // passes.
        assertNull(fire(guns, h, -1, 2.24, d2));
        assertNotNull(fire(guns, h, -1, 2.25, d2), "the radius is inclusive");

        guns.set(2, new Gun(new BlockPos(2, 0, 0), slow));
        // One half-rate member sets the rate of every gun in its line to 0.5.
        assertEquals(Set.of(0.5f), Set.copyOf(fire(guns, h, -1, 64, d2).values()), "the slowest member sets the rate");
        guns.set(2, new Gun(new BlockPos(2, 0, 0), jammed));
        // rate_scale -1 comes out as rate 0 for the whole line.
        assertEquals(Set.of(0f), Set.copyOf(fire(guns, h, -1, 64, d2).values()));
        List<Gun> lone = List.of(new Gun(BlockPos.ZERO, plain));
        assertNull(fire(lone, h, -1, 64, d2), "a gun without a group takes only unattributed shots");
        // A null group set is an unattributed shot, which the ungrouped gun takes at rate 1 even
        // though its rate_scale is 3.
        assertEquals(Map.of(BlockPos.ZERO, 1f), fire(lone, null, -1, 64, d2));
    }

    @Test
    void bodyHeatSaturatesSpikeAndTotalAreCappedAndBothDecay() {
        // addBody adds shot_delta × rate × (1 − current/max): 10 × 1 × (1 − 0/100) = 10, and 50 +
        // 10 × 0.5 × (1 − 50/100) = 52.5; at 150, above the ceiling, the value stays as it is.
        assertEquals(10, GunHeat.addBody(heavy, 0, 1), 1e-6);
        assertEquals(52.5f, GunHeat.addBody(heavy, 50, 0.5f), 1e-6);
        assertEquals(150, GunHeat.addBody(heavy, 150, 1), 1e-6);
        // With no group the shared shot_heat 60 and shot_heat_max 350 apply: 60 × (1 − 0/350) =
        // 60.
        assertEquals(60, GunHeat.addBody(plain, 0, 1), 1e-6, "no group: the shared shot_heat");
        assertEquals(7, GunHeat.addBody(zero, 7, 1), 1e-6, "no ceiling: no body heat");
        // 90 + 40 spike_delta = 130, capped at 100; an ungrouped gun gets no spike.
        assertEquals(100, GunHeat.addSpike(heavy, 90, 1), 1e-6);
        assertEquals(0, GunHeat.addSpike(plain, 0, 1), 1e-6);
        // 80 + 50 = 130, capped at 100.
        assertEquals(100, GunHeat.total(heavy, 80, 50), 1e-6);
        assertEquals(0, GunHeat.total(heavy, 0, 0));
        // WorldHeat.step is static and shared, so the test sets it to 1 and restores it in the
        // finally block.
        float step = WorldHeat.step;
        try {
            WorldHeat.step = 1f;
            // With step 1, body heat falls by exp(−1/cooling 20) and spike heat by
            // exp(−1/spike_time 2).
            assertEquals(10 * Math.exp(-1 / 20.0), GunHeat.decayBody(heavy, 10), 1e-5);
            assertEquals(10 * Math.exp(-1 / 2.0), GunHeat.decaySpike(heavy, 10), 1e-5);
            // 0.0101 × exp(−0.05) ≈ 0.0096, which is under 0.01 and so snaps to 0.
            assertEquals(0, GunHeat.decayBody(heavy, 0.0101f), "snapped to zero below 0.01");
        } finally {
            WorldHeat.step = step;
        }
    }
}
