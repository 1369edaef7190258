// Stand-in for Flywheel's VisualizationManager API (dev.engine_room.flywheel.api.visualization): asks the implementation.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.world.level.LevelAccessor;

public interface VisualizationManager {

    static boolean supportsVisualization(LevelAccessor level) {
        return VisualizationManagerImpl.supportsVisualization(level);
    }
}
