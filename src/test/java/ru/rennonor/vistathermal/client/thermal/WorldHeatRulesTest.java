/*
 * Checks the pure rules of WorldHeat against closed-form expectations. These are exponential
 * easing toward a target with separate warm-up and cool-down time constants, and the source and
 * hull time constants from a parsed heat source entry under a temporary step and cooling scale. It
 * also checks how combine keeps the strongest warm and cold contributions after distance falloff,
 * and how spreadScale shrinks the spread in cold or wind. The global step and config value are
 * restored in finally.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.ThermalConfig;
import ru.rennonor.vistathermal.thermal.HeatSourceConfig;

class WorldHeatRulesTest {

    static float eased(float from, float to, double dt, double tau) {
        // First-order easing over dt seconds with time constant tau closes 1 - e^(-dt/tau) of the
        // gap.
        return (float) (from + (to - from) * (1 - Math.exp(-dt / tau)));
    }

    @Test
    void heatRisesWithWarmupAndFallsWithTheSlowerCooldown() {
        assertEquals(eased(0, 10, 0.05, 1), WorldHeat.approach(0, 10, 0.05f, 1, 100), 1e-5);
        // Falling toward zero uses the slower cooldown of 100; rising uses the warmup of 1.
        assertEquals(eased(10, 0, 0.05, 100), WorldHeat.approach(10, 0, 0.05f, 1, 100), 1e-5);
        // Growing colder, from -2 to -10, moves away from zero, so it takes the warmup constant
        // just as heating does.
        assertEquals(eased(-2, -10, 0.05, 1), WorldHeat.approach(-2, -10, 0.05f, 1, 100), 1e-5, "cold grows too");
        // With both constants at or below zero the floor of 0.05 s applies, so a 1 s step closes
        // all but e^-20 of the gap.
        assertEquals(eased(0, 10, 1, 0.05), WorldHeat.approach(0, 10, 1f, 0f, -3f), 1e-5, "tau floored at 0.05 s");

        HeatSourceConfig.Entry gear = HeatSourceConfig.parse(new StringReader(
                "{sources:[{mod:'t',kind:'running_gear',cooldown:100,warmup:2,soak_time:10}]}")).entries.get(0);
        float step = WorldHeat.step;
        double scale = ThermalConfig.SLOW_COOLING_SCALE.get();
        try {
            WorldHeat.step = 1f;
            ThermalConfig.SLOW_COOLING_SCALE.set(0.5);
            // With SLOW_COOLING_SCALE at 0.5 the source's cooldown of 100 becomes 50, while the
            // warmup of 2 is not scaled.
            assertEquals(eased(10, 0, 1, 50), WorldHeat.approachSource(10, 0, gear), 1e-5);
            assertEquals(eased(0, 10, 1, 2), WorldHeat.approachSource(0, 10, gear), 1e-5);
            // The hull eases with constants tied to soak_time 10: 15 when cooling and 10 when
            // warming.
            assertEquals(eased(10, 0, 1, 15), WorldHeat.approachHull(10, 0, gear), 1e-5);
            assertEquals(eased(0, 10, 1, 10), WorldHeat.approachHull(0, 10, gear), 1e-5);
        } finally {
            WorldHeat.step = step;
            ThermalConfig.SLOW_COOLING_SCALE.set(scale);
        }
    }

    @Test
    void spreadKeepsTheStrongestWarmAndColdApartAndShrinksInColdOrWind() {
        float[] acc = new float[2];
        WorldHeat.combine(acc, 10, 2, 2);
        WorldHeat.combine(acc, 3, 0, 2);
        WorldHeat.combine(acc, -6, 2, 2);
        WorldHeat.combine(acc, -3, 0, 2);
        // Warm 10 at distance 2 with spread 2 falls to 10·e^-1 ≈ 3.68 and beats 3 at distance 0.
        // Cold -6 falls to about -2.21, so -3 at distance 0 wins.
        assertArrayEquals(new float[] {(float) (10 * Math.exp(-1)), -3}, acc, 1e-5f);
        WorldHeat.combine(acc, 0.29f, 0, 1);
        WorldHeat.combine(acc, 100, 8.01, 2);
        WorldHeat.combine(acc, -100, 8.01, 2);
        assertArrayEquals(new float[] {(float) (10 * Math.exp(-1)), -3}, acc, 1e-5f, "too weak or too far");

        assertEquals(1f, WorldHeat.spreadScale(300, 0), 1e-6);
        // Cold air at 268 K and a wind of 6 each shrink the spread: neither gives 1, one gives
        // 1/√2, and both give 1/√3.
        assertEquals(1 / Math.sqrt(2), WorldHeat.spreadScale(268, 0), 1e-6);
        assertEquals(1 / Math.sqrt(2), WorldHeat.spreadScale(293, 6), 1e-6);
        assertEquals(1 / Math.sqrt(3), WorldHeat.spreadScale(268, 6), 1e-6);
    }
}
