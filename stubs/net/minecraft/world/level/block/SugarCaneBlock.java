// Stand-in for Minecraft's SugarCaneBlock (net.minecraft.world.level.block): only its type matters to the mod.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock(Property<?>... properties) {
        super(properties);
    }
}
