// Stand-in for Sable's read-only pose: plot -> world is position + orientation * (scale * (p - rotationPoint)).
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {

    Vector3d position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    Vector3d transformPosition(Vector3dc plot, Vector3d dest);

    Vector3d transformPositionInverse(Vector3dc world, Vector3d dest);

    /** Rotates a direction from plot axes to world axes. */
    Vector3d transformNormal(Vector3dc plot, Vector3d dest);

    default Vec3 transformPosition(Vec3 plot) {
        return vec3(transformPosition(new Vector3d(plot.x, plot.y, plot.z), new Vector3d()));
    }

    default Vec3 transformPositionInverse(Vec3 world) {
        return vec3(transformPositionInverse(new Vector3d(world.x, world.y, world.z), new Vector3d()));
    }

    default Vec3 transformNormal(Vec3 plot) {
        return vec3(transformNormal(new Vector3d(plot.x, plot.y, plot.z), new Vector3d()));
    }

    private static Vec3 vec3(Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
