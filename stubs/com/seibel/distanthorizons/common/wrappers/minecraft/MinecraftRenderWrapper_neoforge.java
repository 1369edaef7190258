// Stand-in for Distant Horizons' Minecraft render wrapper (NeoForge): what DH reads of Minecraft's camera, target and options.
package com.seibel.distanthorizons.common.wrappers.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public class MinecraftRenderWrapper_neoforge {

    public Vec3 getCameraExactPosition() {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        return camera.getPosition();
    }

    public int getTargetFramebuffer() {
        return Minecraft.getInstance().getMainRenderTarget().frameBufferId;
    }

    public int getTargetFramebufferViewportWidth() {
        return Minecraft.getInstance().getMainRenderTarget().viewWidth;
    }

    public int getRenderDistance() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance();
    }

    public float[] getFogColor(float partialTicks) {
        return RenderSystem.getShaderFogColor().clone();
    }

    /** The main target keeps its depth in a renderbuffer here, so there is no depth texture: 0. */
    public int getGlDepthTextureId() {
        return 0;
    }
}
