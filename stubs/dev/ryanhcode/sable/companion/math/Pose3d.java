// Stand-in for Sable's mutable pose (identity by default); real transform maths.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1.0);

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vector3d scale() {
        return scale;
    }

    @Override
    public Vector3d transformPosition(Vector3dc plot, Vector3d dest) {
        return orientation.transform(dest.set(plot).sub(rotationPoint).mul(scale)).add(position);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        return orientation.transformInverse(dest.set(world).sub(position)).div(scale).add(rotationPoint);
    }

    @Override
    public Vector3d transformNormal(Vector3dc plot, Vector3d dest) {
        return orientation.transform(dest.set(plot));
    }
}
