// Stand-in for Vista's BroadcastManager: finds, in a level, the view finder sending a broadcast UUID.
package net.mehvahdjukaar.vista.common.broadcast;

import java.util.UUID;

import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class BroadcastManager {
    private final Level level;

    private BroadcastManager(Level level) {
        this.level = level;
    }

    public static BroadcastManager getInstance(Level level) {
        return new BroadcastManager(level);
    }

    /** The live view finder of the level broadcasting {@code id}, or null; only loaded ones exist here. */
    @Nullable
    public Object getBroadcast(UUID id, boolean loadedOnly) {
        for (BlockEntity be : level.blockEntities()) {
            if (be instanceof ViewFinderBlockEntity vf && !vf.isRemoved() && id.equals(vf.getBroadcastUUID())) return vf;
        }
        return null;
    }
}
