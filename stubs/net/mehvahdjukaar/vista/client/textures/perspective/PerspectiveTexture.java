// Stand-in for Vista's PerspectiveTexture: a feed texture tied to a broadcast UUID, drawn into its render target.
package net.mehvahdjukaar.vista.client.textures.perspective;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class PerspectiveTexture {
    private final UUID associatedUUID;
    private final RenderTarget renderTarget;

    public PerspectiveTexture(ResourceLocation res, int dummyWidth, int dummyHeight, UUID associatedUUID) {
        this.associatedUUID = associatedUUID;
        this.renderTarget = new RenderTarget(dummyWidth, dummyHeight);
    }

    public UUID getAssociatedUUID() {
        return associatedUUID;
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }
}
