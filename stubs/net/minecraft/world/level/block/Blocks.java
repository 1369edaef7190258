// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block): only air, the state of every empty position.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = air();

    private static Block air() {
        Block b = new Block();
        b.isAir = true;
        b.canOcclude = false;
        b.mapColor = MapColor.NONE;
        b.shape = Shapes.empty();
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("air"), b);
    }
}
