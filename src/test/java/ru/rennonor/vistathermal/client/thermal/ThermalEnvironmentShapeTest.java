/*
 * Pins the daily temperature curve that ThermalEnvironment computes over day-time ticks, as a
 * value from -1 (coldest) to 1 (warmest). It covers both the default curve and one with chosen
 * coldest and warmest hours. It checks the endpoints, the zero crossings midway, repetition over
 * whole days in both directions, and that no 10-tick step moves the curve by 0.005 or more.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ThermalEnvironmentShapeTest {

    /**
     * Tolerance for the curve values, which lie in -1..1.
     */
    static final double E = 1e-9;

    /** Day time (ticks) of an hour of the day: tick 0 is 06:00. */
    static long at(double hour) {
        // 1000 ticks per hour, offset by six hours: hour 14 gives (14 - 6) * 1000 = 8000, and hour
        // 0 gives -6000, which the shape must wrap like tick 18000.
        return Math.round((hour - 6) * 1000);
    }

    @Test
    void airIsColdestAtSixWarmestAtTwoAndSmoothAllDay() {
        assertEquals(-1, ThermalEnvironment.diurnalShape(at(6)), E);
        assertEquals(1, ThermalEnvironment.diurnalShape(at(14)), E);
        assertEquals(0, ThermalEnvironment.diurnalShape(at(10)), E);
        assertEquals(0, ThermalEnvironment.diurnalShape(at(22)), E);
        assertEquals(ThermalEnvironment.diurnalShape(at(6)), ThermalEnvironment.diurnalShape(at(6) - 24_000), E);
        assertEquals(ThermalEnvironment.diurnalShape(at(15)), ThermalEnvironment.diurnalShape(at(15) + 5 * 24_000L), E);
        for (long t = -24_000; t < 48_000; t += 10) {
            double step = Math.abs(ThermalEnvironment.diurnalShape(t + 10) - ThermalEnvironment.diurnalShape(t));
            assertTrue(step < 0.005, "jump at tick " + t);
        }
    }

    @Test
    void customHoursMoveTroughAndPeakAndWrapPastMidnight() {
        assertEquals(-1, ThermalEnvironment.dailyShape(at(8), 8, 19), E);
        assertEquals(1, ThermalEnvironment.dailyShape(at(19), 8, 19), E);
        // warmest before coldest: the rise runs through midnight
        assertEquals(-1, ThermalEnvironment.dailyShape(at(20), 20, 4), E);
        assertEquals(1, ThermalEnvironment.dailyShape(at(4), 20, 4), E);
        // Midnight lies halfway through the 20:00 to 04:00 rise, so the curve crosses zero there.
        assertEquals(0, ThermalEnvironment.dailyShape(at(0), 20, 4), E);
        // a rise of (almost) no time or a whole day falls back to twelve hours
        for (double warmest : new double[] {9.2, 8.8}) {
            // Either way the coldest hour stays at 9 and the warmest lands at 21, twelve hours
            // later.
            assertEquals(-1, ThermalEnvironment.dailyShape(at(9), 9, warmest), E);
            assertEquals(1, ThermalEnvironment.dailyShape(at(21), 9, warmest), E);
        }
    }
}
