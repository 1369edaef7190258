// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): the weather pass, counted instead of drawn.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public int weatherPasses;

    public void renderSnowAndRain(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) {
        weatherPasses++;
    }
}
