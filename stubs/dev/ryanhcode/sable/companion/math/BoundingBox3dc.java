// Stand-in for Sable's read-only double bounding box.
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

public record BoundingBox3dc(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

    public Vector3d center() {
        return new Vector3d((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5);
    }

    public Vector3d size() {
        return new Vector3d(maxX - minX, maxY - minY, maxZ - minZ);
    }
}
