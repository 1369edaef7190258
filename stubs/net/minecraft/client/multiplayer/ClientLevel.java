// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): a client-side Level plus the entities to render and the sky effects.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    public final List<Entity> entities = new ArrayList<>();
    public DimensionSpecialEffects effects = new DimensionSpecialEffects(192f);
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, true);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    /** No sky model here: white clouds. */
    public Vec3 getCloudColor(float partialTick) {
        return new Vec3(1.0, 1.0, 1.0);
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // The game marks the changed section for re-meshing; nothing is meshed here.
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }
}
