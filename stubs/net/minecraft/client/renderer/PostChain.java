// Stand-in for Minecraft's PostChain (net.minecraft.client.renderer): a post effect chain known by its id.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class PostChain {
    private final ResourceLocation id;

    public PostChain(ResourceLocation id) {
        this.id = id;
    }

    public String getName() {
        return id.toString();
    }
}
