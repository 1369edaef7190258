/*
 * Builds a 64-block-high client level with only chunks 0 and -1 loaded. Chunk 0 is stone with
 * cauldrons as metal in columns x<5 below y16 and on odd x at y32. Chunk -1 is dirt path below
 * y16. With a raised section budget, the test ticks BlockClassVolume twelve times. It then reads
 * back the index table on texture unit 14 and the brick atlas on unit 15. It checks that
 * single-class sections store their class and that mixed sections point to a brick of
 * nibble-packed classes. Finally it unloads chunk -1 and checks that its cell goes back to 0.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;
import static ru.rennonor.vistathermal.thermal.MaterialClass.*;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.OptionalLong;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

import ru.rennonor.vistathermal.ThermalConfig;
import ru.rennonor.vistathermal.example.GameHost;

/** The block class volume as the thermal post pass samples it, read back from GL. */
class BlockClassVolumeTest {

    /**
     * Reads the 3D texture bound on a unit, then reselects the active unit that GlStateManager
     * tracks, so its cache and GL agree again.
     */
    static int boundTexture(int unit) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        int id = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
        GL13.glActiveTexture(GlStateManager._getActiveTexture());
        return id;
    }

    @Test
    void blockClassVolumeHoldsUniformClassesInTheTableAndMixedSectionsAsPackedBricks() {
        GameHost.start(true, GameHost.ALL_OPTIONAL);
        ClientLevel level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("tc:volume")),
                new DimensionType(OptionalLong.empty(), true, false, false, 0, 64, 64));
        // With allChunksLoaded off, only the two chunks marked below count as loaded.
        level.allChunksLoaded = false;
        level.setChunkLoaded(0, 0, true);
        level.setChunkLoaded(-1, 0, true);
        BlockState stone = GameHost.state("stone"), metal = GameHost.state("cauldron");
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            for (int y = 0; y <= 40; y++) {
                boolean odd = (x & 1) == 1;
                level.setBlock(new BlockPos(x, y, z), y < 16 && x < 5 || y == 32 && odd ? metal : stone, 3);
            }
            for (int y = 0; y < 16; y++) level.setBlock(new BlockPos(x - 16, y, z), GameHost.state("dirt_path"), 3);
        }
        int sections = ThermalConfig.CLASS_VOLUME_SECTIONS.get();
        // The budget is raised only for these ticks and restored in finally, so other tests see
        // the configured value.
        ThermalConfig.CLASS_VOLUME_SECTIONS.set(4096);
        try {
            for (int i = 0; i < 12; i++) BlockClassVolume.tick(level);
        } finally {
            ThermalConfig.CLASS_VOLUME_SECTIONS.set(sections);
        }
        int tableTex = boundTexture(14);
        // 128 chunk columns in x and z by 4 sections, because the height is 64 and each section is
        // 16 blocks.
        ShortBuffer table = readTable(tableTex, 128 * 4 * 128);
        // texel (chunk x mod 128, section, chunk z mod 128), x fastest
        assertEquals(STONE.ordinal(), table.get(0), "buried closed section collapsed to its main class");
        assertEquals(STONE.ordinal(), table.get(128));
        // Section 2 covers y32 to 47: metal on odd x at y32, stone up to y40 and air above.
        int cell = table.get(2 * 128);
        // Values from 16 up are brick indices plus 16, and smaller values are class ordinals.
        assertTrue(cell >= 16, "stone, metal and air need a brick");
        assertEquals(0, table.get(3 * 128));
        // Index 127 is chunk x −1 mod 128 = 127, in section 0 and chunk z 0.
        assertEquals(SOIL.ordinal(), table.get(127), "chunk -1 wraps to column 127");

        int brick = cell - 16;
        ByteBuffer atlas = BufferUtils.createByteBuffer(256 * 256 * 8 * 16);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, boundTexture(15));
        GL11.glGetTexImage(GL12.GL_TEXTURE_3D, 0, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_BYTE, atlas);
        // The atlas is 256 bytes wide, 256 high and 128 deep, with bricks 8 bytes wide and 16 high
        // and deep: 32 bricks per row, 16 rows per layer and 512 bricks per layer. For example,
        // brick 545 sits at (8, 16, 16).
        int ox = brick % 32 * 8, oy = brick / 32 % 16 * 16, oz = brick / 512 * 16;
        for (int z = 0; z < 16; z++) for (int y = 0; y < 16; y++) for (int tx = 0; tx < 8; tx++) {
            // Each byte holds two blocks, even x in the low nibble and odd x in the high one. Row
            // 0 (y32) alternates stone and metal, rows 1 to 8 (y33 to 40) are stone twice, and the
            // rows above are air.
            int expect = y == 0 ? STONE.ordinal() | METAL.ordinal() << 4 : y <= 8 ? STONE.ordinal() * 0x11 : 0;
            assertEquals(expect, atlas.get(((oz + z) * 256 + oy + y) * 256 + ox + tx) & 0xFF, "texel " + tx + "," + y + "," + z);
        }

        level.setChunkLoaded(-1, 0, false);
        for (int i = 0; i < 10; i++) BlockClassVolume.tick(level);
        // Ten ticks after unloading, the column-127 cell is read again from the same table
        // texture.
        assertEquals(0, readTable(tableTex, 128 * 4 * 128).get(127), "an unloaded chunk's cells are cleared");
    }

    /**
     * Leaves tex bound on the current unit and reads level 0 as unsigned 16-bit integers.
     */
    static ShortBuffer readTable(int tex, int size) {
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, tex);
        ShortBuffer table = BufferUtils.createShortBuffer(size);
        GL11.glGetTexImage(GL12.GL_TEXTURE_3D, 0, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_SHORT, table);
        return table;
    }
}
