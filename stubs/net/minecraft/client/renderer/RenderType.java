// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer): the shared solid and translucent layers; translucent blends.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

public class RenderType extends RenderStateShard {
    /**
     * Each layer only turns blending on or off, while the game's layers also set their shader,
     * texture and lightmap.
     */
    private static final RenderType SOLID = new RenderType("solid", RenderSystem::disableBlend, () -> {});
    private static final RenderType TRANSLUCENT = new RenderType("translucent", RenderSystem::enableBlend, RenderSystem::disableBlend);

    public RenderType(String name, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }
}
