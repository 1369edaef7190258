// Stand-in for Moonlight's EntityAngles: yaw/pitch in radians <-> rotation of +Z; yaw 0 looks along +Z, positive pitch looks down.
package net.mehvahdjukaar.moonlight.api.util.math;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public record EntityAngles(float pitchRad, float yawRad) {

    public static EntityAngles fromRadians(float pitchRad, float yawRad) {
        return new EntityAngles(pitchRad, yawRad);
    }

    /** Angles of the direction the rotation gives +Z; roll is dropped. */
    public static EntityAngles fromQuaternion(Quaternionfc q) {
        Vector3f f = q.transform(new Vector3f(0f, 0f, 1f));
        return new EntityAngles((float) Math.atan2(-f.y, Math.sqrt(f.x * f.x + f.z * f.z)),
                (float) Math.atan2(-f.x, f.z));
    }

    /** Yaw about -Y after pitch about +X: forward = (-sin yaw cos pitch, -sin pitch, cos yaw cos pitch). */
    public Quaternionf toQuaternion() {
        return new Quaternionf().rotationYXZ(-yawRad, pitchRad, 0f);
    }
}
