package ru.rennonor.vistathermal.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * While a thermal feed is active, the translucent layer is drawn without blending.
 * {@code RenderType.translucent()} is matched by identity.
 */
@Mixin(RenderStateShard.class)
public abstract class RenderStateShardMixin {

    @Inject(method = "setupRenderState", at = @At("TAIL"))
    private void rennonor$opaqueTranslucentLayer(CallbackInfo ci) {
        // Identity check: only the shared translucent instance is affected, not other types built
        // from the same shards.
        if ((Object) this == RenderType.translucent() && ThermalFeed.isActive()) {
            // Runs at TAIL so it overrides the blend that the shard's own setup just enabled.
            RenderSystem.disableBlend();
        }
    }
}
