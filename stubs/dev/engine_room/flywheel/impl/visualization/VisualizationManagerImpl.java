// Stand-in for Flywheel's VisualizationManagerImpl (dev.engine_room.flywheel.impl.visualization): client levels are visualized.
package dev.engine_room.flywheel.impl.visualization;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class VisualizationManagerImpl implements VisualizationManager {

    public static boolean supportsVisualization(LevelAccessor level) {
        // Any client level passes in this stub, unlike Flywheel, which also returns false while no
        // backend is on.
        return level instanceof Level l && l.isClientSide();
    }
}
