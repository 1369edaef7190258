package ru.rennonor.vistathermal.thermal;

import org.jetbrains.annotations.Nullable;

/**
 * Материальные классы блоков для тепловизора. Блоки распределяются по классам в
 * {@code thermal/materials.json}.
 */
public enum MaterialClass {
    NONE("none"),
    STONE("stone"),
    SOIL("soil"),
    SAND("sand"),
    WOOD("wood"),
    VEGETATION("vegetation"),
    WATER("water"),
    ICE("ice"),
    SNOW("snow"),
    GLASS("glass"),
    METAL("metal"),
    CLOTH("cloth"),
    LAVA("lava"),
    /** Блоки с собственной постоянной температурой ({@code temp}). */
    EMITTER("emitter"),
    SOUL("soul"),
    MAGMA("magma");

    public final String id;

    MaterialClass(String id) {
        this.id = id;
    }

    /**
     * Linear scan over the few constants; returns null for an unknown id so the caller can log and
     * skip.
     */
    public static @Nullable MaterialClass byId(String id) {
        for (MaterialClass c : values()) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }
}
