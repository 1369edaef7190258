// Stand-in for NeoForge's RegisterCapabilitiesEvent (net.neoforged.neoforge.capabilities): mod-bus event recording
// block entity capability providers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
                                                                  BlockEntityType<BE> blockEntityType,
                                                                  ICapabilityProvider<? super BE, C, T> provider) {
        ICapabilityProvider<BlockEntity, C, T> p = (be, ctx) -> ((ICapabilityProvider<BlockEntity, C, T>) provider).getCapability(be, ctx);
        capability.addProvider(blockEntityType, p);
    }
}
