/*
 * Gives a camera block a reference frame that follows a Sable sub-level: position comes from the
 * centre of the sub-level's bounding box, rotation from its logical pose, velocity from its latest
 * linear velocity. Owner and rawPos are optional. The one-argument constructor leaves both null,
 * and then syncToCLients and makeNetworkTarget throw UnsupportedOperationException. Only frames
 * built with the three-argument constructor can send aim or build a network target. Both validity
 * checks depend only on whether the sub-level has been removed.
 */
package ru.rennonor.vistathermal.frame;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.mehvahdjukaar.moonlight.api.misc.TileOrEntityTarget;
import net.mehvahdjukaar.vista.common.view_finder.ReferenceFrame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3d;

import ru.rennonor.vistathermal.network.CameraNetwork;

/**
 * {@link ReferenceFrame} for a camera block locked to a Sable sub-level.
 */
public final class SableReferenceFrame implements ReferenceFrame {
    private final ServerSubLevel subLevel;
    /** BlockEntity этой камеры — для makeNetworkTarget */
    @Nullable
    private final BlockEntity owner;
    /** Позиция блока камеры — для отправки aim на клиент */
    @Nullable
    private final BlockPos rawPos;

    public SableReferenceFrame(ServerSubLevel subLevel) {
        this(subLevel, null, null);
    }

    public SableReferenceFrame(ServerSubLevel subLevel, @Nullable BlockEntity owner, @Nullable BlockPos rawPos) {
        this.subLevel = subLevel;
        this.owner = owner;
        this.rawPos = rawPos;
    }

    public ServerSubLevel subLevel() {
        return subLevel;
    }

    /** Позиция блока камеры, если задана */
    @Nullable
    public BlockPos rawBlockPos() {
        return rawPos;
    }

    /**
     * Sends the camera's local rotation, zoom and lock state for the block at rawPos through
     * CameraNetwork.sendAim, and requires rawPos to be set.
     */
    public void syncToCLients(ServerLevel level, Quaternionf localRot, int zoom, boolean locked) {
        if (rawPos == null) {
            throw new UnsupportedOperationException(
                    "SableReferenceFrame без rawPos — syncToCLients только для рамы, на которой стоит сама камера");
        }
        CameraNetwork.sendAim(level, rawPos, localRot, zoom, locked);
    }

    /** Центр bounding box'а под-уровня. */
    public Vec3 position(float partialTicks) {
        // partialTicks is unused, so there is no interpolation and the box's current centre is
        // returned on every call.
        BoundingBox3dc bb = subLevel.boundingBox();
        Vector3d c = bb.center();
        return new Vec3(c.x(), c.y(), c.z());
    }

    /**
     * Returns {yMin, yMax} as the centre Y plus or minus half the box height. For example, centre
     * 70 and height 10 give {65, 75}.
     */
    public double[] boundsY() {
        BoundingBox3dc bb = subLevel.boundingBox();
        double cy = bb.center().y();
        double h = bb.size().y();
        double yMin = cy - h * 0.5;
        double yMax = cy + h * 0.5;
        return new double[]{yMin, yMax};
    }

    public Vec3 aimPoint(float partialTicks, double frac) {
        Vec3 c = position(partialTicks);
        double[] b = boundsY();
        // frac picks a height between the box's bottom (0) and top (1), while X and Z stay at the
        // centre. With bounds 65..75 and frac 0.3 the Y is 68. Values outside 0..1 land outside
        // the box.
        return new Vec3(c.x, b[0] + (b[1] - b[0]) * frac, c.z);
    }

    @Override
    public Quaternionf getRotation(float partialTicks) {
        Pose3dc pose = subLevel.logicalPose();
        Quaterniondc q = pose.orientation();
        // The sub-level's double-precision orientation is narrowed to a float quaternion, and
        // partialTicks is ignored.
        return new Quaternionf((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w());
    }

    public Vec3 velocity() {
        // A new Vec3 is built from the sub-level's latestLinearVelocity on each call.
        Vector3d v = subLevel.latestLinearVelocity;
        return new Vec3(v.x, v.y, v.z);
    }

    public boolean isStillValid(Player player) {
        // The player argument is not used, so validity is the same for every player.
        return !subLevel.isRemoved();
    }

    public TileOrEntityTarget makeNetworkTarget() {
        if (owner == null) {
            throw new UnsupportedOperationException(
                    "SableReferenceFrame без owner — makeNetworkTarget только для рамы, на которой стоит сама камера");
        }
        return TileOrEntityTarget.of(owner);
    }

    public boolean isValid() {
        return !subLevel.isRemoved();
    }

}
