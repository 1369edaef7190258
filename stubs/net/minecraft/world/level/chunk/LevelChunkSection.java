// Stand-in for Minecraft's LevelChunkSection (net.minecraft.world.level.chunk): 16x16x16 block states of a level.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = states == null ? null : states[index(x, y, z)];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    /** Returns the previous state. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) states = new BlockState[4096];
        int i = index(x, y, z);
        BlockState old = getBlockState(x, y, z);
        states[i] = state;
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    /** True if any state in the section matches (air included when the section has air). */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (nonAir < 4096 && predicate.test(Blocks.AIR.defaultBlockState())) return true;
        if (states == null) return false;
        for (BlockState s : states) {
            if (s != null && predicate.test(s)) return true;
        }
        return false;
    }

    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }
}
