/*
 * Keeps per-craft thermal state for every client sub-level supplied by Sable and feeds it to
 * rendering. Each world tick, tick() filters the craft's velocity and yaw rate, smooths its
 * aerodynamic heating and moves every heat source toward its target. Every RESCAN_TICKS, or when
 * the plot bounds or material-class generation change, it also rescans the blocks for sources and
 * rebuilds a 3D texture of material class ids. All state lives in STATES, which tick() fills and
 * prunes. The render-side methods read it, and they share a world-space list of hot points that is
 * rebuilt once per ThermalFrame. planShot is the only other writer, and it only adds weapon heat.
 * The GL calls need a current OpenGL context on the calling thread.
 */
package ru.rennonor.vistathermal.client.thermal;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

import ru.rennonor.vistathermal.ThermalConfig;
import ru.rennonor.vistathermal.thermal.HeatSourceConfig;

public final class ThermalStructures {
    private ThermalStructures() {
    }

    /**
     * One heat source block, identified by its plot-local position. scan() reuses an existing
     * instance for the same position, so accumulated excess, hull and weapon heat carry over a
     * rescan.
     */
    static final class Src {
        final BlockPos pos;
        BlockState state;
        HeatSourceConfig.Entry entry;
        // excess = the source's own temperature delta. hull = its outer surface, which follows
        // excess except on guns, where it stays at ambient. The shared heat field is fed hull.
        float excess;
        float hull;
        // Weapon heat: a slower body term and a short spike per shot, both decaying every tick.
        float gunHeat;
        float gunSpike;
        // A source is heated at most once per world tick, however many projectiles a shot has.
        long lastShot = Long.MIN_VALUE;

        Src(final BlockPos pos, final BlockState state, final HeatSourceConfig.Entry entry) {
            this.pos = pos;
            this.state = state;
            this.entry = entry;
        }

        /**
         * Own delta plus weapon heat as GunHeat combines them. tick() sorts sources by this value
         * and collectShells() draws with it, while hot() feeds the shared field from hull instead.
         */
        float total() {
            return excess + GunHeat.total(entry, gunHeat, gunSpike);
        }
    }

    /**
     * Per-craft state, created on first sight in tick() and read by every render-side method.
     */
    static final class State {
        final List<Src> sources = new ArrayList<>();
        /**
         * Starts at half of Long.MIN_VALUE so that now - lastScan cannot overflow and is still
         * huge on the first tick, which forces an immediate scan. With Long.MIN_VALUE itself, any
         * non-negative now would overflow to a negative difference.
         */
        long lastScan = Long.MIN_VALUE / 2;
        /**
         * Hash of the plot bounding box at the last scan, 0 for a null box. A different hash
         * triggers a rescan and a volume rebuild.
         */
        int boundsHash;
        final Vector3d prevPos = new Vector3d();
        boolean hasPrev;
        final Vector3d velocity = new Vector3d();
        double speed;
        // World-yaw rate, rad/s, measured from the change in orientation between ticks.
        final Quaterniond prevOrientation = new Quaterniond();
        double yawRate;
        float aeroSide;
        float aeroNose;
        boolean moving;
        /**
         * GL texture name, -1 until the first successful build. It is reused across rebuilds and
         * deleted in tick() once the craft is removed.
         */
        int volumeTex = -1;
        /**
         * Plot-local minimum corner and size of the uploaded volume. These are set only after an
         * upload succeeds and are read by applyUniforms.
         */
        int volMinX, volMinY, volMinZ, volSizeX, volSizeY, volSizeZ;
        boolean hasVolume;
        /**
         * MaterialClasses generation the current volume was built from. A mismatch with the
         * current generation forces a rebuild.
         */
        int volumeGeneration = -1;
    }

    /**
     * Weak keys let a sub-level that is no longer referenced drop out on its own. Removed crafts
     * are also pruned explicitly in tick() so that their textures get deleted.
     */
    private static final Map<ClientSubLevel, State> STATES = new WeakHashMap<>();

    /**
     * Length of the HeatPos/HeatRad uniform arrays. HEAT_POS and HEAT_RAD are sized from it, and
     * applyUniforms never uploads more entries than this.
     */
    private static final int MAX_SHADER_SOURCES = 16;

    // Scanning walks every section of the craft, so it runs every three seconds rather than every tick.
    private static final int RESCAN_TICKS = 60;

    /**
     * Runs once per client tick. It updates motion, aero heating, rescans and source temperatures
     * for every sub-level, then discards state for removed crafts.
     */
    static void tick(final ClientLevel level) {
        final ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        final long now = level.getGameTime();
        final ThermalEnvironment env = ThermalFeed.lastEnvironment();
        final double minSpeed = ThermalConfig.AERO_MIN_SPEED.get();
        // Per-tick exponential smoothing factor k = 1 - exp(-dt/tau), with dt = 0.05 s at 20 ticks
        // per second. For example, a time constant of 1 gives k ≈ 0.049, so about 63% of a step is
        // covered after 20 ticks.
        final float heatK = 1f - (float) Math.exp(-WorldHeat.DT / ThermalConfig.AERO_HEAT_TIME.get());
        final float coolK = 1f - (float) Math.exp(-WorldHeat.DT / ThermalConfig.AERO_COOL_TIME.get());

        for (final ClientSubLevel sl : container.getAllSubLevels()) {
            // A new craft starts with hasPrev false, so its first tick only records position and
            // orientation and leaves velocity and yaw rate at zero.
            final State st = STATES.computeIfAbsent(sl, k -> new State());

            // Velocity and world-yaw rate, both low-pass filtered.
            final Vector3d p = sl.logicalPose().position();
            final Quaterniond q = sl.logicalPose().orientation();
            if (st.hasPrev) {
                // The position change over one tick times 20 gives blocks per second. The lerp by
                // 0.3 is a low-pass filter against pose jitter.
                final Vector3d v = new Vector3d(p).sub(st.prevPos).mul(20d);
                st.velocity.lerp(v, 0.3d);

                // dq = q * conj(prev) is the rotation made during the last tick, in world frame.
                // Negating it when w < 0 selects the shorter arc, so the angle stays within π.
                final Quaterniond dq = new Quaterniond(q).mul(new Quaterniond(st.prevOrientation).conjugate());
                if (dq.w < 0) {
                    dq.mul(-1d);
                }
                // The angle is 2·acos(w), and the Y component of the rotation axis is dq.y /
                // sin(angle/2), so angle·axisY·20 is the yaw in rad/s. For example, 0.1 rad of
                // pure yaw in one tick gives y ≈ sin 0.05 and a rate of 2 rad/s. The min() keeps
                // acos inside its domain when rounding pushes w past 1.
                final double angle = 2d * Math.acos(Math.min(1d, dq.w));
                final double sin = Math.sqrt(Math.max(0d, 1d - dq.w * dq.w));
                // With no rotation, sin is near zero, and the division is skipped to avoid NaN or
                // infinity.
                final double yaw = sin > 1e-9d ? angle * dq.y / sin * 20d : 0d;
                st.yawRate += (yaw - st.yawRate) * 0.3d;
            }
            st.prevPos.set(p);
            st.prevOrientation.set(q);
            st.hasPrev = true;
            st.speed = st.velocity.length();
            // A craft counts as moving above 1 block per second. This flag is passed on to
            // HeatSources.targetDelta.
            st.moving = st.speed > 1d;

            // Aerodynamic heating of the hull: a side and a nose value, kept apart from the voxel
            // field and passed to the shader separately.
            float side = 0f;
            float nose = 0f;
            // Heating needs a captured environment and a speed above both the configured minimum
            // and 1 block/s. Otherwise the targets stay 0 and the values below decay at the
            // cooling rate.
            if (env != null && st.speed > minSpeed && st.speed > 1d) {
                final double ta = env.airAt(p.y);
                final double pr = ThermalAir.pressureRatio(level, p.x, p.y, p.z);
                // Ramps heating in from zero at minSpeed over a width of 0.15·minSpeed, but at
                // least 1 block/s. For example, minSpeed 20 gives a width of 3, so a speed of 21.5
                // yields fade 0.5.
                final double fade = Math.min(1d, (st.speed - minSpeed) / Math.max(0.15d * minSpeed, 1d));
                // Both values are wall temperature minus air temperature from
                // ThermalPhysics.wallTemperature, which differ only in the last argument: 1 for
                // the side and 3 for the nose.
                side = (float) ((ThermalPhysics.wallTemperature(st.speed, pr, ta, 1d) - ta) * fade);
                nose = (float) ((ThermalPhysics.wallTemperature(st.speed, pr, ta, 3d) - ta) * fade);
            }
            // Asymmetric smoothing moves toward a higher target with heatK and toward a lower one
            // with coolK.
            st.aeroSide += (side - st.aeroSide) * (side > st.aeroSide ? heatK : coolK);
            st.aeroNose += (nose - st.aeroNose) * (nose > st.aeroNose ? heatK : coolK);

            final BoundingBox3ic bb = sl.getPlot().getBoundingBox();
            // A rebuild happens every RESCAN_TICKS, on any change of the bounding box hash, or on
            // a new MaterialClasses generation.
            final int hash = bb == null ? 0 : Objects.hash(
                    bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ());
            // Also rebuild when the MaterialClasses generation changes, so the volume never keeps
            // stale class ids.
            if (now - st.lastScan >= RESCAN_TICKS || hash != st.boundsHash
                    || st.volumeGeneration != MaterialClasses.generation()) {
                scan(sl, st, bb);
                buildVolume(sl, st, bb);
                st.lastScan = now;
                st.boundsHash = hash;
                st.volumeGeneration = MaterialClasses.generation();
            }

            final ClientLevel plotLevel = sl.getLevel();
            final Pose3d pose = sl.logicalPose();
            // When no environment has been captured yet, the fixed value 288 is used as air
            // temperature.
            final float air = env != null ? env.airAt(p.y) : 288f;
            final Vector3d w = new Vector3d();
            // Each source re-reads its block every tick, so a changed state or a lost source is
            // noticed between rescans.
            for (final Src s : st.sources) {
                final BlockState state = plotLevel.getBlockState(s.pos);
                final HeatSourceConfig.Entry entry = HeatSources.entry(state);
                // The block is no longer a source. Excess and hull fade toward zero through
                // WorldHeat.approach with separate rates, until the next scan drops the entry.
                if (entry == null) {
                    // Removed between scans: fade out
                    s.excess = WorldHeat.approach(s.excess, 0f, WorldHeat.step, 4f, 45f);
                    s.hull = WorldHeat.approach(s.hull, 0f, WorldHeat.step, 120f, 360f);
                    continue;
                }
                s.state = state;
                s.entry = entry;
                final BlockEntity be = plotLevel.getBlockEntity(s.pos);
                worldOf(pose, s.pos, w);
                // Running gear heats from its own motion. Every other source gets its target from
                // HeatSources.targetDelta, which receives the world-space centre followed by the
                // plot-local block centre in one six-element array.
                final float target = entry.isRunningGear()
                        ? runningGearDelta(entry, state, be, sl, s.pos, st, w, p)
                        : HeatSources.targetDelta(state, be, st.moving, entry, air,
                                new double[] {w.x, w.y, w.z, s.pos.getX() + 0.5d, s.pos.getY() + 0.5d, s.pos.getZ() + 0.5d});
                s.excess = WorldHeat.approachSource(s.excess, target, entry);
                // A gun's outer surface stays at ambient; its heat shows only through total().
                s.hull = WorldHeat.approachHull(s.hull, entry.isGun() ? 0f : s.excess, entry);
                // Weapon heat decays every tick, independent of the source's target.
                s.gunHeat = GunHeat.decayBody(s.entry, s.gunHeat);
                s.gunSpike = GunHeat.decaySpike(s.entry, s.gunSpike);
            }
            // Strongest sources first, hot or cold.
            st.sources.sort((a, b) -> Float.compare(Math.abs(b.total()), Math.abs(a.total())));
        }
        // Prunes crafts that Sable marks as removed and deletes their voxel textures.
        STATES.entrySet().removeIf(e -> {
            if (!e.getKey().isRemoved()) {
                return false;
            }
            // A removed craft takes its voxel texture with it
            if (e.getValue().volumeTex >= 0) {
                GL11.glDeleteTextures(e.getValue().volumeTex);
            }
            return true;
        });
    }

    /**
     * Heat of running gear from the roll and slide at its position; lifted gear stays cold.
     */
    private static float runningGearDelta(final HeatSourceConfig.Entry e, final BlockState state, @Nullable final BlockEntity be,
                                          final ClientSubLevel sl, final BlockPos pos, final State st,
                                          final Vector3d world, final Vector3dc centre) {
        if (HeatSources.isLifted(be, e)) {
            return 0f;
        }

        // Split the point's velocity into slide along the axle and roll across it.
        Vector3d v = pointVelocity(sl, pos);
        if (v == null) {
            v = new Vector3d(st.velocity); // fall back to the craft's velocity
        }
        // The entry names a block-state property, and it counts as an axle only when its value is
        // a Direction.
        final Direction axle = axleOf(state, e.axle());
        final double slide;
        final double roll;

        if (axle != null) {
            final Vec3i n = axle.getNormal();
            // The axle normal is rotated into world space. Slide is the speed along it, and roll
            // is the horizontal part of what remains after that component is removed. Vertical
            // motion therefore never counts as roll.
            final Vector3d a = sl.logicalPose()
                    .transformNormal(new Vector3d(n.getX(), n.getY(), n.getZ()), new Vector3d()).normalize();
            slide = Math.abs(v.dot(a));
            final Vector3d rest = new Vector3d(v).fma(-v.dot(a), a);
            roll = Math.sqrt(rest.x * rest.x + rest.z * rest.z);
        } else {
            // Without an axle, sliding comes from the craft's yaw around its centre.
            roll = Math.sqrt(v.x * v.x + v.z * v.z);
            // centre is the craft's logical position passed in from tick(). Slide is the yaw rate
            // times the horizontal radius, so 0.5 rad/s at 4 blocks out gives 2 blocks/s.
            final double dx = world.x - centre.x(), dz = world.z - centre.z();
            slide = Math.abs(st.yawRate) * Math.sqrt(dx * dx + dz * dz);
        }

        // Sliding weighs three times as much as rolling.
        final double load = (roll + 3d * slide) / Math.max(e.fullSpeed(), 0.1f);
        return e.heatDelta() * (float) Math.min(1d, load);
    }

    /** Velocity at the block's centre, or null if Sable cannot provide it. */
    @Nullable
    private static Vector3d pointVelocity(final ClientSubLevel sl, final BlockPos pos) {
        // Any Throwable from Sable, errors included, is turned into null, which the caller
        // replaces with the craft velocity.
        try {
            return Sable.HELPER.getVelocity(sl.getLevel(),
                    new Vector3d(pos.getX() + 0.5d, pos.getY() + 0.5d, pos.getZ() + 0.5d), new Vector3d());
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * The axle direction from the block state property of the given name, if it holds a Direction.
     */
    @Nullable
    private static Direction axleOf(final BlockState state, final String property) {
        // getProperty yields null when the block has no property of that name. The pattern match
        // also rejects values that are not Directions.
        final Property<? extends Comparable<?>> p = state.getBlock().getStateDefinition().getProperty(property);
        return p != null && state.getValue(p) instanceof final Direction d ? d : null;
    }

    // --- Per-assembly voxel volume -------------------------------------------------------------
    //
    // Each craft gets a 3D texture over its plot's bounding box holding one MaterialClasses id per
    // block, one byte per texel, which the shader samples in plot-local coordinates.

    /** Texture unit the volume is bound to. */
    static final int VOLUME_UNIT = 12;
    /** Caps on the volume, so a bogus bounding box cannot allocate an oversized texture. */
    private static final int MAX_VOLUME_EDGE = 512;
    /**
     * 2^22 texels at one byte each caps the staging buffer at 4 MiB. The edge cap alone would
     * allow far more.
     */
    private static final int MAX_VOLUME_BLOCKS = 4_194_304;

    /**
     * Writes a plot-local grid of class ids into the craft's 3D texture. hasVolume is cleared
     * first, so a null or rejected box leaves the craft marked as having no volume, and
     * applyUniforms then sends HasVolume 0.
     */
    private static void buildVolume(final ClientSubLevel sl, final State st, final BoundingBox3ic bb) {
        st.hasVolume = false;
        if (bb == null) {
            return;
        }
        final int sx = bb.maxX() - bb.minX() + 1;
        final int sy = bb.maxY() - bb.minY() + 1;
        final int sz = bb.maxZ() - bb.minZ() + 1;
        // The product is taken in long. A box of 512×512×32 passes the edge check but is rejected
        // here at 8,388,608 blocks.
        if (sx <= 0 || sy <= 0 || sz <= 0 || sx > MAX_VOLUME_EDGE || sy > MAX_VOLUME_EDGE || sz > MAX_VOLUME_EDGE
                || (long) sx * sy * sz > MAX_VOLUME_BLOCKS) {
            return;
        }
        final ClientLevel level = sl.getLevel();
        // Off-heap, freed as soon as the texture upload has consumed it.
        final ByteBuffer buf = MemoryUtil.memAlloc(sx * sy * sz);
        try {
            final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int i = 0;
            // X varies fastest, then Y, then Z, so index = x + sx·(y + sy·z). This matches the
            // row, image and slice order that glTexImage3D expects.
            for (int z = 0; z < sz; z++) {
                for (int y = 0; y < sy; y++) {
                    for (int x = 0; x < sx; x++) {
                        pos.set(bb.minX() + x, bb.minY() + y, bb.minZ() + z);
                        buf.put(i++, (byte) MaterialClasses.classOf(level.getBlockState(pos)));
                    }
                }
            }
            // The texture name is created once and reused. glTexImage3D reallocates its storage
            // whenever the size changes.
            if (st.volumeTex < 0) {
                st.volumeTex = GL11.glGenTextures();
            }
            // The previously active unit is saved and restored so that GlStateManager's tracked
            // active unit ends up as it started.
            final int prev = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + VOLUME_UNIT);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, st.volumeTex);
            // Integer formats such as R8UI cannot be linearly filtered, so nearest filtering is
            // used. Only level 0 is declared because no mipmaps are uploaded.
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            // The value from begin() is handed back to end() once the upload is done.
            final int unpack = MaterialClasses.PixelStore.begin();
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8UI, sx, sy, sz, 0,
                    GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_BYTE, buf);
            MaterialClasses.PixelStore.end(unpack);
            GlStateManager._activeTexture(prev);
        } finally {
            // The buffer is freed even if the upload throws, so the off-heap allocation never
            // leaks.
            MemoryUtil.memFree(buf);
        }
        // These fields are recorded only after a successful upload, so they always describe the
        // texture actually bound.
        st.volMinX = bb.minX();
        st.volMinY = bb.minY();
        st.volMinZ = bb.minZ();
        st.volSizeX = sx;
        st.volSizeY = sy;
        st.volSizeZ = sz;
        st.hasVolume = true;
    }

    /**
     * Rebuilds the source list from the blocks inside the bounding box. Sources that are no longer
     * found are dropped together with their accumulated heat.
     */
    private static void scan(final ClientSubLevel sl, final State st, @Nullable final BoundingBox3ic bb) {
        // Source state is keyed by position; keep existing entries on re-scan so no source
        // heats from scratch
        final Map<BlockPos, Src> old = new HashMap<>();
        for (final Src s : st.sources) {
            old.put(s.pos, s);
        }
        st.sources.clear();
        // With no bounding box, the craft simply has no sources.
        if (bb == null) {
            return;
        }
        final ClientLevel level = sl.getLevel();
        final int minSec = SectionPos.blockToSectionCoord(bb.minY());
        final int maxSec = SectionPos.blockToSectionCoord(bb.maxY());
        for (int cx = SectionPos.blockToSectionCoord(bb.minX()); cx <= SectionPos.blockToSectionCoord(bb.maxX()); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(bb.minZ()); cz <= SectionPos.blockToSectionCoord(bb.maxZ()); cz++) {
                // The loops step over chunk columns and vertical sections covering the box, not
                // single blocks, and then test every block of each selected section.
                final LevelChunk chunk = level.getChunk(cx, cz);
                for (int sy = minSec; sy <= maxSec; sy++) {
                    final int idx = chunk.getSectionIndexFromSectionY(sy);
                    // Sections of the box that lie outside the chunk's height range are skipped.
                    if (idx < 0 || idx >= chunk.getSectionsCount()) {
                        continue;
                    }
                    final LevelChunkSection sec = chunk.getSection(idx);
                    // A palette test that rules out whole sections which cannot hold a candidate
                    // block, so most sections are never walked.
                    if (sec.hasOnlyAir() || !sec.maybeHas(HeatSources::isCandidate)) {
                        continue;
                    }
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                final BlockState state = sec.getBlockState(x, y, z);
                                final HeatSourceConfig.Entry entry = HeatSources.entry(state);
                                if (entry == null) {
                                    continue;
                                }
                                // Block coordinates come from section coordinates plus the
                                // in-section offset. For example, cx = -2 and x = 3 give -32 + 3 =
                                // -29.
                                final BlockPos pos = new BlockPos((cx << 4) + x, (sy << 4) + y, (cz << 4) + z);
                                final Src s = old.get(pos);
                                st.sources.add(s != null ? s : new Src(pos, state, entry));
                            }
                        }
                    }
                }
            }
        }
    }

    // --- Shader dispatch -----------------------------------------------------------------------

    private record Hot(double x, double y, double z, float excess, float radius) {
    }

    /**
     * Callback for forEachHotBlockEntity. It receives the block entity, its camera-relative model
     * matrix and its surface temperature in kelvin.
     */
    interface HotBlockEntitySink {
        void accept(BlockEntity blockEntity, Matrix4f transform, float kelvin);
    }

    /**
     * The list is cached per frame. hotFrame is compared by identity, so the list is rebuilt only
     * when a different ThermalFrame object arrives.
     */
    private static final List<Hot> HOT = new ArrayList<>();
    private static ThermalFrame hotFrame;

    // Cutoff for the shader's source list, in source radii rather than blocks.
    private static final float REACH = 4f;

    /**
     * Collects every craft's field-contributing sources as world-space points, with the hull delta
     * and a spread radius. For example, an entry radius of 2 with a spread scale of 1.5 gives 3
     * blocks. Radii below 0.3 are raised to 0.3 before scaling.
     */
    private static List<Hot> hot(final ThermalFrame f) {
        if (hotFrame == f) {
            return HOT;
        }
        hotFrame = f;
        HOT.clear();
        final Vector3d tmp = new Vector3d();
        for (final Map.Entry<ClientSubLevel, State> e : STATES.entrySet()) {
            final Pose3dc pose = e.getKey().renderPose();
            final State st = e.getValue();
            // Spread of the heat at this craft's air temperature and speed
            final float scale = WorldHeat.spreadScale(f.env.airAt(pose.position().y), st.speed);
            for (final Src s : st.sources) {
                // guns and negligible hull deltas stay out of the field
                if (s.entry.isGun() || Math.abs(s.hull) < 0.3f) {
                    continue;
                }
                worldOf(pose, s.pos, tmp);
                HOT.add(new Hot(tmp.x, tmp.y, tmp.z, s.hull, Math.max(0.3f, s.entry.radius()) * scale));
            }
        }
        return HOT;
    }

    /**
     * Block centre transformed through the given pose into world space, written into dest.
     */
    private static Vector3d worldOf(final Pose3dc pose, final BlockPos p, final Vector3d dest) {
        return pose.transformPosition(new Vector3d(p.getX() + 0.5d, p.getY() + 0.5d, p.getZ() + 0.5d), dest);
    }

    /**
     * The program id and uniform locations of the array uniforms are cached. They are re-queried
     * when a different shader program comes through, and a location of -1 means the program lacks
     * that uniform.
     */
    private static int arraysProgram = -1;
    private static int locHeatPos = -1;
    private static int locHeatRad = -1;
    private static final float[] HEAT_POS = new float[MAX_SHADER_SOURCES * 4]; // xyz + excess
    private static final float[] HEAT_RAD = new float[MAX_SHADER_SOURCES];

    /**
     * Sets one craft's uniforms on shader. It returns without changes when no frame has been
     * captured or subLevel is not a ClientSubLevel.
     */
    public static void applyUniforms(final ShaderInstance shader, @Nullable final Object subLevel,
                                     final double camX, final double camY, final double camZ) {
        final ThermalFrame f = ThermalFeed.capturedFrame();
        if (f == null || !(subLevel instanceof final ClientSubLevel sl)) {
            return;
        }
        final ThermalEnvironment env = f.env;
        final State st = STATES.get(sl);
        final Pose3dc pose = sl.renderPose();
        // The conjugate of the unit orientation is its inverse, which rotates world vectors into
        // plot-local axes.
        final Quaterniond inv = new Quaterniond(pose.orientation()).conjugate();

        final float ta = env.airAt(pose.position().y);
        uniform(shader, "AirTemp", ta);

        // The voxel volume is bound on its own texture unit, and the previous active unit restored.
        if (st != null && st.hasVolume && st.volumeTex >= 0) {
            // The camera is brought into plot space. VolOrigin is the camera's offset from the
            // volume's minimum corner, in plot blocks.
            final Vector3d plotCam = pose.transformPositionInverse(new Vector3d(camX, camY, camZ), new Vector3d());
            uniform3(shader, "VolOrigin", plotCam.sub(st.volMinX, st.volMinY, st.volMinZ));
            uniform3(shader, "VolSize", new Vector3d(st.volSizeX, st.volSizeY, st.volSizeZ));
            uniform(shader, "HasVolume", 1f);
            final int prev = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + VOLUME_UNIT);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, st.volumeTex);
            // The volume stays bound on unit 12 for the draw, while the active unit goes back to
            // what it was.
            GlStateManager._activeTexture(prev);
        } else {
            uniform(shader, "HasVolume", 0f);
        }

        // Sun and up in plot-local space
        uniform3(shader, "SunLocal", inv.transform(new Vector3d(env.sunDir.x, env.sunDir.y, env.sunDir.z)));
        uniform3(shader, "UpLocal", inv.transform(new Vector3d(0, 1, 0)));

        // Aerodynamic heating goes to the shader as two temperatures, side and nose, together with
        // the plot-local direction of motion.
        final Uniform aero = shader.getUniform("AeroTemp");
        if (st != null && st.aeroSide > 0.1f) {
            final Vector3d vel = st.velocity.lengthSquared() > 1e-6
                    ? inv.transform(new Vector3d(st.velocity)).normalize() : new Vector3d();
            uniform3(shader, "VelLocal", vel);
            if (aero != null) {
                // The pair is side and nose, in absolute temperatures, with the nose never below
                // the side. For example, air 250, side 30 and nose 20 give (280, 280). Below 0.1
                // of side heating, (0, 0) is sent instead.
                aero.set(ta + st.aeroSide, ta + Math.max(st.aeroNose, st.aeroSide));
                aero.upload();
            }
        } else {
            uniform3(shader, "VelLocal", new Vector3d());
            if (aero != null) {
                aero.set(0f, 0f);
                aero.upload();
            }
        }

        // Sources near this craft's box, weighted by magnitude and distance falloff, strongest first.
        final List<Hot> near = new ArrayList<>();
        final List<Float> weight = new ArrayList<>();
        final BoundingBox3dc bb = sl.boundingBox();
        for (final Hot h : hot(f)) {
            // With no bounding box the distance is 0, so every source passes the reach test.
            final double d = bb == null ? 0d : distanceToBox(h, bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ());
            // The cutoff scales with the source's radius: radius 3 reaches 12 blocks from the box.
            if (d > REACH * h.radius()) {
                continue;
            }
            near.add(h);
            // The weight decays exponentially with distance. For example, excess 100 at d = 3 with
            // radius 3 weighs 100·e^-1 ≈ 36.8.
            weight.add((float) (Math.abs(h.excess()) * Math.exp(-d / h.radius())));
        }
        final Integer[] order = new Integer[near.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Only the indices are sorted, by weight descending, so near and weight stay aligned.
        Arrays.sort(order, (a, b) -> Float.compare(weight.get(b), weight.get(a)));
        int count = 0;
        // Positions go into camera-relative plot-local space; radii are divided by the mean scale.
        final Vector3dc sc = pose.scale();
        final float unit = (float) scaleOf(pose);
        for (final Integer i : order) {
            if (count >= MAX_SHADER_SOURCES) {
                break;
            }
            final Hot h = near.get(i);
            final Vector3d l = inv.transform(new Vector3d(h.x() - camX, h.y() - camY, h.z() - camZ)).div(sc.x(), sc.y(), sc.z());
            HEAT_POS[count * 4] = (float) l.x;
            HEAT_POS[count * 4 + 1] = (float) l.y;
            HEAT_POS[count * 4 + 2] = (float) l.z;
            HEAT_POS[count * 4 + 3] = h.excess();
            HEAT_RAD[count] = h.radius() / unit;
            count++;
        }
        // The count is always uploaded, so a craft with no nearby sources sets 0 instead of
        // keeping the previous craft's count.
        final Uniform heatCount = shader.getUniform("HeatCount");
        if (heatCount != null) {
            heatCount.set(count);
            heatCount.upload();
        }
        // The arrays go straight through glUniform*fv. That writes to the program currently in
        // use, so this must run while shader is bound. All MAX_SHADER_SOURCES slots are uploaded,
        // and those past count keep older values.
        if (count > 0) {
            final int program = shader.getId();
            if (program != arraysProgram) {
                arraysProgram = program;
                locHeatPos = Uniform.glGetUniformLocation(program, "HeatPos");
                locHeatRad = Uniform.glGetUniformLocation(program, "HeatRad");
            }
            if (locHeatPos >= 0) {
                GL20.glUniform4fv(locHeatPos, HEAT_POS);
            }
            if (locHeatRad >= 0) {
                GL20.glUniform1fv(locHeatRad, HEAT_RAD);
            }
        }
    }

    /**
     * Per-axis distance outside the box, which is zero on an axis where the point lies between the
     * bounds. For example, x = 12 against a box spanning 0 to 10 gives dx = 2. A point inside the
     * box gets distance 0.
     */
    private static double distanceToBox(final Hot h, final double x0, final double y0, final double z0,
                                        final double x1, final double y1, final double z1) {
        final double dx = Math.max(Math.max(x0 - h.x(), 0d), h.x() - x1);
        final double dy = Math.max(Math.max(y0 - h.y(), 0d), h.y() - y1);
        final double dz = Math.max(Math.max(z0 - h.z(), 0d), h.z() - z1);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * A uniform the shader does not declare is skipped silently. The same holds in uniform3.
     */
    private static void uniform(final ShaderInstance shader, final String name, final float v) {
        final Uniform u = shader.getUniform(name);
        if (u != null) {
            u.set(v);
            u.upload();
        }
    }

    private static void uniform3(final ShaderInstance shader, final String name, final Vector3d v) {
        final Uniform u = shader.getUniform(name);
        if (u != null) {
            u.set((float) v.x, (float) v.y, (float) v.z);
            u.upload();
        }
    }

    // --- Extension surfaces --------------------------------------------------------------------

    // Surface temperature of a block on a craft: material, aerodynamic heating and the nearby heat
    // field, or the block's own source term where that is stronger than the field.
    static float blockEntityKelvin(final Object subLevel, final BlockPos pos, final ThermalFrame f) {
        // Callers pass a ClientSubLevel; any other type throws ClassCastException.
        final ClientSubLevel sl = (ClientSubLevel) subLevel;
        final ThermalEnvironment env = f.env;
        final Pose3dc pose = sl.renderPose();
        final float ta = env.airAt(pose.position().y);
        float t = MaterialClasses.surfaceKelvin(sl.getLevel().getBlockState(pos), env, ta);

        final State st = STATES.get(sl);
        Src own = null;
        if (st != null) {
            // Only positive side heating is added. It is applied to every block of the craft
            // alike.
            t += Math.max(st.aeroSide, 0f);
            for (final Src s : st.sources) {
                if (s.pos.equals(pos)) {
                    own = s;
                    break;
                }
            }
        }
        final Vector3d w = worldOf(pose, pos, new Vector3d());
        final float[] acc = new float[2];
        for (final Hot h : hot(f)) {
            final double d = Math.max(
                    Math.sqrt((h.x() - w.x) * (h.x() - w.x) + (h.y() - w.y) * (h.y() - w.y) + (h.z() - w.z) * (h.z() - w.z)) - 0.5d, 0d);
            WorldHeat.combine(acc, h.excess(), d, h.radius());
        }
        float extra = acc[0] + acc[1];
        if (own != null) {
            final float self = own.total();
            // Whichever is larger in magnitude wins, keeping its sign. For example, an own total
            // of 50 against a field of -80 gives -80.
            extra = Math.abs(self) >= Math.abs(extra) ? self : extra;
        }
        return t + extra;
    }

    static void forEachHotBlockEntity(final ThermalFrame f, final Predicate<BlockEntity> filter,
                                      final HotBlockEntitySink sink) {
        // A craft is skipped when its pose position is farther than √((fogEnd+32)² + 4096). For
        // example, fogEnd 96 gives about 143 blocks.
        final double r2 = (double) (f.fogEnd + 32f) * (f.fogEnd + 32f);
        for (final Map.Entry<ClientSubLevel, State> e : STATES.entrySet()) {
            final ClientSubLevel sl = e.getKey();
            final Pose3dc pose = sl.renderPose();
            if (new Vector3d(pose.position()).distanceSquared(f.camX, f.camY, f.camZ) > r2 + 4096d) {
                continue;
            }
            final BoundingBox3ic bb = sl.getPlot().getBoundingBox();
            if (bb == null) {
                continue;
            }
            final Quaternionf qf = new Quaternionf(pose.orientation());
            final Vector3dc sc = pose.scale();
            final ClientLevel level = sl.getLevel();
            final ClientLevelPlot plot = sl.getPlot();
            for (int cx = SectionPos.blockToSectionCoord(bb.minX()); cx <= SectionPos.blockToSectionCoord(bb.maxX()); cx++) {
                for (int cz = SectionPos.blockToSectionCoord(bb.minZ()); cz <= SectionPos.blockToSectionCoord(bb.maxZ()); cz++) {
                    // Chunk columns in the box that do not belong to this plot are ignored.
                    if (!plot.contains(new ChunkPos(cx, cz))) {
                        continue;
                    }
                    for (final BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
                        if (be.isRemoved() || !filter.test(be)) {
                            continue;
                        }
                        final float k = blockEntityKelvin(sl, be.getBlockPos(), f);
                        final float base = MaterialClasses.surfaceKelvin(be.getBlockState(), f.env,
                                f.env.airAt(pose.position().y));
                        // Block entities within 0.5 of their plain material temperature are not
                        // reported. The comparison base leaves out aero heating, so any side
                        // heating of 0.5 or more lets every one through.
                        if (Math.abs(k - base) < 0.5f) {
                            continue;
                        }
                        // Camera-relative transform of the block, including the pose's scale.
                        final BlockPos p = be.getBlockPos();
                        // Uses the block's corner, not its centre, transformed to world space and
                        // then offset by the camera.
                        final Vector3d off = pose.transformPosition(new Vector3d(p.getX(), p.getY(), p.getZ()), new Vector3d())
                                .sub(f.camX, f.camY, f.camZ);
                        sink.accept(be, new Matrix4f().translation((float) off.x, (float) off.y, (float) off.z)
                                .rotate(qf).scale((float) sc.x(), (float) sc.y(), (float) sc.z()), k);
                    }
                }
            }
        }
    }

    /**
     * Hands every sufficiently hot or cold source block within range to sink, together with its
     * temperature and a camera-relative pose.
     */
    static void collectShells(final ThermalFrame f, final ThermalShells.Sink sink) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        final double r2 = (double) (f.fogEnd + 32f) * (f.fogEnd + 32f);
        final PoseStack stack = new PoseStack();
        for (final Map.Entry<ClientSubLevel, State> e : STATES.entrySet()) {
            final ClientSubLevel sl = e.getKey();
            final State st = e.getValue();
            // Because tick() sorts sources by absolute total, a weak first entry means that no
            // source of this craft qualifies.
            if (st.sources.isEmpty() || Math.abs(st.sources.get(0).total()) < 0.3f) {
                continue;
            }
            final Pose3dc pose = sl.renderPose();
            final Vector3d pos = new Vector3d(pose.position());
            if (pos.distanceSquared(f.camX, f.camY, f.camZ) > r2 + 4096d) {
                continue;
            }
            final float ta = f.env.airAt(pos.y);
            stack.setIdentity();
            // Block positions are handed to sink relative to the pose's rotation point, while the
            // matrix carries the pose position relative to the camera, then rotation, then scale.
            final double rpx = pose.rotationPoint().x();
            final double rpy = pose.rotationPoint().y();
            final double rpz = pose.rotationPoint().z();
            // The pose matrix places the craft relative to the camera; block positions are passed
            // relative to the pose's rotation point.
            final Vector3dc sc = pose.scale();
            stack.last().pose().set(new Matrix4f()
                    .translate((float) (pos.x - f.camX), (float) (pos.y - f.camY), (float) (pos.z - f.camZ))
                    .rotate(new Quaternionf(pose.orientation()))
                    .scale((float) sc.x(), (float) sc.y(), (float) sc.z()));
            // The normal matrix carries the rotation only, without the scale.
            stack.last().normal().set(new Matrix3f().rotation(new Quaternionf(pose.orientation())));
            for (final Src s : st.sources) {
                final float total = s.total();
                if (Math.abs(total) < 0.3f) {
                    // This stops at the first weak source, relying on the same descending order.
                    break;
                }
                sink.block(stack.last(), s.state, sl.getLevel(), s.pos,
                        s.pos.getX() - rpx, s.pos.getY() - rpy, s.pos.getZ() - rpz, ta + total);
            }
        }
    }

    /** The nearest planned shot over all crafts; a heated source is heated at most once per tick. */
    @Nullable
    static GunHeat.Shot planShot(final ClientLevel level, final Vec3 at, final Set<String> groups, final long tick) {
        final var cfg = HeatSources.config();
        // The shot radius is in world blocks. It is divided by the squared mean scale to compare
        // in plot units. For example, radius 4 at scale 2 gives 16/4 = 4, so 2 plot blocks.
        final double r2 = cfg.shotRadius * cfg.shotRadius;
        GunHeat.Shot best = null;
        for (final Map.Entry<ClientSubLevel, State> entry : STATES.entrySet()) {
            final Pose3dc pose = entry.getKey().renderPose();
            final Vector3d local = pose.transformPositionInverse(new Vector3d(at.x, at.y, at.z), new Vector3d());
            final double unit2 = scaleOf(pose) * scaleOf(pose);
            final GunHeat.Shot shot = GunHeat.plan(entry.getValue().sources, source -> source.pos, source -> source.entry,
                    groups, local.x, local.y, local.z, r2 / unit2, unit2,
                    (source, rate) -> {
                        // The lastShot guard ensures that several projectiles of one tick heat a
                        // source only once.
                        if (source.lastShot == tick) {
                            return;
                        }
                        source.lastShot = tick;
                        source.gunHeat = GunHeat.addBody(source.entry, source.gunHeat, rate);
                        source.gunSpike = GunHeat.addSpike(source.entry, source.gunSpike, rate);
                    });
            // The shot with the smallest dist2 over all crafts is kept.
            if (shot != null && (best == null || shot.dist2() < best.dist2())) {
                best = shot;
            }
        }
        return best;
    }

    // --- Shared helpers ------------------------------------------------------------------------

    static Object subLevelAt(final ClientLevel level, final Vec3 pos) {
        final ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        for (final ClientSubLevel sl : container.getAllSubLevels()) {
            if (sl.getPlot().contains(pos)) {
                return sl;
            }
        }
        return null;
    }

    /**
     * This helper and the three after it all use the render pose, so they match what is drawn this
     * frame rather than the logical pose.
     */
    static Vec3 plotToWorld(final Object subLevel, final Vec3 p) {
        return ((ClientSubLevel) subLevel).renderPose().transformPosition(p);
    }

    static Vec3 plotDirToWorld(final Object subLevel, final Vec3 d) {
        return ((ClientSubLevel) subLevel).renderPose().transformNormal(d);
    }

    static Vec3 worldToPlot(final Object subLevel, final Vec3 w) {
        return ((ClientSubLevel) subLevel).renderPose().transformPositionInverse(w);
    }

    static double plotScale(final Object subLevel) {
        return scaleOf(((ClientSubLevel) subLevel).renderPose());
    }

    /**
     * The mean absolute scale across the axes, so (2, 2, -2) gives 2. Anything near zero falls
     * back to 1 so that callers can divide by it.
     */
    private static double scaleOf(final Pose3dc pose) {
        final Vector3dc sc = pose.scale();
        final double s = (Math.abs(sc.x()) + Math.abs(sc.y()) + Math.abs(sc.z())) / 3d;
        return s > 1e-6d ? s : 1d;
    }
}
