// Stand-in for Flywheel's VisualizationHelper (dev.engine_room.flywheel.lib.visualization): whether a block entity has a Flywheel visualizer.
package dev.engine_room.flywheel.lib.visualization;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class VisualizationHelper {
    /** Block entity types with a visualizer; the host registers them. */
    public static final Set<BlockEntityType<?>> VISUALIZED_TYPES = ConcurrentHashMap.newKeySet();

    private VisualizationHelper() {}

    public static boolean canVisualize(BlockEntity blockEntity) {
        return VISUALIZED_TYPES.contains(blockEntity.getType());
    }
}
