/*
 * Builds a NeoForge config spec in a static initializer: every value sits in one "thermal"
 * section, each has a default and, for numbers, an inclusive accepted range, and SPEC is built
 * only after all values are defined. The static handles are how other code reads these values once
 * the config is loaded.
 */
package ru.rennonor.vistathermal;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-side tunables (CLIENT config: per-player, not synchronised to the server). */
public final class ThermalConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.DoubleValue AERO_MIN_SPEED;
    public static final ModConfigSpec.DoubleValue AERO_HEAT_TIME;
    public static final ModConfigSpec.DoubleValue AERO_COOL_TIME;
    public static final ModConfigSpec.DoubleValue SLOW_COOLING_SCALE;
    public static final ModConfigSpec.BooleanValue REDRAW_HOT_PARTS;
    public static final ModConfigSpec.BooleanValue AUTO_GAIN;
    public static final ModConfigSpec.DoubleValue GAIN_LEVEL;
    public static final ModConfigSpec.DoubleValue GAIN_SPAN;
    public static final ModConfigSpec.IntValue CLASS_VOLUME_SECTIONS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // push opens the "thermal" section and the pop before build closes it, so every key
        // defined in between is stored as thermal.<key>.
        b.comment("Thermal view").push("thermal");
        // With the default 70 and the 15 % fade-in the key's comment describes, heating starts at
        // 70 m/s and reaches full strength at about 80.5 m/s (70 × 1.15).
        AERO_MIN_SPEED = b
                .comment("Sable structures slower than this (m/s = blocks/s) get no aerodynamic heating at all.",
                        "Above it the heating fades in over the next 15 % of speed.")
                .defineInRange("aeroMinSpeed", 70.0, 0.0, 5000.0);
        AERO_HEAT_TIME = b
                .comment("Seconds for the skin to warm up towards its aerodynamic temperature (time constant).")
                .defineInRange("aeroHeatTime", 8.0, 0.1, 3600.0);
        // The default cooling constant of 120 s is fifteen times the 8 s heating constant, so skin
        // heats quickly in flight and takes much longer to cool.
        AERO_COOL_TIME = b
                .comment("Seconds for the skin to cool down after fast flight (time constant). Slower than heating.")
                .defineInRange("aeroCoolTime", 120.0, 0.1, 3600.0);
        // The upper bound is 1, so this setting can only shorten the realistic cooling times, down
        // to a hundredth of them at the minimum 0.01.
        SLOW_COOLING_SCALE = b
                .comment("Scale of the slow cooling times: running gear after movement, the hull around engines and gun barrels",
                        "after firing (1 = realistic: tens of minutes for running gear and tank guns). Lower values make them cool down faster.")
                .defineInRange("slowCoolingScale", 1.0, 0.01, 1.0);
        REDRAW_HOT_PARTS = b
                .comment("Redraw hot moving parts that Flywheel draws (engines, shafts, propellers) with their temperature.",
                        "Turn off if a mod's block entities show up in the wrong place in the thermal view.")
                .define("redrawHotParts", true);
        // Off by default, so the fixed window from gainLevel and gainSpan applies unless a
        // computer overrides it per camera.
        AUTO_GAIN = b
                .comment("Automatic gain control: the brightness is stretched over the temperatures of the current scene.",
                        "When off, a fixed temperature window (gainLevel, gainSpan) is shown, so a hot desert looks bright",
                        "and a snowfield dark. A computer can override this per camera (setAutoGain, setGain).")
                .define("autoGain", false);
        // With the defaults 288 and 50 the window runs from 263 K to 313 K, about −10 °C to 40 °C.
        GAIN_LEVEL = b
                .comment("Centre of the fixed display window, K (273.15 K = 0 °C).")
                .defineInRange("gainLevel", 288.0, 1.0, 2000.0);
        GAIN_SPAN = b
                .comment("Width of the fixed display window, K. Temperatures below the window are black, above it white.")
                .defineInRange("gainSpan", 50.0, 1.0, 1000.0);
        // At 2 KB per section the default 16384 is 32 MB and the maximum 65024 about 127 MB; both
        // bounds, 8 × 512 and 127 × 512, already sit on the 512 multiple the value is rounded to.
        CLASS_VOLUME_SECTIONS = b
                .comment("Number of 16x16x16 sections with mixed blocks whose material is kept per block on the GPU (2 KB each;",
                        "16384 = 32 MB). Beyond it distant sections use the colour estimate. The Nether at a render distance of 32",
                        "needs about 40000. Rounded down to a multiple of 512; applied when a world or dimension is entered.")
                .defineInRange("classVolumeSections", 16384, 4096, 65024);
        b.pop();
        SPEC = b.build();
    }

    private ThermalConfig() {}
}
