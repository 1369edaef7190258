// Stand-in for Minecraft's Level (net.minecraft.world.level): block states and block entities in maps, game/day time,
// biome and dimension as plain values the host sets; clear weather.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, LevelChunkSection> sections = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private ChunkSource chunkSource;
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

    // Plain values the host sets.
    public float moonBrightness = 1.0F;
    public int seaLevel = 63;
    public Holder<Biome> biome = Holder.direct(new Biome(0.8F, 0.4F, Biome.Precipitation.RAIN));
    /** When false, only chunks marked with setChunkLoaded count as loaded. */
    public boolean allChunksLoaded = true;
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    // -- blocks ----------------------------------------------------------------------------

    public BlockState getBlockState(BlockPos pos) {
        // Sections that were never written give plain air, and so do heights outside the world,
        // whereas Minecraft returns void air outside the build height.
        LevelChunkSection s = sections.get(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
        return s == null ? Blocks.AIR.defaultBlockState() : s.getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Returns true even when the new state equals the old one, whereas Minecraft returns false
     * when nothing changed; there are also no neighbour updates, lighting or block-entity changes.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getBlockState(pos);
        getSection(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4)
                .setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        // Flag 2 tells clients (on a client level: the renderer) about the change.
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /**
     * Does nothing here, whereas Minecraft's server and client levels send the change to players
     * or mark it for re-rendering.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** The section at section coordinates; created empty on first use. */
    public LevelChunkSection getSection(int sx, int sy, int sz) {
        return sections.computeIfAbsent(SectionPos.asLong(sx, sy, sz), k -> new LevelChunkSection());
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(new BlockPos(pos)); }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(be.getBlockPos().immutable(), be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(new BlockPos(pos));
        if (old != null) old.setRemoved();
    }

    public Collection<BlockEntity> blockEntities() { return new ArrayList<>(blockEntities.values()); }

    // -- chunks and height -----------------------------------------------------------------

    public ChunkSource getChunkSource() {
        if (chunkSource == null) chunkSource = new ChunkSource(this);
        return chunkSource;
    }

    /** The chunk object of a column; the same object until the host unloads it. */
    public LevelChunk getChunk(int cx, int cz) {
        return chunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new LevelChunk(this, new ChunkPos(cx, cz)));
    }

    public boolean isChunkLoaded(int cx, int cz) {
        return allChunksLoaded || loadedChunks.contains(ChunkPos.asLong(cx, cz));
    }

    /** Host: marks a chunk loaded or unloaded (used when allChunksLoaded is false); unloading drops its chunk object. */
    public void setChunkLoaded(int cx, int cz, boolean loaded) {
        long key = ChunkPos.asLong(cx, cz);
        if (loaded) {
            loadedChunks.add(key);
        } else {
            loadedChunks.remove(key);
            chunks.remove(key);
        }
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && isChunkLoaded(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    public int getMinBuildHeight() { return dimensionType.minY(); }

    public int getMaxBuildHeight() { return dimensionType.minY() + dimensionType.height(); }

    public int getMinSection() { return SectionPos.blockToSectionCoord(getMinBuildHeight()); }

    public int getSectionsCount() { return SectionPos.blockToSectionCoord(getMaxBuildHeight() - 1) - getMinSection() + 1; }

    public int getSeaLevel() { return seaLevel; }

    // -- time, weather, biome --------------------------------------------------------------

    public long getGameTime() { return gameTime; }

    public void setGameTime(long time) { this.gameTime = time; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { this.dayTime = time; }

    /**
     * The partial tick is ignored, whereas Minecraft interpolates between the previous and current
     * rain level.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }

    public float getThunderLevel(float partialTick) { return thunderLevel; }

    /**
     * Returns the host-set field, whereas Minecraft derives it from the moon phase.
     */
    public float getMoonBrightness() { return moonBrightness; }

    /**
     * One biome for every position, whereas Minecraft looks it up per position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    // -- NeoForge capability lookup --------------------------------------------------------

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }
}
