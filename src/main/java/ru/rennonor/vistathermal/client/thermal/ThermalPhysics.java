package ru.rennonor.vistathermal.client.thermal;

/**
 * Standard atmosphere and convective heating equations.
 */
public final class ThermalPhysics {

    private ThermalPhysics() {}

    /** Sea-level standard pressure in Pa. */
    public static final double P0 = 101_325.0;
    /** Standard sea-level temperature, the Standard Atmosphere baseline. */
    public static final double T0 = 288.15;

    private static final double R = 287.05;   // specific gas constant, m^2/(s^2*K)
    private static final double G = 9.80665;  // standard gravity, m/s^2
    private static final double GAMMA = 1.4;  // ratio of specific heats for dry air

    private static final double SIGMA = 5.670374e-8;     // Stefan-Boltzmann constant
    private static final double RECOVERY = 0.89;         // boundary-layer temperature recovery factor
    private static final double WALL_EMISSIVITY = 0.8;
    private static final double H_COEF = 3.0;            // convective coefficient scale

    /**
     * The standard atmosphere as layer breakpoints with their base temperatures, lapse rates
     * and base pressures in Pa.
     */
    private static final double[] BASE_H = {0.0, 11_000.0, 20_000.0, 32_000.0, 47_000.0,
            51_000.0, 71_000.0, 86_000.0};
    private static final double[] BASE_T = {288.15, 216.65, 216.65, 228.65, 270.65, 270.65,
            214.65, 186.87};
    private static final double[] LAPSE = {-0.0065, 0.0, 0.0010, 0.0028, 0.0,
            -0.0028, -0.0020, 0.0};
    private static final double[] BASE_P = {101_325.0, 22_632.1, 5_474.89, 868.019, 110.906,
            66.9389, 3.95642, 0.3734};

    /**
     * Altitude in meters from a pressure ratio against sea level. Inverts the hypsometric
     * equation layer by layer through the standard atmosphere and clamps to the top of the table.
     */
    public static double altitudeFromPressure(double ratio) {
        // The floor on the ratio keeps the logarithm finite at zero or negative input.
        double p = Math.max(ratio, 1.0e-7) * P0;
        // Pressure at or above sea level gives altitude 0, never negative.
        if (p >= P0) {
            return 0.0;
        }
        for (int i = 0; i < BASE_H.length - 1; i++) {
            // Picks the first layer whose top pressure is below p; the last layer takes everything
            // lower.
            if (p > BASE_P[i + 1] || i == BASE_H.length - 2) {
                double pb = BASE_P[i];
                double tb = BASE_T[i];
                double l = LAPSE[i];
                // Isothermal layers use the exponential form, others the power law; dividing by a
                // zero lapse would fail.
                double h = l == 0.0
                        ? BASE_H[i] - R * tb / G * Math.log(p / pb)
                        : BASE_H[i] + tb / l * (Math.pow(p / pb, -R * l / G) - 1.0);
                // Result clamped to 86 km, the top of the table.
                return Math.min(h, BASE_H[BASE_H.length - 1]);
            }
        }
        return BASE_H[BASE_H.length - 1];
    }

    /** The standard atmosphere temperature at an altitude. */
    public static double isaTemperature(double h) {
        // Altitude clamped into 0..86000 m before lookup.
        h = Math.max(0.0, Math.min(h, BASE_H[BASE_H.length - 1]));
        for (int i = BASE_H.length - 2; i >= 0; i--) {
            if (h >= BASE_H[i]) {
                return BASE_T[i] + LAPSE[i] * (h - BASE_H[i]);
            }
        }
        return T0;
    }

    /** Air density in kg/m^3 from a pressure ratio against sea level and a static temperature, via the ideal gas law. */
    public static double density(double pressureRatio, double tempK) {
        // Temperature floored at 100 K to avoid division by zero or negative density.
        return pressureRatio * P0 / (R * Math.max(tempK, 100.0));
    }

    /** Local speed of sound in m/s from a static temperature, {@code sqrt(gamma * R * T)}. */
    public static double speedOfSound(double tempK) {
        return Math.sqrt(GAMMA * R * Math.max(tempK, 100.0));
    }

    /**
     * Equilibrium wall temperature of a body moving through still air at a given true speed. Convective
     * heat gain balances radiative loss when {@code h * (T_r - T_w) = eps * sigma * (T_w^4 - T_atm^4)};
     * the root is found by bisection between the air temperature and the recovery temperature.
     */
    public static double wallTemperature(double speed, double pressureRatio, double airTemp, double hMult) {
        // Below 1 m/s the wall is taken as air temperature.
        if (speed < 1.0) {
            return airTemp;
        }
        double mach = speed / speedOfSound(airTemp);
        // Recovery temperature; at Mach 1 in 288.15 K air, 288.15 * (1 + 0.89*0.2) = about 339.4
        // K.
        double recovery = airTemp * (1.0 + RECOVERY * (GAMMA - 1.0) * 0.5 * mach * mach);

        // Convection scales with mass flux to the 0.8 power.
        double convective = hMult * H_COEF
                * Math.pow(density(pressureRatio, airTemp) * speed, 0.8);
        if (convective <= 1.0e-9) {
            return airTemp;
        }

        // The root lies between air and recovery temperature: gain minus loss is positive at the
        // low end and not positive at the high end.
        double lo = airTemp;
        double hi = recovery;
        double airFourth = Math.pow(airTemp, 4.0);
        // Forty halvings shrink the bracket by about 1e12, far below 1 K.
        for (int i = 0; i < 40; i++) {
            double mid = 0.5 * (lo + hi);
            double gain = convective * (recovery - mid);
            double loss = WALL_EMISSIVITY * SIGMA * (Math.pow(mid, 4.0) - airFourth);
            if (gain > loss) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return 0.5 * (lo + hi);
    }
}
