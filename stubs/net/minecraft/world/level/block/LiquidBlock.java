// Stand-in for Minecraft's LiquidBlock (net.minecraft.world.level.block): a block made of a fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.Shapes;

public class LiquidBlock extends Block {
    public LiquidBlock(Fluid fluid, Property<?>... properties) {
        super(properties);
        this.fluid = fluid;
        this.canOcclude = false;
        this.collisionShape = Shapes.empty();
    }
}
