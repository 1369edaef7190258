// Stand-in for Sable's per-level container of sub-levels; the host attaches one to a level and fills it.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class SubLevelContainer<S extends SubLevel> {
    private static final Map<Level, SubLevelContainer<?>> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final List<S> subLevels = new CopyOnWriteArrayList<>();

    /** The level's container (server or client kind, as attached), or null when the level has none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <C extends SubLevelContainer<?>> C getContainer(Level level) {
        return (C) CONTAINERS.get(level);
    }

    public static void attach(Level level, SubLevelContainer<?> container) {
        CONTAINERS.put(level, container);
    }

    public List<S> getAllSubLevels() {
        return subLevels;
    }

    public S add(S subLevel) {
        subLevels.add(subLevel);
        return subLevel;
    }

    /** Drops the sub-level and marks it removed, as when a structure is destroyed. */
    public void remove(S subLevel) {
        subLevels.remove(subLevel);
        subLevel.markRemoved();
    }

    /** True when the chunk lies in the plot of any sub-level here. */
    public boolean inBounds(ChunkPos pos) {
        for (S sl : subLevels) if (sl.getPlot().contains(pos)) return true;
        return false;
    }
}
