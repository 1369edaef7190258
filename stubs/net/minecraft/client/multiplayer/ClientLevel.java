// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): a client-side Level plus the entities to render and the sky effects.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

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

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }
}
