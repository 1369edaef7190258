// Stand-in for Minecraft's FluidState (net.minecraft.world.level.material): the fluid in a block.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean is(Fluid fluid) { return type == fluid; }
}
