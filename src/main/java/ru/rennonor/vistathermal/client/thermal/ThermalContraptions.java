package ru.rennonor.vistathermal.client.thermal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import ru.rennonor.vistathermal.CameraMod;
import ru.rennonor.vistathermal.frame.SableSupport;
import ru.rennonor.vistathermal.thermal.HeatSourceConfig;

/**
 * Heat sources on Create contraptions. Contraption blocks are not part of the
 * level, so each contraption's block map is walked every 3 s, the cached heat
 * sources are advanced every tick, and their shells are drawn through the
 * contraption's render-time transform.
 *
 * <p>Create is reached through reflection, so the integration stays off
 * when Create is absent.
 */
final class ThermalContraptions {

    private ThermalContraptions() {}

    /** Source in contraption-local space, with its own excess heat and gun heat. */
    private static final class Src {
        final BlockPos local;
        BlockState state;
        HeatSourceConfig.Entry entry;
        float excess;
        float gunHeat;
        float gunSpike;
        /** Last game tick a shot warmed this source — at most one warm-up
         *  per source per tick. */
        long lastShot = Long.MIN_VALUE;

        Src(BlockPos local, BlockState state, HeatSourceConfig.Entry entry) {
            this.local = local;
            this.state = state;
            this.entry = entry;
        }

        float total() {
            return excess + GunHeat.total(entry, gunHeat, gunSpike);
        }
    }

    private static final class State {
        final List<Src> sources = new ArrayList<>();
        /**
         * Starts half-way to Long.MIN_VALUE so that now - lastScan cannot overflow and the first
         * tick always triggers a scan.
         */
        long lastScan = Long.MIN_VALUE / 2;
        /**
         * Game tick this contraption was last in the render list; states unseen for more than 40
         * ticks are dropped.
         */
        long seen;
    }

    private static final Map<Integer, State> STATES = new HashMap<>();

    /**
     * 60 ticks is 3 s at 20 ticks per second.
     */
    private static final int RESCAN_TICKS = 60;

    // Reflected Create API.
    @Nullable private static Class<?> entityClass;
    @Nullable private static Method getContraption;
    @Nullable private static Method getBlocks;
    @Nullable private static Method toGlobal;
    @Nullable private static Method toLocal;
    private static boolean resolved;
    private static boolean disabled;

    /**
     * Resolves only once. Any failure, including a missing class, leaves the integration disabled
     * for the rest of the session.
     */
    private static boolean resolve() {
        if (resolved) return !disabled;
        resolved = true;
        try {
            entityClass = Class.forName(
                    "com.simibubi.create.content.contraptions.AbstractContraptionEntity");
            getContraption = entityClass.getMethod("getContraption");
            Class<?> contraption = Class.forName(
                    "com.simibubi.create.content.contraptions.Contraption");
            getBlocks = contraption.getMethod("getBlocks");
            toGlobal = entityClass.getMethod("toGlobalVector", Vec3.class, float.class);
            toLocal = entityClass.getMethod("toLocalVector", Vec3.class, float.class);
        } catch (ClassNotFoundException e) {
            disabled = true; // Create absent
        } catch (Throwable t) {
            disabled = true;
            CameraMod.LOG.warn("[vista_thermal_camera] Create contraptions: API changed, "
                    + "thermal heat on contraptions disabled ({})", t.toString());
        }
        return !disabled;
    }

    private static boolean isContraption(Entity e) {
        return entityClass != null && entityClass.isInstance(e);
    }

    /** Sable sub-level the entity sits in, or null when Sable is not loaded
     *  or the entity is in the plain world. */
    @Nullable
    private static Object subLevelOf(ClientLevel level, Entity e) {
        return SableSupport.isLoaded() ? ThermalStructures.subLevelAt(level, e.position()) : null;
    }

    /** Rescan block maps periodically, move every source's excess toward its
     *  target and decay gun heat. */
    static void tick(ClientLevel level) {
        if (!resolve()) return;
        long now = level.getGameTime();
        for (Entity e : level.entitiesForRendering()) {
            if (!isContraption(e)) continue;
            // States are keyed by entity id, so heat survives only while the same entity stays in
            // view.
            State st = STATES.computeIfAbsent(e.getId(), k -> new State());
            st.seen = now;
            // A new state always scans here because of its initial lastScan.
            if (now - st.lastScan >= RESCAN_TICKS) {
                scan(e, st);
                st.lastScan = now;
            }
            // Squared speed above 0.0025 is faster than 0.05 blocks per tick, or 1 block per
            // second.
            boolean moving = e.getDeltaMovement().lengthSqr() > 0.0025;
            ThermalEnvironment env = ThermalFeed.lastEnvironment();
            // Falls back to 288 K until the feed has produced an environment.
            float air = env != null ? env.airAt(e.getY()) : 288f;
            for (Src s : st.sources) {
                // Running gear stores no excess.
                float target = s.entry.isRunningGear() ? 0f
                        : HeatSources.targetDelta(s.state, null, moving, s.entry, air, null);
                s.excess = WorldHeat.approachSource(s.excess, target, s.entry);
                s.gunHeat = GunHeat.decayBody(s.entry, s.gunHeat);
                s.gunSpike = GunHeat.decaySpike(s.entry, s.gunSpike);
            }
        }
        // Runs after the loop, so any contraption not rendered for 40 ticks (about 2 s) loses its
        // stored heat.
        STATES.values().removeIf(s -> now - s.seen > 40); // ~2 s off-screen grace
    }

    /** Re-walk the contraption's current block map. Heat persists across
     *  rescans for blocks that stay (matched by their contraption-local pos). */
    private static void scan(Entity e, State st) {
        // Keyed by contraption-local position, so blocks that remain keep their Src object with
        // its excess and gun heat.
        Map<BlockPos, Src> old = new HashMap<>();
        for (Src s : st.sources) old.put(s.local, s);
        // Cleared before the reflective calls, so a null contraption or a failed call leaves the
        // contraption with no sources.
        st.sources.clear();
        try {
            Object contraption = getContraption.invoke(e);
            if (contraption == null) return;
            Object blocks = getBlocks.invoke(contraption);
            if (!(blocks instanceof Map<?, ?> map)) return;
            for (Map.Entry<?, ?> b : map.entrySet()) {
                if (!(b.getKey() instanceof BlockPos pos)
                        || !(b.getValue() instanceof StructureTemplate.StructureBlockInfo info)) {
                    continue;
                }
                HeatSourceConfig.Entry entry = HeatSources.entry(info.state());
                if (entry == null) continue; // not a heat source
                Src s = old.get(pos);
                // A reused Src keeps its heat but takes the block's current state and entry. New
                // keys are made immutable so the map key cannot change under the list.
                if (s != null) { s.state = info.state(); s.entry = entry; }
                st.sources.add(s != null ? s : new Src(pos.immutable(), info.state(), entry));
            }
        } catch (Throwable ignored) {
            // API drift: this contraption stays heat-neutral rather than crash.
        }
    }

    /**
     * Plans a shot fired at {@code at} against the heat sources of nearby
     * contraptions, warming the sources it hits. Returns the closest plan,
     * or null when no contraption source is in range.
     */
    @Nullable
    static GunHeat.Shot planShot(ClientLevel level, Vec3 at, Set<String> groups, long tick) {
        if (!resolve()) return null;
        HeatSourceConfig cfg = HeatSources.config();
        // Radius in world blocks. It is divided by unit² below when the contraption lives in a
        // plot.
        double r2 = cfg.shotRadius * cfg.shotRadius;
        GunHeat.Shot best = null;
        for (Entity e : level.entitiesForRendering()) {
            if (!isContraption(e)) continue;
            Object sl = subLevelOf(level, e);
            // A contraption inside a Sable sub-level lives in plot coordinates, so the shot point
            // is moved into that space first.
            Vec3 shot = sl != null ? ThermalStructures.worldToPlot(sl, at) : at;
            double unit = sl != null ? ThermalStructures.plotScale(sl) : 1.0;
            // ignore far contraptions (64 blocks, scaled to plot units)
            if (e.distanceToSqr(shot) > 4096.0 / (unit * unit)) continue;
            State st = STATES.get(e.getId());
            // No state means tick has not seen this contraption yet, so it has no sources.
            if (st == null) continue;
            try {
                // Partial tick 1 uses the end-of-tick transform.
                Vec3 local = (Vec3) toLocal.invoke(e, shot, 1f);
                GunHeat.Shot candidate = GunHeat.plan(st.sources, s -> s.local, s -> s.entry,
                        groups, local.x, local.y, local.z, r2 / (unit * unit), unit * unit,
                        (s, rate) -> {
                            if (s.lastShot == tick) return; // one warm-up per source per tick
                            s.lastShot = tick;
                            s.gunHeat = GunHeat.addBody(s.entry, s.gunHeat, rate);
                            s.gunSpike = GunHeat.addSpike(s.entry, s.gunSpike, rate);
                        });
                // Among all contraptions, the candidate with the smallest dist2 wins.
                if (candidate != null && (best == null || candidate.dist2() < best.dist2())) {
                    best = candidate;
                }
            } catch (Throwable ignored) {
            }
        }
        return best;
    }

    /** Emit every noticeably warm or cold source's block shell through the
     *  contraption's render-time transform. */
    static void collectShells(ThermalFrame f, ThermalShells.Sink sink) {
        // resolve is not called here. Before it runs, entityClass is null and isContraption
        // rejects every entity.
        if (disabled || STATES.isEmpty()) return;
        ClientLevel level =
                net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return;
        // Contraptions farther than fog end plus 32 blocks from the camera are culled.
        double r2 = (f.fogEnd + 32f) * (double) (f.fogEnd + 32f);
        com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
        for (Entity e : level.entitiesForRendering()) {
            if (!isContraption(e)) continue;
            State st = STATES.get(e.getId());
            if (st == null || st.sources.isEmpty()) continue;
            Object sl = subLevelOf(level, e);
            Vec3 where = sl != null ? ThermalStructures.plotToWorld(sl, e.position()) : e.position();
            if (where.distanceToSqr(f.camX, f.camY, f.camZ) > r2) continue;
            try {
                // Mapping the origin and the three unit axes through toGlobal gives the
                // translation and the basis columns of the contraption's transform at this partial
                // tick.
                Vec3 o = (Vec3) toGlobal.invoke(e, Vec3.ZERO, f.partialTick);
                Vec3 ex = ((Vec3) toGlobal.invoke(e, new Vec3(1, 0, 0), f.partialTick)).subtract(o);
                Vec3 ey = ((Vec3) toGlobal.invoke(e, new Vec3(0, 1, 0), f.partialTick)).subtract(o);
                Vec3 ez = ((Vec3) toGlobal.invoke(e, new Vec3(0, 0, 1), f.partialTick)).subtract(o);
                if (sl != null) {
                    o = ThermalStructures.plotToWorld(sl, o);
                    ex = ThermalStructures.plotDirToWorld(sl, ex);
                    ey = ThermalStructures.plotDirToWorld(sl, ey);
                    ez = ThermalStructures.plotDirToWorld(sl, ez);
                }
                // The JOML constructor takes values column by column: ex, ey and ez become the
                // basis columns. The translation is camera-relative, which keeps float precision
                // near the camera.
                org.joml.Matrix4f m = new org.joml.Matrix4f(
                        (float) ex.x, (float) ex.y, (float) ex.z, 0f,
                        (float) ey.x, (float) ey.y, (float) ey.z, 0f,
                        (float) ez.x, (float) ez.y, (float) ez.z, 0f,
                        (float) (o.x - f.camX), (float) (o.y - f.camY), (float) (o.z - f.camZ), 1f);
                stack.setIdentity();
                stack.last().pose().set(m);
                // The normal matrix is the inverse transpose of the upper 3×3, which keeps normals
                // correct under non-uniform scale.
                stack.last().normal().set(new org.joml.Matrix3f(m).normal());
                // One air temperature, taken at the contraption origin's height, is used for all
                // of its blocks.
                float ta = f.env.airAt(o.y);
                for (Src s : st.sources) {
                    float total = s.total();
                    // Sources within 0.3 K of the air temperature are not drawn.
                    if (Math.abs(total) < 0.3f) continue;
                    // Drawn against an empty block getter at ZERO, so neighbour culling from the
                    // level does not apply. Placement comes only from the local coordinates.
                    sink.block(stack.last(), s.state, net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                            BlockPos.ZERO,
                            s.local.getX(), s.local.getY(), s.local.getZ(), ta + total);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
