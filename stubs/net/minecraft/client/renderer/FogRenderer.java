// Stand-in for Minecraft's FogRenderer (net.minecraft.client.renderer): only its fog mode type is named.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }
}
