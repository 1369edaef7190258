// Stand-in for Vista's LiveFeedTexture: a perspective texture whose look is a post chain composited by Moonlight.
package net.mehvahdjukaar.vista.client.textures.perspective;

import java.util.Objects;
import java.util.UUID;

import net.mehvahdjukaar.moonlight.api.client.PostShadersHelper;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class LiveFeedTexture extends PerspectiveTexture {
    @Nullable
    private ResourceLocation postChainId;
    @Nullable
    private PostChain postChain;

    public LiveFeedTexture(ResourceLocation res, int width, int height, UUID associatedUUID) {
        super(res, width, height, associatedUUID);
    }

    /** Selects the feed's effect; true (and the composite rebuilt) only when it changed. */
    public boolean setPostChain(@Nullable ResourceLocation newPostChainId) {
        if (Objects.equals(newPostChainId, postChainId)) return false;
        postChainId = newPostChainId;
        recomputePostChain();
        return true;
    }

    /** Vista's own feed effects are not modelled here: with no effect chosen the feed has no post chain. */
    protected void recomputePostChain() {
        postChain = PostShadersHelper.refreshComposite(postChain, postChainId,
                PostShadersHelper.Group.DEFAULT, getRenderTarget());
    }

    @Nullable
    public PostChain getPostChain() {
        return postChain;
    }
}
