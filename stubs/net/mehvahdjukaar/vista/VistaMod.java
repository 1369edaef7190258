// Stand-in for Vista's mod class (net.mehvahdjukaar.vista): the view finder block and its block entity type.
package net.mehvahdjukaar.vista;

import java.util.Set;
import java.util.function.Supplier;

import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.shapes.Shapes;

public final class VistaMod {
    private static final Block VIEWFINDER_BLOCK =
            BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("vista", "viewfinder"), new Block());
    private static final BlockEntityType<ViewFinderBlockEntity> VIEWFINDER_TYPE =
            new BlockEntityType<>(ViewFinderBlockEntity::new, Set.of(VIEWFINDER_BLOCK));

    static {
        // The lens sits inside the view finder's block and rangefind casts its ray from there, so the block has no collision shape.
        VIEWFINDER_BLOCK.collisionShape = Shapes.empty();
    }

    public static final Supplier<Block> VIEWFINDER = () -> VIEWFINDER_BLOCK;
    public static final Supplier<BlockEntityType<ViewFinderBlockEntity>> VIEWFINDER_TILE = () -> VIEWFINDER_TYPE;

    private VistaMod() {}
}
