// Stand-in for Minecraft's GrowingPlantBlock (net.minecraft.world.level.block): only its type matters to the mod.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class GrowingPlantBlock extends Block {
    public GrowingPlantBlock(Property<?>... properties) {
        super(properties);
    }
}
