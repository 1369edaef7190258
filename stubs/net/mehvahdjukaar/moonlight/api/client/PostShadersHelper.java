// Stand-in for Moonlight's PostShadersHelper: (re)builds a composite post chain for a render target when its id changes.
package net.mehvahdjukaar.moonlight.api.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public final class PostShadersHelper {

    public enum Group {
        DEFAULT
    }

    private PostShadersHelper() {}

    /** Keeps {@code current} when it already is chain {@code id}, else builds chain {@code id} on the target; null for no id or when it cannot be read. */
    @Nullable
    public static PostChain refreshComposite(@Nullable PostChain current, @Nullable ResourceLocation id, Group group,
            RenderTarget target) {
        if (id == null) return null;
        if (current != null && current.getName().equals(id.toString())) return current;
        try {
            return new PostChain(Minecraft.getInstance().getResourceManager(), target, id);
        } catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger("Moonlight").warn("Failed to load post chain {}: {}", id, e.toString());
            return null;
        }
    }
}
