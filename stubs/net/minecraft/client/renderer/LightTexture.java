// Stand-in for Minecraft's LightTexture (net.minecraft.client.renderer): the full-bright packed light value; passed to the weather pass; binds its lightmap location on unit 2.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    private final ResourceLocation lightTextureLocation = ResourceLocation.withDefaultNamespace("light_map");

    public void turnOnLightLayer() {
        RenderSystem.setShaderTexture(2, lightTextureLocation);
    }
}
