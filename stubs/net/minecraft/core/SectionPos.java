// Stand-in for Minecraft's SectionPos (net.minecraft.core): 16-block section coordinates and their long packing.
package net.minecraft.core;

import net.minecraft.util.Mth;

public final class SectionPos {
    private SectionPos() {}

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static int blockToSectionCoord(double block) { return Mth.floor(block) >> 4; }

    public static int sectionToBlockCoord(int section) { return section << 4; }

    // 22 bits x, 20 bits y, 22 bits z.
    public static long asLong(int x, int y, int z) {
        return ((x & 0x3FFFFFL) << 42) | (y & 0xFFFFFL) | ((z & 0x3FFFFFL) << 20);
    }

    public static int x(long packed) { return (int) (packed >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
}
