// Stand-in for Minecraft's PostPass (net.minecraft.client.renderer): one post effect from an input to an output target; sets the effect up, draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceProvider;

public class PostPass {
    private final EffectInstance effect;
    public final RenderTarget inTarget;
    public final RenderTarget outTarget;

    public PostPass(ResourceProvider provider, String name, RenderTarget inTarget, RenderTarget outTarget) throws IOException {
        this.effect = new EffectInstance(provider, name);
        this.inTarget = inTarget;
        this.outTarget = outTarget;
    }

    public void process(float partialTick) {
        effect.safeGetUniform("InSize").set((float) inTarget.width, (float) inTarget.height);
        effect.safeGetUniform("OutSize").set((float) outTarget.width, (float) outTarget.height);
        effect.safeGetUniform("Time").set(partialTick);
        effect.apply();
        // The full-screen quad into outTarget is not drawn here.
        effect.clear();
    }

    public EffectInstance getEffect() {
        return effect;
    }
}
