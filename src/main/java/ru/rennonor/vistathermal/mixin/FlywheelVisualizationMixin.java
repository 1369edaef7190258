package ru.rennonor.vistathermal.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * Forces vanilla block entity rendering while a thermal feed asks for it. Flywheel is
 * optional, so the target class is resolved by name and the mixin stays inert when it
 * is absent.
 */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl",
        remap = false)
public abstract class FlywheelVisualizationMixin {

    /**
     * Returning false at HEAD makes the manager treat every block entity as unsupported, so they
     * fall back to vanilla rendering for that call.
     */
    @Inject(method = "supportsVisualization", at = @At("HEAD"), cancellable = true)
    private static void rennonor$thermalVanillaPass(CallbackInfoReturnable<Boolean> cir) {
        if (ThermalFeed.forceVanillaBlockEntities()) {
            cir.setReturnValue(false);
        }
    }
}
