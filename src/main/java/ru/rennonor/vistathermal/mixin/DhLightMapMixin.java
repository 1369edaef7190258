/*
 * Runs when DH's getOpenGlId returns. Because the target is named by string with @Pseudo, the
 * mixin applies only when that DH class is present.
 */
package ru.rennonor.vistathermal.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * Подменяет результат DH'шного {@code LightMapWrapper_neoforge.getOpenGlId()}: если
 * {@link ThermalFeed#fullbrightLightmapGlId()} отдаёт ненулевой id, DH получает его вместо своей lightmap-текстуры.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.misc.LightMapWrapper_neoforge", remap = false)
public abstract class DhLightMapMixin {

    @Inject(method = "getOpenGlId", at = @At("RETURN"), cancellable = true)
    private void rennonor$fullbrightInThermal(CallbackInfoReturnable<Integer> cir) {
        // Zero means no override, and DH's own lightmap id is returned unchanged.
        int id = ThermalFeed.fullbrightLightmapGlId();
        if (id != 0) cir.setReturnValue(id);
    }

}
