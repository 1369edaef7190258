/*
 * Tracks heat-emitting blocks in chunks around recent camera positions and simulates their
 * temperatures. noteCamera records interest points. tick scans up to 16 chunks per call, nearest
 * first, filling BY_CHUNK, BY_POS and per-chunk glass lists. It then drops chunks no longer wanted
 * and eases each source's excess, hull and gun heat toward its targets using step. kelvinAt,
 * forEachVisible and forEachSpreading read this state for rendering, and planShot lets heard shots
 * heat a matching gun. All state is static and is cleared when the client level changes.
 */
package ru.rennonor.vistathermal.client.thermal;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import ru.rennonor.vistathermal.ThermalConfig;
import ru.rennonor.vistathermal.thermal.HeatSourceConfig;

/**
 * Maintains the world heat state around the thermal camera.
 */
public final class WorldHeat {

    private WorldHeat() {
    }

    /**
     * excess is the block's own heat above air. hull follows it more slowly and is what spreads to
     * neighbours, and guns keep hull at zero. gunHeat and gunSpike come only from shots. lastShot
     * holds the game tick of the last applied shot.
     */
    static final class Source {
        final BlockPos pos;
        BlockState state;
        HeatSourceConfig.Entry entry;
        float excess;
        float hull;
        float gunHeat;

        float gunSpike;

        long lastShot = Long.MIN_VALUE;

        Source(BlockPos pos, BlockState state, HeatSourceConfig.Entry entry) {
            this.pos = pos;
            this.state = state;
            this.entry = entry;
        }

        float total() {
            return excess + GunHeat.total(entry, gunHeat, gunSpike);
        }
    }

    /**
     * A camera position with its view radius, stamped with System.nanoTime so it expires after 3 s
     * of real time.
     */
    private record Interest(double x, double y, double z, float radius, long nanos) {
    }

    /**
     * BY_CHUNK maps a chunk key to its sources by packed position, and BY_POS indexes the same
     * Source objects flatly. Every removal from BY_CHUNK also removes its keys from BY_POS so the
     * two stay in step.
     */
    private static final Long2ObjectOpenHashMap<Long2ObjectOpenHashMap<Source>> BY_CHUNK = new Long2ObjectOpenHashMap<>();
    private static final Long2ObjectOpenHashMap<Source> BY_POS = new Long2ObjectOpenHashMap<>();
    /**
     * SCANNED holds the game time of each chunk's last scan, and WANTED holds when an interest
     * area last covered it.
     */
    private static final Long2LongOpenHashMap SCANNED = new Long2LongOpenHashMap();
    private static final Long2LongOpenHashMap WANTED = new Long2LongOpenHashMap();
    /**
     * Weak references let a reloaded chunk object be detected without keeping unloaded chunks in
     * memory. DIRTY marks chunks with block changes awaiting rescan.
     */
    private static final Long2ObjectOpenHashMap<WeakReference<LevelChunk>> SCANNED_CHUNK = new Long2ObjectOpenHashMap<>();
    private static final LongOpenHashSet DIRTY = new LongOpenHashSet();
    /**
     * Cached nearest-first offsets for orderRadius, where -1 means nothing is cached yet.
     */
    private static int[] order = new int[0];
    private static int orderRadius = -1;

    static final Long2ObjectOpenHashMap<LongArrayList> GLASS_BY_CHUNK = new Long2ObjectOpenHashMap<>();

    private static final List<Interest> INTEREST = new ArrayList<>();

    @Nullable
    private static ClientLevel lastLevel;

    private static final int RESCAN_TICKS = 1200;

    private static final int FORGET_TICKS = 200;

    /**
     * The budget is shared by all interest points in one tick, so points later in the list may get
     * no scans.
     */
    private static final int CHUNKS_PER_TICK = 16;

    static final float DT = 0.05F;

    /**
     * Seconds simulated by the current tick, set by the tick hook as elapsed ticks * DT.
     */
    static float step = DT;

    static final float REACH = 4.0F;

    /**
     * Exponential easing, where up is used when the magnitude grows and down when it shrinks.
     * Example: current 0, target 10, dt 0.05, tau 1 gives 10 * (1 - e^-0.05), about 0.49. Tau is
     * floored at 0.05 so the division never blows up.
     */
    static float approach(float current, float target, float dt, float up, float down) {
        float tau = Math.abs(target) > Math.abs(current) ? up : down;
        return current + (target - current) * (1.0F - (float) Math.exp(-dt / Math.max(tau, 0.05F)));
    }

    static float approachSource(float current, float target, HeatSourceConfig.Entry e) {
        // Running gear cools with its cooldown stretched by the slow-cooling scale, while other
        // sources use the plain cooldown.
        float down = e.cooldown() * (e.isRunningGear() ? (float) ThermalConfig.SLOW_COOLING_SCALE.get().doubleValue() : 1.0F);
        return approach(current, target, step, e.warmup(), down);
    }

    static float approachHull(float current, float target, HeatSourceConfig.Entry e) {
        float scale = (float) ThermalConfig.SLOW_COOLING_SCALE.get().doubleValue();
        // The hull warms over soakTime and cools three times slower, further scaled by the config.
        return approach(current, target, step, e.soakTime(), 3.0F * e.soakTime() * scale);
    }

    /**
     * Spread radius scale: shrinks in air colder than 293 K and with speed.
     */
    static float spreadScale(float airK, double speed) {
        // Example: air at 268 K and speed 0 gives 1/sqrt(1 + 25/25) = 0.707. At 293 K or warmer
        // and standing still, the scale is 1.
        return (float) (1.0 / Math.sqrt(1.0 + Math.max(0.0, 293.0 - airK) / 25.0 + speed / 6.0));
    }

    /**
     * Combine one local source into the running spread.
     */
    static float[] combine(float[] acc, float delta, double d, float radius) {
        // Warm and cold contributions are kept apart: acc[0] holds the strongest warming and
        // acc[1] the strongest cooling. Deltas under 0.3 and distances past four radii (falloff
        // e^-4, about 0.018) are skipped. Example: delta 10, d 2, radius 2 gives 10 * e^-1, about
        // 3.68.
        if (Math.abs(delta) < 0.3F || d > REACH * radius) return acc;
        float v = delta * (float) Math.exp(-d / radius);
        if (v > 0.0F) acc[0] = Math.max(acc[0], v);
        else acc[1] = Math.min(acc[1], v);
        return acc;
    }

    static void noteCamera(double x, double y, double z, float radius) {
        long now = System.nanoTime();
        // A new note replaces any point in the same chunk column, and points older than 3 s are
        // dropped. With 16 points held, new ones are ignored until older ones expire.
        INTEREST.removeIf(i -> now - i.nanos > 3_000_000_000L
                || SectionPos.blockToSectionCoord(i.x) == SectionPos.blockToSectionCoord(x)
                && SectionPos.blockToSectionCoord(i.z) == SectionPos.blockToSectionCoord(z));
        if (INTEREST.size() < 16) INTEREST.add(new Interest(x, y, z, radius, now));
    }

    static void tick(ClientLevel level) {
        if (level != lastLevel) {
            clear();
            lastLevel = level;
        }
        long now = level.getGameTime();
        int budget = CHUNKS_PER_TICK;

        var cache = level.getChunkSource();
        for (Interest in : INTEREST) {
            // Example: radius 40 gives ceil(2.5) + 1 = 4, a 9x9 chunk square.
            int r = (int) Math.ceil(in.radius / 16.0) + 1;
            int[] offsets = orderFor(r);
            int ccx = SectionPos.blockToSectionCoord(in.x);
            int ccz = SectionPos.blockToSectionCoord(in.z);
            for (int i = 0; i < offsets.length; i += 2) {
                int cx = ccx + offsets[i], cz = ccz + offsets[i + 1];
                long key = ChunkPos.asLong(cx, cz);
                // WANTED is refreshed even after the budget is spent, so chunks in range are never
                // forgotten just for lacking a scan.
                WANTED.put(key, now);
                if (budget <= 0) continue;
                LevelChunk chunk = cache.getChunk(cx, cz, false);
                if (chunk == null) continue;
                WeakReference<LevelChunk> known = SCANNED_CHUNK.get(key);
                // Long.MIN_VALUE / 2 keeps the subtraction from overflowing while still making a
                // never-scanned chunk count as stale.
                boolean stale = known == null
                        || known.get() != chunk
                        || DIRTY.contains(key)
                        || now - SCANNED.getOrDefault(key, Long.MIN_VALUE / 2) >= RESCAN_TICKS;
                if (stale) {
                    scanChunk(level, cx, cz);
                    SCANNED.put(key, now);
                    SCANNED_CHUNK.put(key, new WeakReference<>(chunk));
                    DIRTY.remove(key);
                    budget--;
                }
            }
        }
        // Chunks outside every interest area for over 200 ticks lose their sources, glass and scan
        // bookkeeping.
        for (var it = WANTED.long2LongEntrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (now - e.getLongValue() > FORGET_TICKS) {
                long key = e.getLongKey();
                var old = BY_CHUNK.remove(key);
                if (old != null) old.keySet().forEach(BY_POS::remove);
                GLASS_BY_CHUNK.remove(key);
                SCANNED.remove(key);
                SCANNED_CHUNK.remove(key);
                DIRTY.remove(key);
                it.remove();
            }
        }

        ThermalEnvironment env = ThermalFeed.lastEnvironment();
        for (var it = BY_POS.values().iterator(); it.hasNext(); ) {
            Source s = it.next();
            BlockState state = level.getBlockState(s.pos);
            HeatSourceConfig.Entry entry = HeatSources.entry(state);
            // A block that is no longer a source keeps its old Source values until the next rescan
            // of its chunk drops it.
            if (entry == null) {
                continue;
            }
            s.state = state;
            s.entry = entry;
            // 288 K is the air temperature used before any environment has been captured.
            float air = env != null ? env.airAt(s.pos.getY() + 0.5) : 288.0F;
            float target = entry.isRunningGear() ? 0.0F
                    : HeatSources.targetDelta(state, level.getBlockEntity(s.pos), false, entry, air,
                    new double[]{s.pos.getX() + 0.5, s.pos.getY() + 0.5, s.pos.getZ() + 0.5});
            s.excess = approachSource(s.excess, target, entry);
            // Guns feed nothing into the hull, so their heat never spreads to neighbours.
            s.hull = approachHull(s.hull, entry.isGun() ? 0.0F : s.excess, entry);
            s.gunHeat = GunHeat.decayBody(s.entry, s.gunHeat);
            s.gunSpike = GunHeat.decaySpike(s.entry, s.gunSpike);
        }
    }

    /**
     * Mark a block change: its containing chunk is rescanned once the scan budget allows.
     */
    public static void onBlockChanged(ClientLevel level, BlockPos pos) {
        if (level != lastLevel) return;
        // Only chunks currently wanted are marked, and the rescan happens in tick when the budget
        // reaches them.
        long key = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        if (WANTED.containsKey(key)) DIRTY.add(key);
    }

    /**
     * The nearest-first (dx, dz) offset order (flat x, z pairs) for square radius `r`.
     */
    private static int[] orderFor(int r) {
        // Only one radius is cached, so alternating radii rebuild the list each time. For r = 1
        // the order is (0,0), then the four edge neighbours, then the corners. List.sort is
        // stable, so ties keep dx-then-dz order.
        if (r == orderRadius) return order;
        var list = new ArrayList<int[]>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) list.add(new int[]{dx, dz, dx * dx + dz * dz});
        }
        list.sort((a, b) -> Integer.compare(a[2], b[2]));
        int[] out = new int[list.size() * 2];
        for (int i = 0; i < list.size(); i++) {
            out[i * 2] = list.get(i)[0];
            out[i * 2 + 1] = list.get(i)[1];
        }
        order = out;
        orderRadius = r;
        return out;
    }

    /**
     * Rebuild one chunk's source list from a section-level scan.
     */
    private static void scanChunk(ClientLevel level, int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        var old = BY_CHUNK.remove(key);
        // Old sources are unindexed first, but the Source objects are reused below so accumulated
        // heat survives a rescan.
        if (old != null) old.keySet().forEach(BY_POS::remove);
        LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
        if (chunk == null) return;
        Long2ObjectOpenHashMap<Source> found = null;
        var sections = chunk.getSections();
        GLASS_BY_CHUNK.remove(key);
        LongArrayList glass = null;
        for (int i = 0; i < sections.length; i++) {
            var sec = sections[i];
            if (sec == null || sec.hasOnlyAir()) continue;
            // maybeHas checks the section palette to skip sections cheaply. It can over-report, so
            // each block is still tested.
            if (sec.maybeHas(ThermalGlass::isGlass)) {
                int gy = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            if (ThermalGlass.isGlass(sec.getBlockState(x, y, z))) {
                                if (glass == null) glass = new LongArrayList();
                                glass.add(BlockPos.asLong((cx << 4) + x, gy + y, (cz << 4) + z));
                            }
                        }
                    }
                }
            }
            if (!sec.maybeHas(HeatSources::isCandidate)) continue;
            int baseY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = sec.getBlockState(x, y, z);
                        HeatSourceConfig.Entry entry = HeatSources.entry(state);
                        if (entry == null) continue;
                        BlockPos pos = new BlockPos((cx << 4) + x, baseY + y, (cz << 4) + z);
                        long p = pos.asLong();
                        Source s = old != null ? old.get(p) : null;
                        if (s == null) s = new Source(pos, state, entry);
                        if (found == null) found = new Long2ObjectOpenHashMap<>();
                        found.put(p, s);
                        BY_POS.put(p, s);
                    }
                }
            }
        }
        if (found != null) BY_CHUNK.put(key, found);
        if (glass != null) GLASS_BY_CHUNK.put(key, glass);
    }

    static void clear() {
        BY_CHUNK.clear();
        BY_POS.clear();
        GLASS_BY_CHUNK.clear();
        SCANNED.clear();
        WANTED.clear();
        SCANNED_CHUNK.clear();
        DIRTY.clear();
    }

    /**
     * Apparent Kelvin at a block: air plus the stronger of its own heat and the spread of nearby sources,
     * or NaN if the block is untracked and the spread is negligible.
     */
    static float kelvinAt(BlockPos pos, ThermalFrame f) {
        // Example: air 280 K, own total 5 and spread -8 gives -8, because the larger magnitude
        // wins, so the result is 272 K.
        Source own = BY_POS.get(pos.asLong());
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
        float air = f.env.airAt(cy);
        float[] acc = new float[2];
        float scale = spreadScale(air, 0.0);
        for (Source s : BY_POS.values()) {
            // Guns never spread, and the block's own source is handled separately.
            if (s.entry.isGun() || s == own) continue;
            float r = Math.max(0.3F, s.entry.radius()) * scale;
            // Distance is measured roughly to the source block's surface: centre distance minus
            // 0.5, floored at zero.
            double d = Math.max(Math.sqrt(s.pos.distToCenterSqr(cx, cy, cz)) - 0.5, 0.0);
            combine(acc, s.hull, d, r);
        }
        float extra = acc[0] + acc[1];
        if (own != null) {
            float self = own.total();
            extra = Math.abs(self) >= Math.abs(extra) ? self : extra;
        }
        if (own == null && Math.abs(extra) < 0.3F) return Float.NaN;
        return air + extra;
    }

    static void forEachSpreading(ThermalFrame f, Consumer<Source> action) {
        // Chosen by hull, not total, as kelvinAt spreads it: a switched-off source's hull is still warm.
        forEachNear(f, s -> { if (!s.entry.isGun() && Math.abs(s.hull) >= 0.3F) action.accept(s); });
    }

    /**
     * Visit every source worth illuminating: heated enough, and within the fog distance of the camera.
     */
    static void forEachVisible(ThermalFrame f, Consumer<Source> action) {
        forEachNear(f, s -> { if (Math.abs(s.total()) >= 0.3F) action.accept(s); });
    }

    private static void forEachNear(ThermalFrame f, Consumer<Source> action) {
        // Fog end plus an 8-block margin, compared squared so no square root is taken.
        double r2 = (double) (f.fogEnd + 8.0F) * (f.fogEnd + 8.0F);
        for (var e : BY_POS.long2ObjectEntrySet()) {
            Source s = e.getValue();
            if (s.pos.distToCenterSqr(f.camX, f.camY, f.camZ) > r2) continue;
            action.accept(s);
        }
    }

    @Nullable
    static GunHeat.Shot planShot(Vec3 at, Set<String> groups, long tick) {
        HeatSourceConfig cfg = HeatSources.config();
        return GunHeat.plan(BY_POS.values(), s -> s.pos, s -> s.entry, groups, at.x, at.y, at.z,
                (double) cfg.shotRadius * cfg.shotRadius, 1.0, (s, rate) -> {
                    // The tick guard applies at most one shot per gun per game tick, even if
                    // several sounds resolve to it.
                    if (s.lastShot == tick) return;
                    s.lastShot = tick;
                    s.gunHeat = GunHeat.addBody(s.entry, s.gunHeat, rate);
                    s.gunSpike = GunHeat.addSpike(s.entry, s.gunSpike, rate);
                });
    }

}
