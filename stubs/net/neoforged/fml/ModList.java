// Stand-in for FML's ModList (net.neoforged.fml): answers from the mods the host declares.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /** Host: replaces the loaded mods. */
    public static synchronized void setMods(ModContainer... containers) {
        INSTANCE.mods.clear();
        for (ModContainer c : containers) INSTANCE.mods.put(c.getModId(), c);
    }

    public synchronized boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
