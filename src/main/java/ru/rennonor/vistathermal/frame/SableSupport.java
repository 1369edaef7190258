package ru.rennonor.vistathermal.frame;

import net.neoforged.fml.ModList;

/**
 * Whether Sable is present. It names no Sable type, so it can guard every path that does.
 */
public final class SableSupport {

    /** Null until the first call; the mod list does not change once the game is up. */
    private static Boolean loaded;

    private SableSupport() {}

    public static boolean isLoaded() {
        if (loaded == null) loaded = ModList.get().isLoaded("sable");
        return loaded;
    }
}
