// Stand-in for Minecraft's Camera (net.minecraft.client): position and the fluid it is in, set by the host.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 position = Vec3.ZERO;
    public FogType fluid = FogType.NONE;

    public Vec3 getPosition() {
        return position;
    }

    public FogType getFluidInCamera() {
        return fluid;
    }
}
