// Stand-in for Minecraft's LightTexture (net.minecraft.client.renderer): passed to the weather pass; binds its lightmap location on unit 2.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

public class LightTexture {
    private final ResourceLocation lightTextureLocation = ResourceLocation.withDefaultNamespace("light_map");

    public void turnOnLightLayer() {
        RenderSystem.setShaderTexture(2, lightTextureLocation);
    }
}
