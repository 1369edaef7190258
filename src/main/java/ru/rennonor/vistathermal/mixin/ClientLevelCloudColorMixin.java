package ru.rennonor.vistathermal.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * Clouds in a thermal feed get a fixed marker colour, by which the thermal post chain tells them
 * apart.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelCloudColorMixin {

    @ModifyReturnValue(method = "getCloudColor", at = @At("RETURN"))
    private Vec3 rennonor$thermalCloudMarker(Vec3 colour) {
        return ThermalFeed.cloudColor(colour);
    }
}
