/*
 * setPostChain re-reads the thermal status from the broadcaster each time. Only a change is stored
 * in rennonor$thermal and queues a recompute. That recompute's first refreshComposite call then
 * gets its post chain id swapped according to the stored flag.
 */
package ru.rennonor.vistathermal.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import net.mehvahdjukaar.vista.client.textures.perspective.LiveFeedTexture;
import net.mehvahdjukaar.vista.client.textures.perspective.PerspectiveTexture;
import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * Tracks whether the feed's broadcaster is a thermal view finder. When that status
 * changes on {@code setPostChain}, the post chain is recomputed on the render thread,
 * and while thermal the composite uses the thermal chain instead of vista's.
 */
@Mixin(value = LiveFeedTexture.class, remap = false)
public abstract class LiveFeedTextureMixin extends PerspectiveTexture {

    /**
     * Last resolved thermal status for this texture. It starts false, so the first setPostChain on
     * a thermal broadcaster triggers a recompute.
     */
    @Unique
    private boolean rennonor$thermal = false;

    @Shadow
    protected abstract void recomputePostChain();

    /**
     * Exists only so the class compiles against PerspectiveTexture's constructor.
     */
    protected LiveFeedTextureMixin(ResourceLocation res, int dummyWidth, int dummyHeight,
            UUID associatedUUID) {
        super(res, dummyWidth, dummyHeight, associatedUUID);
    }

    @Inject(method = "setPostChain", at = @At("HEAD"))
    private void rennonor$trackThermal(@Nullable ResourceLocation newPostChainId,
            CallbackInfoReturnable<Boolean> cir) {
        // Resolved on every setPostChain call whatever newPostChainId is. The injection does not
        // cancel, so vista's own setPostChain still runs afterwards.
        boolean now = rennonor$resolveThermal();
        if (now != rennonor$thermal) {
            rennonor$thermal = now;
            // recomputePostChain is queued through RenderSystem to run on the render thread, not
            // called inline. Repeated calls with an unchanged status queue nothing.
            RenderSystem.recordRenderCall(this::recomputePostChain);
        }
    }

    /**
     * Replaces argument index 1, the ResourceLocation, of the first refreshComposite call only.
     * The other arguments are left unchanged.
     */
    @ModifyArg(method = "recomputePostChain",
            at = @At(value = "INVOKE",
                    target = "Lnet/mehvahdjukaar/moonlight/api/client/PostShadersHelper;refreshComposite("
                            + "Lnet/minecraft/client/renderer/PostChain;"
                            + "Lnet/minecraft/resources/ResourceLocation;"
                            + "Lnet/mehvahdjukaar/moonlight/api/client/PostShadersHelper$Group;"
                            + "Lcom/mojang/blaze3d/pipeline/RenderTarget;)"
                            + "Lnet/minecraft/client/renderer/PostChain;",
                    ordinal = 0),
            index = 1)
    private ResourceLocation rennonor$thermalChain(ResourceLocation postChainId) {
        // Relies on rennonor$thermal having been updated before recomputePostChain runs, which the
        // ordering in rennonor$trackThermal provides.
        return rennonor$thermal ? ThermalFeed.POST_CHAIN : postChainId;
    }

    @Unique
    private boolean rennonor$resolveThermal() {
        // With no client level loaded the feed counts as non-thermal.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }
        var broadcast = BroadcastManager
                .getInstance(level)
                .getBroadcast(getAssociatedUUID(), true);
        // Any broadcaster that is not a ViewFinderBlockEntity, including a missing one, counts as
        // non-thermal.
        return broadcast instanceof ViewFinderBlockEntity vf
                && ThermalFeed.isThermal(vf);
    }
}
