/*
 * Tests ThermalPhysics against an independent layer-by-layer standard atmosphere and against the
 * heat balance of a wall in moving air. The altitude read back from a pressure ratio must land
 * within 2 m at every kilometre up to 86 km, and the temperature must match within 1e-6 K. Inputs
 * below sea level, above 86 km, or with a pressure ratio out of range are clamped. The wall
 * temperature must rise with speed, stay below the recovery temperature, and make convective gain
 * equal radiative loss.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ThermalPhysicsTest {

    // The 1976 standard atmosphere up to 86 km: layer bases (m) and lapse rates (K/m).
    static final double[] H = {0, 11_000, 20_000, 32_000, 47_000, 51_000, 71_000, 86_000};
    /**
     * Seven lapse rates for the seven layers between the eight bases; the loop stops before it
     * reads past the last base.
     */
    static final double[] L = {-0.0065, 0, 0.001, 0.0028, 0, -0.0028, -0.002};
    /**
     * Specific gas constant of dry air in J/(kg·K) and standard gravity in m/s².
     */
    static final double R = 287.05, G = 9.80665;

    /** Temperature and pressure at h, integrated layer by layer from sea level. */
    static double[] atmosphere(double h) {
        double t = 288.15, p = 101_325;
        // Each layer runs from its base to the next base or to h, whichever is lower. At h = 15000
        // the first layer adds 11000 m at -0.0065 K/m, giving 216.65 K, and the isothermal second
        // layer adds the other 4000 m.
        for (int i = 0; i < L.length && h > H[i]; i++) {
            double dh = Math.min(h, H[i + 1]) - H[i], t1 = t + L[i] * dh;
            // Isothermal layers use the exponential form; layers with a lapse rate use the power
            // law of the temperature ratio.
            p *= L[i] == 0 ? Math.exp(-G * dh / (R * t)) : Math.pow(t1 / t, -G / (R * L[i]));
            t = t1;
        }
        return new double[] {t, p};
    }

    @Test
    void altitudeAndTemperatureFollowTheStandardAtmosphereThroughEveryLayer() {
        for (double h = 0; h <= 86_000; h += 1_000) {
            double[] tp = atmosphere(h);
            assertEquals(h, ThermalPhysics.altitudeFromPressure(tp[1] / ThermalPhysics.P0), 2.0, "altitude at " + h);
            assertEquals(tp[0], ThermalPhysics.isaTemperature(h), 1e-6, "temperature at " + h);
        }
        // A ratio above 1 clamps to sea level, and a ratio of zero or below clamps to the 86 km
        // ceiling.
        assertEquals(0.0, ThermalPhysics.altitudeFromPressure(1.3));
        assertEquals(86_000.0, ThermalPhysics.altitudeFromPressure(0.0));
        assertEquals(86_000.0, ThermalPhysics.altitudeFromPressure(-1.0));
        assertEquals(288.15, ThermalPhysics.isaTemperature(-500), 1e-9);
        assertEquals(atmosphere(86_000)[0], ThermalPhysics.isaTemperature(1e6), 1e-9);
    }

    @Test
    void wallTemperatureBalancesConvectionAgainstRadiation() {
        assertEquals(250.0, ThermalPhysics.wallTemperature(0.9, 1, 250, 1));
        double air = 288.15, last = air;
        for (double v : new double[] {50, 200, 340, 700}) {
            double tw = ThermalPhysics.wallTemperature(v, 1, air, 1);
            double mach = v / ThermalPhysics.speedOfSound(air);
            // Recovery temperature with a recovery factor of 0.89 and (γ - 1) / 2 = 0.2 for air.
            // At 340 m/s, about Mach 1, it is 288.15 * 1.178 ≈ 339 K.
            double recovery = air * (1 + 0.89 * 0.2 * mach * mach);
            // The convective coefficient grows with mass flux to the 0.8 power.
            double h = 3.0 * Math.pow(ThermalPhysics.density(1, air) * v, 0.8);
            // Grey-body radiation with emissivity 0.8 against surroundings at air temperature.
            double loss = 0.8 * 5.670374e-8 * (Math.pow(tw, 4) - Math.pow(air, 4));
            assertTrue(tw > last && tw < recovery, v + " m/s: " + tw);
            // The tolerance scales with h and the recovery temperature, since both sides of the
            // balance grow with speed.
            assertEquals(h * (recovery - tw), loss, 1e-6 * h * recovery, "balance at " + v + " m/s");
            last = tw;
        }
        assertTrue(ThermalPhysics.wallTemperature(340, 0.05, air, 1) < ThermalPhysics.wallTemperature(340, 1, air, 1),
                "thin air convects less");
        assertEquals(340.29, ThermalPhysics.speedOfSound(288.15), 0.01);
        assertEquals(1.225, ThermalPhysics.density(1, 288.15), 1e-3);
    }
}
