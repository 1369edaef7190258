package ru.rennonor.vistathermal.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.rennonor.vistathermal.client.thermal.BlockClassVolume;
import ru.rennonor.vistathermal.client.thermal.WorldHeat;

/**
 * Block changes the client sees mark their chunk for a heat rescan and their sections for a
 * block-class rebuild; both ignore chunks they do not track.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelBlockUpdateMixin {

    @Inject(method = "sendBlockUpdated", at = @At("TAIL"))
    private void rennonor$thermalBlockChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags,
            CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        WorldHeat.onBlockChanged(level, pos);
        BlockClassVolume.onBlockChanged(level, pos);
    }
}
