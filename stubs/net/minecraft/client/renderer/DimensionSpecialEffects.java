// Stand-in for Minecraft's DimensionSpecialEffects (net.minecraft.client.renderer): the cloud height (NaN = no clouds).
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    private final float cloudHeight;

    public DimensionSpecialEffects(float cloudHeight) {
        this.cloudHeight = cloudHeight;
    }

    public float getCloudHeight() {
        return cloudHeight;
    }
}
