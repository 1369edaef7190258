// Stand-in for Minecraft's LevelChunk (net.minecraft.world.level.chunk): a view of one chunk column of a Level.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public int getSectionsCount() { return level.getSectionsCount(); }

    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - level.getMinSection(); }

    public int getSectionYFromSectionIndex(int index) { return index + level.getMinSection(); }

    public LevelChunkSection getSection(int index) {
        return level.getSection(pos.x, getSectionYFromSectionIndex(index), pos.z);
    }

    public LevelChunkSection[] getSections() {
        LevelChunkSection[] out = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < out.length; i++) out[i] = getSection(i);
        return out;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == pos.x && p.getZ() >> 4 == pos.z) out.put(p, be);
        }
        return out;
    }

    /** One above the highest non-air block of the column (x, z are taken within the chunk). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The type is ignored: every heightmap kind counts any non-air block, where Minecraft's
        // MOTION_BLOCKING skips blocks that neither block motion nor hold fluid.
        int bx = (pos.x << 4) + (x & 15), bz = (pos.z << 4) + (z & 15);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            if (!level.getBlockState(p.set(bx, y, bz)).isAir()) return y + 1;
        }
        return level.getMinBuildHeight();
    }
}
