// Stand-in for Minecraft's LightTexture (net.minecraft.client.renderer): only passed to the weather pass.
package net.minecraft.client.renderer;

public class LightTexture {
}
