/*
 * Wraps one server sub-level and derives its sid, centre, vertical extent and a target point from
 * its bounding box.
 */
package ru.rennonor.vistathermal.frame;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SableStructure {

    private final ServerSubLevel subLevel;

    SableStructure(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public String sid() {
        UUID id = subLevel.getUniqueId();
        return id != null ? id.toString() : "";
    }

    public Vec3 center() {
        Vector3d c = subLevel.boundingBox().center();
        return new Vec3(c.x(), c.y(), c.z());
    }

    /**
     * Returns {bottom, top} from the box centre and height. For example, centre y 70 and height 10
     * give {65, 75}.
     */
    public double[] boundsY() {
        BoundingBox3dc bb = subLevel.boundingBox();
        double cy = bb.center().y();
        double h = bb.size().y();
        return new double[] { cy - h * 0.5D, cy + h * 0.5D };
    }

    /**
     * Keeps the centre x and z and puts y at a fraction of the height. With bounds 65..75, frac
     * 0.25 gives 67.5, 0 the bottom and 1 the top.
     */
    public Vec3 aimPoint(double frac) {
        Vec3 c = center();
        double[] b = boundsY();
        return new Vec3(c.x, b[0] + (b[1] - b[0]) * frac, c.z);
    }

    public boolean isValid() {
        return !subLevel.isRemoved();
    }
}
