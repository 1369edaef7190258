// Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state): a block with one value per property.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() { return block; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        for (BlockState s : block.getStateDefinition().getPossibleStates()) {
            boolean match = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                Object want = e.getKey() == property ? value : e.getValue();
                if (!s.values.get(e.getKey()).equals(want)) {
                    match = false;
                    break;
                }
            }
            if (match) return s;
        }
        throw new IllegalStateException("no state");
    }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag); }

    public boolean isAir() { return block.isAir; }

    public boolean canOcclude() { return block.canOcclude; }

    /**
     * Read from the block, so it cannot change with state as Minecraft's can, such as an unlit
     * campfire giving no light.
     */
    public int getLightEmission() { return block.lightEmission; }

    public SoundType getSoundType() { return block.soundType; }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.mapColor; }

    /**
     * Always the fluid's default state for the block, unlike Minecraft, where a waterlogged or
     * flowing state gives a different fluid state.
     */
    public FluidState getFluidState() { return block.fluid.defaultFluidState(); }

    /**
     * One shape per block whatever the state, position or level, where Minecraft's shape can vary
     * by state.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.shape; }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.collisionShape != null ? block.collisionShape : block.shape;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(block.toString());
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }
}
