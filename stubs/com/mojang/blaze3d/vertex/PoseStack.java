// Stand-in for Blaze3D's PoseStack (com.mojang.blaze3d.vertex): one pose (position and normal matrices).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }

    /**
     * Unlike Minecraft's PoseStack, nothing pushes or pops this pose.
     */
    private final Pose last = new Pose();

    public Pose last() {
        return last;
    }

    public void setIdentity() {
        last.pose.identity();
        last.normal.identity();
    }
}
