package ru.rennonor.vistathermal.state;

import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The thermal-lens predicate, kept in one place so the lens item is defined only here.
 */
public final class ThermalLens {

    private ThermalLens() {}

    /** {@code true} for the thermal-lens item — tinted glass. */
    public static boolean isLens(ItemStack stack) {
        // The empty check comes first so an empty stack never counts as the lens.
        return !stack.isEmpty()
                && stack.is(Items.TINTED_GLASS);
    }

    /** {@code true} when the view-finder currently has the thermal-lens item installed. */
    public static boolean has(ViewFinderBlockEntity vf) {
        return isLens(vf.getDisplayedItem());
    }
}
