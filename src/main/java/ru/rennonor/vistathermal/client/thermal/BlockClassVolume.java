/*
 * Keeps a GPU lookup of per-block material classes for the loaded chunks around the player. A 3D
 * table texture has one cell per section, addressed by chunk x and z wrapped modulo 128 and by
 * section height. A cell below 16 holds that whole section's class, while 16 plus n points at
 * brick n of an atlas that stores 16³ classes at 4 bits each. tick drives everything: it resets on
 * a level change, re-enqueues all chunks when MaterialClasses' generation changes, and polls
 * loaded chunks every 10 ticks. It then classifies a budget of dirty sections and, once idle,
 * slowly re-enqueues every chunk. A CPU mirror of the table lets selfCheck compare against a GPU
 * readback.
 */
package ru.rennonor.vistathermal.client.thermal;

import com.mojang.blaze3d.platform.GlStateManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import ru.rennonor.vistathermal.CameraMod;
import ru.rennonor.vistathermal.ThermalConfig;
import ru.rennonor.vistathermal.frame.SablePlots;
import ru.rennonor.vistathermal.frame.SableSupport;

public final class BlockClassVolume {

    /**
     * Texture units that the shader's ClassTable and ClassAtlas samplers are expected to use;
     * selfCheck verifies them.
     */
    public static final int TABLE_UNIT = 14;
    public static final int ATLAS_UNIT = 15;
    /**
     * Chunk coordinates wrap modulo this size, which is why poll caps its radius at TABLE / 2 - 2
     * = 62 so two tracked chunks never share a cell.
     */
    static final int TABLE = 128;

    private static final int ATLAS_X = 32;
    private static final int ATLAS_Y = 16;
    /**
     * Recomputed in reset from the configured section budget and clamped to 8..127 layers, e.g.
     * 16384 / (32 * 16) = 32 layers, giving 32 * 16 * 32 = 16384 bricks.
     */
    private static int atlasZ = 32;
    private static final int BURIED_MARGIN = 8;
    private static final int MAX_HEIGHT_SECTIONS = 64;
    private static final int SECTIONS_PER_TICK = 64;
    private static final int POLL_TICKS = 10;
    private static final int REFRESH_CHUNKS_PER_TICK = 4;

    /**
     * Chunk keys waiting to be re-enqueued a few at a time while DIRTY is empty.
     */
    private static final ArrayDeque<Long> REFRESH = new ArrayDeque<>();

    private static int tableTex = -1;
    private static int atlasTex = -1;
    private static int heightSections;
    private static int minSectionY;

    private static WeakReference<ClientLevel> forLevel = new WeakReference<>(null);
    /**
     * Weak references let poll notice both an unloaded chunk and a chunk object replaced by a
     * reload.
     */
    private static final Map<Long, WeakReference<LevelChunk>> CHUNKS = new HashMap<>();
    private static final Map<Long, Integer> BRICKS = new HashMap<>();
    private static final ArrayDeque<Integer> FREE = new ArrayDeque<>();
    /**
     * A LinkedHashSet drops duplicate marks and keeps insertion order, so chunks that poll sorted
     * nearest-first are classified first.
     */
    private static final LinkedHashSet<Long> DIRTY = new LinkedHashSet<>();
    private static int pollCounter;
    private static int builtGeneration = -1;
    private static boolean overflowLogged;

    /**
     * CPU copy of every table cell, laid out exactly as the texture, plus a count of non-zero
     * cells; both exist for selfCheck.
     */
    private static short[] mirror = new short[0];
    private static int mirrorNonZero;

    private static boolean checked;
    private static int checkFrames;

    /**
     * False after a level change until the next tick resets the state for the new level.
     */
    static boolean ready() { return tableTex >= 0 && forLevel.get() == Minecraft.getInstance().level; }
    static int minSectionY() { return minSectionY; }
    static int heightSections() { return heightSections; }

    /**
     * Binds both textures on their own units and then restores the previously active unit, so the
     * caller's texture state is left as it was.
     */
    static void bind() {
        if (!ready()) return;
        int prev = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + TABLE_UNIT);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, tableTex);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + ATLAS_UNIT);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, atlasTex);
        GlStateManager._activeTexture(prev);
    }

    /**
     * Changes in untracked chunks are ignored; the containing section and the two beneath it are
     * marked dirty.
     */
    public static void onBlockChanged(ClientLevel level, BlockPos pos) {
        if (level != forLevel.get()) return;
        long chunk = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        if (!CHUNKS.containsKey(chunk)) return;
        for (int dy = 0; dy <= 2; dy++) {
            DIRTY.add(SectionPos.asLong(pos.getX() >> 4, (pos.getY() >> 4) - dy, pos.getZ() >> 4));
        }
    }

    static void rebuildAll() {
        for (Long chunk : CHUNKS.keySet()) {
            enqueueChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
        }
    }

    static void tick(ClientLevel level) {
        if (level != forLevel.get()) reset(level);
        // New class assignments invalidate every stored cell and brick, so all tracked chunks are
        // queued again.
        if (builtGeneration != MaterialClasses.generation()) {
            builtGeneration = MaterialClasses.generation();
            rebuildAll();
        }
        if (++pollCounter >= POLL_TICKS) {
            pollCounter = 0;
            poll(level);
        }
        int budget = SECTIONS_PER_TICK;
        Iterator<Long> it = DIRTY.iterator();
        // The budget only drops when classifySection reports real work, so skipped and all-air
        // sections do not slow the queue.
        while (budget > 0 && it.hasNext()) {
            long key = it.next();
            it.remove();
            if (classifySection(level, key)) budget--;
        }
        // With no pending work, the refresh queue is refilled from all tracked chunks and drained
        // four chunks per tick; chunks dropped in the meantime are skipped.
        if (DIRTY.isEmpty()) {
            if (REFRESH.isEmpty()) REFRESH.addAll(CHUNKS.keySet());
            for (int i = 0; i < REFRESH_CHUNKS_PER_TICK && !REFRESH.isEmpty(); i++) {
                long chunk = REFRESH.poll();
                if (CHUNKS.containsKey(chunk)) {
                    enqueueChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
                }
            }
        }
    }

    private static void reset(ClientLevel level) {
        CHUNKS.clear();
        BRICKS.clear();
        DIRTY.clear();
        REFRESH.clear();
        FREE.clear();
        atlasZ = Math.max(8, Math.min(127,
                ThermalConfig.CLASS_VOLUME_SECTIONS.get() / (ATLAS_X * ATLAS_Y)));
        // Every brick index from 0 to capacity - 1 starts free; the old bricks need no clearing
        // because the table is reallocated with zeros.
        for (int i = 0; i < ATLAS_X * ATLAS_Y * atlasZ; i++) FREE.add(i);
        overflowLogged = false;
        checked = false;
        checkFrames = 0;
        forLevel = new WeakReference<>(level);
        // With no level, the state stays empty and the textures keep their old contents, but
        // ready() is false because tableTex never matches the null level.
        if (level == null) return;
        minSectionY = level.getMinSection();
        heightSections = Math.min(level.getSectionsCount(), MAX_HEIGHT_SECTIONS);
        mirror = new short[TABLE * heightSections * TABLE];
        mirrorNonZero = 0;
        createTextures();
    }

    /**
     * Texture names survive resets and only their storage is reallocated. The table starts
     * zero-filled, while the atlas gets storage without data, and its bricks are written later by
     * uploadBrick.
     */
    private static void createTextures() {
        if (tableTex < 0) tableTex = GL11.glGenTextures();
        if (atlasTex < 0) atlasTex = GL11.glGenTextures();
        int prev = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + TABLE_UNIT);
        int unpack = MaterialClasses.PixelStore.begin();
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, tableTex);
        params3d();
        ByteBuffer zeros = MemoryUtil.memCalloc(TABLE * heightSections * TABLE * 2);
        try {
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R16UI, TABLE, heightSections, TABLE, 0,
                    GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_SHORT, zeros);
        } finally {
            MemoryUtil.memFree(zeros);
        }
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + ATLAS_UNIT);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, atlasTex);
        params3d();
        // Atlas dimensions are 256 × 256 × atlasZ·16 texels; the 256-texel width holds 32 bricks
        // of 8 packed bytes per row.
        GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8UI, ATLAS_X * 8, ATLAS_Y * 16,
                atlasZ * 16, 0, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        MaterialClasses.PixelStore.end(unpack);
        GlStateManager._activeTexture(prev);
    }

    private static void params3d() {
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
    }

    /**
     * The tracking radius is render distance plus 2, capped at 62; e.g. render distance 12 gives r
     * = 14 and a 29 × 29 square of chunks scanned.
     */
    private static void poll(ClientLevel level) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        int pcx = player.chunkPosition().x;
        int pcz = player.chunkPosition().z;
        int r = Math.min(Minecraft.getInstance().options.getEffectiveRenderDistance() + 2, TABLE / 2 - 2);
        ClientChunkCache cache = level.getChunkSource();

        Iterator<Map.Entry<Long, WeakReference<LevelChunk>>> it = CHUNKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, WeakReference<LevelChunk>> e = it.next();
            int cx = ChunkPos.getX(e.getKey());
            int cz = ChunkPos.getZ(e.getKey());
            // Tracked chunks outside the square or no longer fully loaded are dropped, their cells
            // are zeroed and their bricks are freed.
            LevelChunk loaded = Math.abs(cx - pcx) <= r && Math.abs(cz - pcz) <= r
                    ? cache.getChunk(cx, cz, ChunkStatus.FULL, false) : null;
            if (loaded == null) {
                clearChunk(cx, cz);
                it.remove();
            }
        }

        List<long[]> found = new ArrayList<>();
        for (int cx = pcx - r; cx <= pcx + r; cx++) {
            for (int cz = pcz - r; cz <= pcz + r; cz++) {
                LevelChunk chunk = cache.getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) continue;
                // Sable plot chunks are never tracked.
                if (SableSupport.isLoaded() && SablePlots.isPlotChunk(level, cx, cz)) continue;

                long key = ChunkPos.asLong(cx, cz);
                WeakReference<LevelChunk> known = CHUNKS.get(key);
                // Both a new chunk and a reloaded chunk with a different object are re-tracked and
                // queued.
                if (known == null || known.get() != chunk) {
                    CHUNKS.put(key, new WeakReference<>(chunk));
                    found.add(new long[] {cx, cz, (long) (cx - pcx) * (cx - pcx) + (long) (cz - pcz) * (cz - pcz)});
                }
            }
        }
        // Sorting by squared distance from the player chunk queues the nearest chunks first.
        found.sort((a, b) -> Long.compare(a[2], b[2]));
        for (long[] c : found) enqueueChunk((int) c[0], (int) c[1]);
    }

    private static void enqueueChunk(int cx, int cz) {
        for (int i = 0; i < heightSections; i++) {
            DIRTY.add(SectionPos.asLong(cx, minSectionY + i, cz));
        }
    }

    private static void clearChunk(int cx, int cz) {
        for (int i = 0; i < heightSections; i++) {
            long key = SectionPos.asLong(cx, minSectionY + i, cz);
            DIRTY.remove(key);
            Integer brick = BRICKS.remove(key);
            if (brick != null) FREE.push(brick);
            writeEntry(cx, minSectionY + i, cz, 0);
        }
    }

    /**
     * Returns false without touching the table when the section is outside the tracked height or
     * its chunk is gone; an all-air section writes 0 and also returns false.
     */
    private static boolean classifySection(ClientLevel level, long key) {
        int cx = SectionPos.x(key);
        int sy = SectionPos.y(key);
        int cz = SectionPos.z(key);
        if (sy - minSectionY < 0 || sy - minSectionY >= heightSections) return false;
        WeakReference<LevelChunk> ref = CHUNKS.get(ChunkPos.asLong(cx, cz));
        LevelChunk chunk = ref == null ? null : ref.get();
        if (chunk == null) return false;
        LevelChunkSection sec = chunk.getSection(chunk.getSectionIndexFromSectionY(sy));

        int uniform = 0;
        boolean mixed = false;
        boolean empty = false;
        boolean open = false;
        byte[] classes = null;
        if (!sec.hasOnlyAir()) {
            classes = new byte[16 * 16 * 16];
            int i = 0;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = sec.getBlockState(x, y, z);
                        int c = MaterialClasses.volumeClassOf(state);
                        // A section counts as open if any block is air, holds fluid, or does not
                        // occlude.
                        if (!open && (state.isAir() || !state.getFluidState().isEmpty() || !state.canOcclude())) {
                            open = true;
                        }
                        classes[i++] = (byte) c;
                        if (c == 0) empty = true;
                        else if (uniform == 0) uniform = c;
                        else if (c != uniform) mixed = true;
                    }
                }
            }
        }
        // A section that mixes class 0 with one other class still needs a brick, because a table
        // cell can only hold one uniform class.
        if (uniform != 0 && empty) mixed = true;

        // Fully enclosed sections deep below the surface are collapsed to their most common class
        if (mixed && !open && isBuried(chunk, sy)) {
            // Class 0 is not counted, and ties go to the lower class because only a strictly
            // larger count replaces the current best.
            uniform = majority(classes);
            mixed = false;
        }

        Integer brick = BRICKS.get(key);
        // A uniform result releases any brick the section held before, returning it to the free
        // pool.
        if (!mixed) {
            if (brick != null) {
                FREE.push(brick);
                BRICKS.remove(key);
            }
            writeEntry(cx, sy, cz, uniform);
            return classes != null;
        }
        if (brick == null) {
            brick = FREE.poll();
            // When no brick is free, the cell is set to 0 and one message is logged per reset.
            if (brick == null) {
                if (!overflowLogged) {
                    overflowLogged = true;
                    CameraMod.LOG.info(
                            "[vista_thermal_camera] Thermal block class volume is full; further sections use the colour fallback");
                }
                writeEntry(cx, sy, cz, 0);
                return true;
            }
            BRICKS.put(key, brick);
        }
        uploadBrick(brick, classes);
        // Table values below 16 are uniform classes; 16 and above point at an atlas brick
        writeEntry(cx, sy, cz, 16 + brick);
        return true;
    }

    /**
     * The section is buried when its top block y (sy·16 + 15) lies more than 8 below the lowest
     * surface height among the chunk's 256 columns. For example, sy = 2 gives a top of 47, and a
     * lowest height of 60 gives 47 < 52, so it is buried. A lookup failure counts as not buried.
     */
    private static boolean isBuried(LevelChunk chunk, int sy) {
        int lowest = Integer.MAX_VALUE;
        try {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    lowest = Math.min(lowest, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z));
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return (sy << 4) + 15 < lowest - BURIED_MARGIN;
    }

    private static int majority(byte[] classes) {
        int[] count = new int[16];
        for (byte c : classes) if (c != 0) count[c & 15]++;
        int best = 0;
        for (int i = 1; i < 16; i++) if (count[i] > count[best]) best = i;
        return best;
    }

    /**
     * Brick index splits into atlas coordinates with x fastest, e.g. brick 1000 gives bx = 8, by =
     * 15, bz = 1, written at texel offset (64, 240, 16). The classes array is indexed y·256 + z·16
     * + x, as filled by classifySection.
     */
    private static void uploadBrick(int brick, byte[] classes) {
        int bx = brick % ATLAS_X;
        int by = (brick / ATLAS_X) % ATLAS_Y;
        int bz = brick / (ATLAS_X * ATLAS_Y);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Two 4-bit classes per byte, packed along x
            ByteBuffer buf = stack.malloc(16 * 16 * 16 / 2);
            for (int z = 0; z < 16; z++) {
                for (int y = 0; y < 16; y++) {
                    for (int tx = 0; tx < 8; tx++) {
                        int lo = classes[(y << 8) | (z << 4) | (tx * 2)] & 15;
                        int hi = classes[(y << 8) | (z << 4) | (tx * 2) + 1] & 15;
                        // The buffer is filled with x fastest, then y, then z, so the texture's
                        // second axis is block y and its third is block z.
                        buf.put((z * 16 + y) * 8 + tx, (byte) (lo | (hi << 4)));
                    }
                }
            }
            int prev = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + ATLAS_UNIT);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, atlasTex);
            int unpack = MaterialClasses.PixelStore.begin();
            GL12.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0, bx * 8, by * 16, bz * 16, 8, 16, 16,
                    GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_BYTE, buf);
            MaterialClasses.PixelStore.end(unpack);
            GlStateManager._activeTexture(prev);
        }
    }

    /**
     * Nothing is written until textures exist. The cell index follows the texture's texel order, x
     * fastest, then section height, then z, so a readback lines up with the mirror. Negative
     * chunks wrap, e.g. cx = -1 lands at column 127.
     */
    private static void writeEntry(int cx, int sy, int cz, int value) {
        if (tableTex < 0) return;
        int m = ((Math.floorMod(cz, TABLE) * heightSections + (sy - minSectionY)) * TABLE
                + Math.floorMod(cx, TABLE));
        // The mirror update keeps mirrorNonZero exact by uncounting the old value and counting the
        // new one.
        if (m >= 0 && m < mirror.length) {
            if (mirror[m] != 0) mirrorNonZero--;
            mirror[m] = (short) value;
            if (value != 0) mirrorNonZero++;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ShortBuffer buf = stack.mallocShort(1);
            buf.put(0, (short) value);
            int prev = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + TABLE_UNIT);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, tableTex);
            int unpack = MaterialClasses.PixelStore.begin();
            GL12.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0, Math.floorMod(cx, TABLE), sy - minSectionY,
                    Math.floorMod(cz, TABLE), 1, 1, 1, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_SHORT, buf);
            MaterialClasses.PixelStore.end(unpack);
            GlStateManager._activeTexture(prev);
        }
    }

    /**
     * Runs once per reset, and only after 200 calls with at least 16 non-zero cells. It reads the
     * whole table back, compares it with the mirror and checks texture sizes and sampler units. It
     * logs pass or failure, then restores the GL state it changed in the finally block.
     */
    static void selfCheck(int program) {
        if (checked || !ready()) return;
        if (++checkFrames < 200 || mirrorNonZero < 16) return;
        checked = true;
        int prevActive = GlStateManager._getActiveTexture();
        int pack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int packAlign = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        ShortBuffer buf = MemoryUtil.memAllocShort(mirror.length);
        try {
            if (pack != 0) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);

            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + TABLE_UNIT);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, tableTex);
            int tw = GL11.glGetTexLevelParameteri(GL12.GL_TEXTURE_3D, 0, GL11.GL_TEXTURE_WIDTH);
            int th = GL11.glGetTexLevelParameteri(GL12.GL_TEXTURE_3D, 0, GL11.GL_TEXTURE_HEIGHT);
            int td = GL11.glGetTexLevelParameteri(GL12.GL_TEXTURE_3D, 0, GL12.GL_TEXTURE_DEPTH);
            GL11.glGetTexImage(GL12.GL_TEXTURE_3D, 0, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_SHORT, buf);

            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + ATLAS_UNIT);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, atlasTex);
            int aw = GL11.glGetTexLevelParameteri(GL12.GL_TEXTURE_3D, 0, GL11.GL_TEXTURE_WIDTH);

            int mismatches = 0;
            for (int i = 0; i < mirror.length; i++) if (buf.get(i) != mirror[i]) mismatches++;

            int uTable = samplerUnit(program, "ClassTable");
            int uAtlas = samplerUnit(program, "ClassAtlas");
            int uMaterial = samplerUnit(program, "MaterialTex");
            // Passing needs the table sized 128 × heightSections × 128, an atlas width of 256,
            // zero differing cells, and sampler units 14, 15 and 13.
            boolean ok = tw == TABLE && th == heightSections && td == TABLE
                    && aw == ATLAS_X * 8 && mismatches == 0
                    && uTable == TABLE_UNIT && uAtlas == ATLAS_UNIT && uMaterial == MaterialClasses.TABLE_UNIT;
            String line = String.format(
                    "[vista_thermal_camera] Thermal block class volume self-check %s: "
                            + "table %dx%dx%d, atlas width %d, %d sections with data, "
                            + "%d table entries differ from the uploaded values, "
                            + "sampler units %d/%d/%d (expected %d/%d/%d)",
                    ok ? "passed" : "FAILED", tw, th, td, aw, mirrorNonZero, mismatches,
                    uTable, uAtlas, uMaterial, TABLE_UNIT, ATLAS_UNIT, MaterialClasses.TABLE_UNIT);
            if (ok) CameraMod.LOG.info(line);
            else CameraMod.LOG.warn(line);
        } finally {
            MemoryUtil.memFree(buf);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, packAlign);
            if (pack != 0) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pack);
            GlStateManager._activeTexture(prevActive);
        }
    }

    private static int samplerUnit(int program, String name) {
        int loc = GL20.glGetUniformLocation(program, name);
        // Yields -1 when the program has no active uniform with that name, which makes the
        // self-check fail.
        return loc < 0 ? -1 : GL20.glGetUniformi(program, loc);
    }
}
