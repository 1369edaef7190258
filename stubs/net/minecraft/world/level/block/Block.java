// Stand-in for Minecraft's Block (net.minecraft.world.level.block): block type with its states and the plain traits the mod reads.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final StateDefinition<Block, BlockState> stateDefinition;

    // Plain traits, set by the host after construction.
    public boolean isAir;
    public boolean canOcclude = true;
    public int lightEmission;
    public SoundType soundType = SoundType.STONE;
    public MapColor mapColor = MapColor.STONE;
    public Fluid fluid = Fluids.EMPTY;
    public VoxelShape shape = Shapes.block();
    @Nullable
    public VoxelShape collisionShape;

    public Block(Property<?>... properties) {
        this.stateDefinition = new StateDefinition<>(this, List.of(properties), BlockState::new);
        for (BlockState s : stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(s);
    }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    /**
     * Always the first generated state, where Minecraft uses the default state a block registers.
     */
    public BlockState defaultBlockState() { return stateDefinition.getPossibleStates().get(0); }

    public static int getId(@Nullable BlockState state) {
        return state == null ? 0 : BLOCK_STATE_REGISTRY.getId(state);
    }

    /**
     * Counts only a single unit box as full, unlike Minecraft, which also counts several boxes
     * that together fill the cube.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        List<AABB> boxes = shape.toAabbs();
        return boxes.size() == 1 && boxes.get(0).equals(new AABB(0, 0, 0, 1, 1, 1));
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id.toString()) + "}";
    }
}
