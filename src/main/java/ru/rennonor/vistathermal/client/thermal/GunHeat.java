package ru.rennonor.vistathermal.client.thermal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import ru.rennonor.vistathermal.ThermalConfig;
import ru.rennonor.vistathermal.thermal.HeatSourceConfig;

/**
 * Firearm heat: a weapon is a contiguous line of same-group gun blocks along one axis.
 * A shot heats every member of the line, each capped by its group's maxDelta.
 */
final class GunHeat {

    private GunHeat() {}

    /**
     * Whether a shot with the given sound groups heats this gun: an unattributed shot
     * (groups == null) hits any gun, otherwise the gun's group must be among the shot's groups.
     */
    static boolean hits(@Nullable Set<String> groups, HeatSourceConfig.Entry e) {
        // Non-gun entries are never heated by shots, even unattributed ones.
        if (!e.isGun()) return false;
        // && binds tighter than ||, so a gun with no group is hit only by an unattributed shot.
        return groups == null || e.group() != null && groups.contains(e.group());
    }

    /** A gun sound heard this tick. Coincident events (see {@link #SAME_POINT})
     *  are later merged into one {@link ShotSounds}. */
    private record Heard(ResourceLocation id, double x, double y, double z, long tick) {}

    /** A shot event: its position/tick plus the sound groups that attribute it.
     *  {@link #groups()} is null when no sound was recognized (unattributed shot). */
    record ShotSounds(double x, double y, double z, @Nullable Set<String> groups, long tick,
                      List<ResourceLocation> ids) {
    }

    /** Two sounds within this 3-D distance (in blocks) are the same muzzle event. */
    private static final double SAME_POINT = 0.5;

    /**
     * Touched without locks, so hear and takeShots are expected on one thread.
     */
    private static final List<Heard> HEARD = new ArrayList<>();
    private static final int MAX_WEAPON_BLOCKS = 256;

    /** Buffers a heard gun sound; the buffer holds at most 1024 entries. */
    static void hear(ResourceLocation id, double x, double y, double z, long tick) {
        // Sounds beyond the cap are dropped until the next takeShots drains the buffer.
        if (HEARD.size() < 1024) HEARD.add(new Heard(id, x, y, z, tick));
    }

    /** A sound's configured gun groups, or null when it has none. */
    @Nullable
    private static Set<String> groupsOf(ResourceLocation id) {
        List<String> g = HeatSources.config().gunSoundGroups.get(id);
        // Returns a fresh mutable set each time, because the caller narrows it with retainAll.
        return g == null || g.isEmpty() ? null : new HashSet<>(g);
    }

    /**
     * Drains the sounds heard since the last call and groups them into shots: events of
     * the same tick whose positions lie within {@link #SAME_POINT} of each other form one
     * shot, attributed to the intersection of its sounds' groups. When the recognized
     * sounds share no group, each sound becomes its own shot with its own groups.
     */
    static List<ShotSounds> takeShots() {
        List<ShotSounds> out = new ArrayList<>();
        if (HEARD.isEmpty()) return out;
        boolean[] used = new boolean[HEARD.size()];
        double same2 = SAME_POINT * SAME_POINT;
        for (int i = 0; i < HEARD.size(); i++) {
            if (used[i]) continue;
            Heard first = HEARD.get(i);
            // coincident events of the same tick: one shot, several sounds
            List<Heard> shot = new ArrayList<>();
            // Each sound is compared with the first sound of the shot, not chained between
            // members. A later sound that is close only to another member starts a shot of its
            // own.
            for (int j = i; j < HEARD.size(); j++) {
                Heard h = HEARD.get(j);
                if (used[j] || h.tick != first.tick) continue;
                double dx = h.x - first.x, dy = h.y - first.y, dz = h.z - first.z;
                if (dx * dx + dy * dy + dz * dz >= same2) continue;
                used[j] = true;
                shot.add(h);
            }
            // the shot's groups: whatever every recognized sound agrees on
            Set<String> common = null;
            for (Heard h : shot) {
                Set<String> g = groupsOf(h.id);
                // Unrecognized sounds do not narrow the groups. A shot made only of them stays
                // null, meaning unattributed.
                if (g == null) continue;
                if (common == null) common = g;
                else common.retainAll(g);
            }
            if (common != null && common.isEmpty()) {
                // the sounds share no group: each sound is a shot of its own groups
                for (Heard h : shot) {
                    out.add(new ShotSounds(h.x, h.y, h.z, groupsOf(h.id), h.tick,
                            List.of(h.id)));
                }
            } else {
                // A non-empty intersection, or null for an unattributed shot. The shot takes the
                // first sound's position.
                out.add(new ShotSounds(first.x, first.y, first.z, common, first.tick,
                        shot.stream().map(Heard::id).toList()));
            }
        }
        HEARD.clear();
        return out;
    }

    /** Adds one shot's body heat, saturating toward the group's maxDelta. */
    static float addBody(HeatSourceConfig.Entry e, float body, float rate) {
        HeatSourceConfig.GunGroup g = HeatSources.config().groupOf(e);
        float max = g.maxDelta() * e.shotScale();
        // A zero or negative ceiling turns off body heating, which also avoids dividing by zero.
        if (max <= 0f) return body;
        // The gain shrinks as body nears max: at body = max/2 a shot adds half of shotDelta ×
        // scale × rate, and at max or above it adds nothing.
        return body + g.shotDelta() * e.shotScale() * rate * Math.max(0f, 1f - body / max);
    }

    /** +delta into the muzzle spike for one shot, capped by the maxDelta ceiling. */
    static float addSpike(HeatSourceConfig.Entry e, float spike, float rate) {
        HeatSourceConfig.GunGroup g = HeatSources.config().groupOf(e);
        return Math.min(spike + g.spikeDelta() * e.shotScale() * rate, g.maxDelta() * e.shotScale());
    }

    /** One body cooling step, with the slow-cooling scale applied to the time constant. */
    static float decayBody(HeatSourceConfig.Entry e, float body) {
        if (body == 0f) return 0f;
        HeatSourceConfig.GunGroup g = HeatSources.config().groupOf(e);
        float tau = g.cooling() * (float) ThermalConfig.SLOW_COOLING_SCALE.get().doubleValue();
        // The tau floor of 0.05 keeps a zero or negative cooling value from dividing by zero or
        // giving growth. Values under 0.01 snap to 0, so the zero check above can skip the work.
        float v = body * (float) Math.exp(-WorldHeat.step / Math.max(tau, 0.05f));
        return v < 0.01f ? 0f : v;
    }

    /** One muzzle-spike cooling step: a short exponential decay. */
    static float decaySpike(HeatSourceConfig.Entry e, float spike) {
        if (spike == 0f) return 0f;
        HeatSourceConfig.GunGroup g = HeatSources.config().groupOf(e);
        float v = spike * (float) Math.exp(-WorldHeat.step / Math.max(g.spikeTime(), 0.05f));
        return v < 0.01f ? 0f : v;
    }

    /** A resolved shot: the squared distance to the credited gun (scaled by unit2) plus
     *  the action that heats the whole weapon line. */
    record Shot(double dist2, Runnable apply) {}

    /**
     * Resolves one shot: the gun to credit (nearest matching gun within {@code r2}) and
     * a {@link Shot} that heats the weapon line through it. The line runs along the dominant
     * axis of the offset from the gun to the shot, or along the longest same-group line when
     * the shot lies inside the gun's block, and stops at the first non-matching block or at
     * {@code MAX_WEAPON_BLOCKS}. The weapon takes its slowest member's rate.
     * Returns null when no gun matches.
     */
    static <S> Shot plan(Iterable<S> sources, Function<S, BlockPos> pos,
            Function<S, HeatSourceConfig.Entry> entry, @Nullable Set<String> groups,
            double lx, double ly, double lz, double r2, double unit2,
            BiConsumer<S, Float> heat) {
        // index all guns by position and track the nearest matching one
        Map<BlockPos, S> guns = new HashMap<>();
        S nearest = null;
        // Starting at r2 makes r2 an inclusive search radius. Among equal distances the last
        // source wins because of <=.
        double best = r2;
        for (S s : sources) {
            HeatSourceConfig.Entry e = entry.apply(s);
            if (!e.isGun()) continue;
            BlockPos p = pos.apply(s);
            // Every gun is indexed, even one that misses this shot's groups, because the weapon
            // line is made of same-group neighbours.
            guns.put(p, s);
            if (!hits(groups, e)) continue;
            double dx = p.getX() + 0.5 - lx, dy = p.getY() + 0.5 - ly, dz = p.getZ() + 0.5 - lz;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 <= best) {
                best = d2;
                nearest = s;
            }
        }
        if (nearest == null) return null;

        String group = entry.apply(nearest).group();
        BlockPos start = pos.apply(nearest);
        Predicate<BlockPos> same = p -> {
            S s = guns.get(p);
            return s != null && Objects.equals(entry.apply(s).group(), group);
        };
        double ax = lx - (start.getX() + 0.5), ay = ly - (start.getY() + 0.5), az = lz - (start.getZ() + 0.5);
        double m = Math.max(Math.abs(ax), Math.max(Math.abs(ay), Math.abs(az)));
        Direction.Axis axis;
        // A Chebyshev offset of 0.5 or more puts the shot on or past a face of the gun's block.
        // Ties between axes resolve as X, then Y, then Z.
        if (m >= 0.5) {
            // the shot lies outside the gun's block: follow the dominant axis of the offset
            axis = m == Math.abs(ax) ? Direction.Axis.X : m == Math.abs(ay) ? Direction.Axis.Y : Direction.Axis.Z;
        } else {
            // the shot lies inside the gun's block: take the longest matching line through it;
            // a tie keeps the first axis
            axis = Direction.Axis.X;
            int longest = -1;
            for (Direction.Axis candidate : Direction.Axis.values()) {
                int n = lineLength(start, candidate, same);
                if (n > longest) {
                    longest = n;
                    axis = candidate;
                }
            }
        }

        // collect the contiguous same-group guns along the axis in both directions
        List<S> weapon = new ArrayList<>();
        weapon.add(nearest);
        for (Direction.AxisDirection sign : Direction.AxisDirection.values()) {
            Direction d = Direction.fromAxisAndDirection(axis, sign);
            BlockPos p = start.relative(d);
            // The cap is shared by both directions, so the first direction can use the whole
            // budget.
            while (weapon.size() < MAX_WEAPON_BLOCKS && same.test(p)) {
                weapon.add(guns.get(p));
                p = p.relative(d);
            }
        }
        // the weapon fires at its slowest member's rate
        float rate = 1f;
        for (S s : weapon) rate = Math.min(rate, entry.apply(s).rateScale());
        // rate starts at 1, so a rateScale above 1 never speeds a weapon up. A negative one is
        // clamped to 0.
        float weaponRate = Math.max(rate, 0f);
        // Nothing is heated until the caller runs apply, so it can first pick the shot with the
        // smallest dist2.
        return new Shot(best * unit2, () -> weapon.forEach(s -> heat.accept(s, weaponRate)));
    }

    /** Length of the same-group line through {@code start} along {@code axis}, capped at MAX_WEAPON_BLOCKS. */
    private static int lineLength(BlockPos start, Direction.Axis axis, Predicate<BlockPos> same) {
        int n = 1;
        for (Direction.AxisDirection sign : Direction.AxisDirection.values()) {
            Direction d = Direction.fromAxisAndDirection(axis, sign);
            BlockPos p = start.relative(d);
            while (n < MAX_WEAPON_BLOCKS && same.test(p)) {
                n++;
                p = p.relative(d);
            }
        }
        return n;
    }

    /** Combined body and spike heat of a gun, capped at its group's maximum. */
    static float total(HeatSourceConfig.Entry e, float body, float spike) {
        if (body == 0f && spike == 0f) return 0f;
        return Math.min(body + spike, HeatSources.config().groupOf(e).maxDelta() * e.shotScale());
    }

}
