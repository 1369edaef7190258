// Stand-in for Minecraft's FogType (net.minecraft.world.level.material): what the camera is submerged in.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
