// Stand-in for Moonlight's PostShadersHelper: (re)builds a composite post chain for a render target when its id changes.
package net.mehvahdjukaar.moonlight.api.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class PostShadersHelper {

    public enum Group {
        DEFAULT
    }

    private PostShadersHelper() {}

    /** Keeps {@code current} when it already is chain {@code id}, else builds chain {@code id}. */
    public static PostChain refreshComposite(@Nullable PostChain current, ResourceLocation id, Group group,
            RenderTarget target) {
        return current != null && current.getName().equals(id.toString()) ? current : new PostChain(id);
    }
}
