// Stand-in for Sable's entry point (dev.ryanhcode.sable): finds the sub-level holding a position and point velocities.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class Sable {
    public static final Sable HELPER = new Sable();

    private Sable() {}

    /** The live sub-level whose plot holds the block, or null. */
    @Nullable
    public SubLevel getContaining(Level level, BlockPos pos) {
        SubLevelContainer<?> container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        ChunkPos chunk = new ChunkPos(pos);
        for (SubLevel sl : container.getAllSubLevels()) {
            if (!sl.isRemoved() && sl.getPlot().contains(chunk)) return sl;
        }
        return null;
    }

    /** World velocity (blocks/s) of a point given in plot coordinates: linear + angular x lever arm; zero outside sub-levels. */
    public Vector3d getVelocity(Level level, Vector3dc plotPoint, Vector3d dest) {
        SubLevel sl = getContaining(level, new BlockPos((int) Math.floor(plotPoint.x()),
                (int) Math.floor(plotPoint.y()), (int) Math.floor(plotPoint.z())));
        if (sl == null) return dest.zero();
        Pose3d pose = sl.logicalPose();
        Vector3d arm = pose.transformPosition(plotPoint, new Vector3d()).sub(pose.position());
        return sl.latestAngularVelocity.cross(arm, dest).add(sl.latestLinearVelocity);
    }
}
