// Stand-in for NeoForge's BlockCapability (net.neoforged.neoforge.capabilities): a named block capability and the block
// entity providers registered for it.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> BY_NAME = new HashMap<>();

    private final ResourceLocation name;
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> providers = new HashMap<>();

    private BlockCapability(ResourceLocation name) {
        this.name = name;
    }

    /** One capability object per name. */
    @SuppressWarnings("unchecked")
    public static synchronized <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass,
                                                                   Class<C> contextClass) {
        // typeClass and contextClass are ignored, so a reused name returns the earlier object;
        // NeoForge throws when the classes differ.
        return (BlockCapability<T, C>) BY_NAME.computeIfAbsent(name, n -> new BlockCapability<>(n));
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public ResourceLocation name() { return name; }

    synchronized void addProvider(BlockEntityType<?> type, ICapabilityProvider<BlockEntity, C, T> provider) {
        providers.computeIfAbsent(type, k -> new ArrayList<>()).add(provider);
    }

    /** Asks the providers registered for the block entity's type; null when none gives a value. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity be,
                           @Nullable C context) {
        // A null block entity gives null here; NeoForge fetches it from the level at pos instead.
        if (be == null || be.isRemoved()) return null;
        List<ICapabilityProvider<BlockEntity, C, T>> list;
        synchronized (this) {
            list = providers.get(be.getType());
            list = list == null ? List.of() : new ArrayList<>(list);
        }
        for (ICapabilityProvider<BlockEntity, C, T> p : list) {
            T value = p.getCapability(be, context);
            if (value != null) return value;
        }
        return null;
    }

    @Override
    public String toString() { return "BlockCapability[" + name + "]"; }
}
