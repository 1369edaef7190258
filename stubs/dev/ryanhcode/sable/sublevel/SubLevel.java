// Stand-in for Sable's SubLevel: a structure with an id, a plot, a pose, a world bounding box and velocities the host sets.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class SubLevel {
    /** Blocks per second, world axes. */
    public final Vector3d latestLinearVelocity = new Vector3d();
    /** Radians per second about world axes through the pose position. */
    public final Vector3d latestAngularVelocity = new Vector3d();

    private final Level level;
    private final UUID uniqueId;
    private final LevelPlot plot;
    private final Pose3d logicalPose = new Pose3d();
    @Nullable
    private BoundingBox3dc boundingBox;
    private volatile boolean removed;

    public SubLevel(Level level, UUID uniqueId, LevelPlot plot) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plot = plot;
    }

    public Level getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** Plot -> world placement; mutable, the host moves the structure through it. */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    /** World-space bounds, as the host last set them. */
    @Nullable
    public BoundingBox3dc boundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(@Nullable BoundingBox3dc boundingBox) {
        this.boundingBox = boundingBox;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
