/*
 * Makes canPlaceItem accept a thermal lens into a view finder that holds nothing. In every other
 * case the method's own answer stands.
 */
package ru.rennonor.vistathermal.mixin;

import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.rennonor.vistathermal.state.ThermalLens;

@Mixin(value = ViewFinderBlockEntity.class, remap = false)
public abstract class ViewFinderBlockEntityMixin {

    @Inject(method = "canPlaceItem", at = @At("HEAD"), cancellable = true)
    private void rennonor$allowThermalLens(int slot, ItemStack stack,
            CallbackInfoReturnable<Boolean> cir) {
        ViewFinderBlockEntity self = (ViewFinderBlockEntity) (Object) this;
        // The slot index is ignored. If the view finder holds any item, or the stack is not a
        // lens, the original canPlaceItem logic decides, and it may still accept or reject.
        if (self.isEmpty() && ThermalLens.isLens(stack)) {
            cir.setReturnValue(true);
        }
    }
}
