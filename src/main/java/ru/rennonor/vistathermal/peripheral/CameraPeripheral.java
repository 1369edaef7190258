/*
 * Exposes a view-finder block entity to ComputerCraft computers as a "thermal_camera" peripheral
 * that aims the camera, locks onto or cues toward structures found through SableLookup, and drives
 * HUD display settings. Lua calls that move the camera are queued as closures on the tile's shared
 * CameraState and run inside serverTick. Display settings are written straight into that state and
 * flagged for a prompt HUD packet. Each tick, serverTick drains the queue, resolves the locked
 * target and chooses auto-tracking or manual motion. It then steps a rate- and
 * acceleration-limited motion model, writes the orientation to the tile and clients, publishes
 * snapshots that the Lua getters read, and syncs the HUD. Angles are radians, with yaw wrapped to
 * ±π and pitch clamped to ±89°.
 */
package ru.rennonor.vistathermal.peripheral;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.mehvahdjukaar.moonlight.api.util.math.EntityAngles;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import ru.rennonor.vistathermal.frame.SableLookup;
import ru.rennonor.vistathermal.frame.SableStructure;
import ru.rennonor.vistathermal.frame.SableSupport;
import ru.rennonor.vistathermal.network.CameraHudSyncPayload;
import ru.rennonor.vistathermal.state.CameraAttachments;
import ru.rennonor.vistathermal.state.CameraState;
import ru.rennonor.vistathermal.state.CameraTicker;
import ru.rennonor.vistathermal.state.ThermalLens;

public class CameraPeripheral implements IPeripheral {

    public static final String TYPE = "thermal_camera";

    /**
     * Caps on per-tick angular rate (90°) and per-tick change of that rate (45°). The floor keeps
     * both limits positive, because brakeRate divides by the acceleration.
     */
    private static final float RATE_CAP      = (float) Math.toRadians(90.0);
    private static final float ACCEL_CAP     = (float) Math.toRadians(45.0);
    private static final float LIMIT_FLOOR   = 0.0001f;

    /**
     * Every held, reference and output pitch is clamped to this bound.
     */
    private static final float PITCH_LIMIT = (float) Math.toRadians(89.0);

    /**
     * A gap longer than CMD_IDLE_TICKS between aim commands makes the next command start a
     * one-tick segment. Otherwise the gap feeds an exponential average with weight
     * CMD_INTERVAL_EMA.
     */
    private static final int   CMD_IDLE_TICKS  = 10;
    private static final float CMD_INTERVAL_EMA = 0.3f;

    /**
     * When the queue is full, enqueue drops the oldest command to make room.
     */
    private static final int   MAX_QUEUED_COMMANDS = 256;

    /**
     * A structure is auto-locked only if its bearing lies within 3° of the search direction,
     * measured as the hypotenuse of the yaw and pitch differences.
     */
    private static final float ACQUIRE_CONE_RAD = (float) Math.toRadians(3.0);
    /**
     * Limits the rangefind ray march as well as contact listing and acquisition.
     */
    private static final double MAX_RANGE = 1500.0;

    /**
     * Accumulated manual corrections on a lock are clamped to ±20° per axis.
     */
    private static final float MAX_CORRECTION_RAD = (float) Math.toRadians(20.0);

    private static final int HUD_SYNC_PERIOD_TICKS = 4;

    /**
     * A pending auto-level request is dropped after this many ticks.
     */
    private static final int AUTO_LEVEL_TIMEOUT_TICKS = 200;

    /**
     * Shared by all cameras. Ids wrap from 1e9 back to 1, so an id is never 0, which marks "no
     * request".
     */
    private static final AtomicInteger LEVEL_REQUESTS = new AtomicInteger();

    private final ViewFinderBlockEntity tile;
    /**
     * Counts attached computers, so the ticker registration is removed only when the last one
     * detaches.
     */
    private final AtomicInteger attachedComputers = new AtomicInteger();
    /**
     * Own-structure id, cached for the game tick stored in ownSidTick.
     */
    private String ownSidCache = "";
    private long ownSidTick = Long.MIN_VALUE;

    /**
     * Frames used when re-seeding motion: LOCAL is relative to the mount, WORLD is absolute, and
     * MIXED takes yaw from the local orientation and pitch from the world orientation.
     */
    private static final int RB_LOCAL = 0;
    private static final int RB_WORLD = 1;
    private static final int RB_MIXED = 2;

    /**
     * Weight of each new per-tick displacement in the tracked target's velocity average.
     */
    private static final double TRK_VEL_EMA = 0.35;

    public CameraPeripheral(ViewFinderBlockEntity tile) {
        this.tile = tile;
    }

    public ViewFinderBlockEntity tile() {
        return this.tile;
    }

    /**
     * State lives in a data attachment on the tile, so every method and the tick work on the same
     * object.
     */
    private CameraState state() {
        return this.tile.getData(CameraAttachments.STATE.get());
    }

    /**
     * Commands are dropped silently while the tile is removed or the ticker reports it inactive.
     * With 256 queued, a 257th command evicts the first.
     */
    private void enqueue(Consumer<CameraState> cmd) {
        if (this.tile.isRemoved() || !CameraTicker.isActive(this.tile)) return;
        CameraState st = state();
        if (st.commands.size() >= MAX_QUEUED_COMMANDS) st.commands.poll();
        st.commands.add(cmd);
    }

    /**
     * The world orientation is the reference-frame rotation applied after the local orientation,
     * both sampled at partial tick 1.0.
     */
    private Quaternionf currentWorldOrientation() {
        Quaternionf local = this.tile.getLocalOrientation(1.0f);
        Quaternionf reference = this.tile.getReferenceFrame().getRotation(1.0f);
        return new Quaternionf(reference).mul(local);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean equals(IPeripheral other) {
        // Two peripherals are equal only when they wrap the same tile instance.
        return other instanceof CameraPeripheral p && p.tile == this.tile;
    }

    @Override
    public void attach(IComputerAccess computer) {
        this.attachedComputers.incrementAndGet();
        if (!this.tile.isRemoved()) {
            CameraState st = state();
            if (!st.initialized) {
                float[] a = actualAngles(restMode(st));
                st.heldYaw = a[0];
                st.heldPitch = a[1];
                st.initialized = true;
            }
            if (!CameraTicker.isActive(this.tile)) {
                st.motionInit = false;
                st.commands.clear();
                st.trackSnap = null;
                st.contactsSnap = null;
                st.aimWorldSnap = null;
            }
            st.hudSyncNow = true;
        }
        CameraTicker.register(this);
    }

    @Override
    public void detach(IComputerAccess computer) {
        // The count is reset to zero so that surplus detaches cannot push it negative.
        if (this.attachedComputers.decrementAndGet() <= 0) {
            this.attachedComputers.set(0);
            CameraTicker.unregister(this);
        }
    }

    @LuaFunction
    public final void setStabilized(boolean on, Optional<Boolean> pitchOnlyOpt) {
        // Pitch-only mode only takes effect while stabilisation is on. Motion is rebased only when
        // the camera is not auto-steered, so a running track is not disturbed.
        boolean po = on && pitchOnlyOpt.orElse(false);
        enqueue(st -> {
            if (st.stabilized == on && st.pitchOnly == po) return;
            st.stabilized = on;
            st.pitchOnly = po;
            if (!isSteered(st)) rebaseMotion(st, restMode(st));
        });
    }

    @LuaFunction
    public final boolean isPitchOnly() {
        return state().pitchOnly;
    }

    @LuaFunction
    public final boolean isStabilized() {
        return state().stabilized;
    }

    @LuaFunction
    public final void setAutoAim(boolean on) {
        // A rebase happens only if a lock or cue exists. Enabling aims in the world frame, which
        // the tracking path uses; disabling falls back to the rest frame.
        enqueue(st -> {
            if (st.autoAim == on) return;
            boolean auto = isAuto(st);
            st.autoAim = on;
            if (auto) rebaseMotion(st, on ? RB_WORLD : restMode(st));
        });
    }

    @LuaFunction
    public final boolean isAutoAim() {
        return state().autoAim;
    }

    @LuaFunction
    public final void setMotionLimits(double maxRate, double maxAccel) throws LuaException {
        if (Double.isNaN(maxRate) || Double.isNaN(maxAccel))
            throw new LuaException("rate and acceleration must be numbers");
        CameraState st = state();
        st.motionRate = (float) Mth.clamp(maxRate, LIMIT_FLOOR, RATE_CAP);
        st.motionAccel = (float) Mth.clamp(maxAccel, LIMIT_FLOOR, ACCEL_CAP);
    }

    @LuaFunction
    public final Object[] getMotionLimits() {
        CameraState st = state();
        return new Object[] { (double) st.motionRate, (double) st.motionAccel };
    }

    @LuaFunction
    public final void setAimHeightFraction(double frac) throws LuaException {
        if (Double.isNaN(frac))
            throw new LuaException("fraction must be a number");
        state().aimFrac = (float) Mth.clamp(frac, 0.0, 1.0);
    }

    @LuaFunction
    public final double getAimHeightFraction() {
        return state().aimFrac;
    }

    @LuaFunction
    public final void setThermal(boolean on) {
        if (this.tile.isRemoved()) return;
        CameraState st = state();
        if (st.thermal == on) return;
        st.thermal = on;
        st.hudSyncNow = true;
    }

    @LuaFunction
    public final boolean isThermal() {
        // Reports true when either the flag is set or ThermalLens.has reports a lens; setThermal
        // controls only the flag.
        return state().thermal || ThermalLens.has(this.tile);
    }

    @LuaFunction
    public final void setAutoGain(boolean on) {
        if (this.tile.isRemoved()) return;
        CameraState st = state();
        // gainMode is 1 for auto, 0 for manual, and -1 once resetGain has cleared the settings.
        st.gainMode = (byte) (on ? 1 : 0);
        st.hudSyncNow = true;
    }

    @LuaFunction
    public final Object isAutoGain() {
        byte mode = state().gainMode;
        // A cleared mode (-1) is returned to Lua as nil.
        if (mode < 0) return null;
        return mode == 1;
    }

    @LuaFunction
    public final void setGain(double level, double span) throws LuaException {
        if (!Double.isFinite(level) || !Double.isFinite(span))
            throw new LuaException("level and span must be numbers");
        if (this.tile.isRemoved()) return;
        CameraState st = state();
        // Level is clamped to 1..2000 and span to 1..1000. Setting either one switches gain to
        // manual mode.
        st.gainLevel = (float) Math.max(1.0, Math.min(2000.0, level));
        st.gainSpan = (float) Math.max(1.0, Math.min(1000.0, span));
        st.gainMode = 0;
        st.hudSyncNow = true;
    }

    @LuaFunction
    public final void setLevel(double level) throws LuaException {
        if (!Double.isFinite(level))
            throw new LuaException("level must be a number");
        if (this.tile.isRemoved()) return;
        CameraState st = state();
        st.gainLevel = (float) Math.max(1.0, Math.min(2000.0, level));
        st.gainMode = 0;
        st.hudSyncNow = true;
    }

    @LuaFunction
    public final void setSpan(double span) throws LuaException {
        if (!Double.isFinite(span))
            throw new LuaException("span must be a number");
        if (this.tile.isRemoved()) return;
        CameraState st = state();
        st.gainSpan = (float) Math.max(1.0, Math.min(1000.0, span));
        st.gainMode = 0;
        st.hudSyncNow = true;
    }

    @LuaFunction
    public final void autoLevel() {
        if (this.tile.isRemoved()) return;
        CameraState st = state();
        // Each request gets a fresh global id; serverTick clears it after the timeout.
        int id = LEVEL_REQUESTS.updateAndGet(v -> v >= 1000000000 ? 1 : v + 1);
        st.levelRequestedAt = this.tile.getLevel().getGameTime();
        st.levelRequest = id;
        st.hudSyncNow = true;
    }

    @LuaFunction
    public final Map<String, Object> getGain() {
        CameraState st = state();
        Map<String, Object> out = new HashMap<>();
        // The auto, level and span keys are omitted while resetGain has left them unset.
        out.put("levelPending", st.levelRequest != 0);
        if (st.gainMode >= 0) out.put("auto", st.gainMode == 1);
        if (!Float.isNaN(st.gainLevel)) out.put("level", (double) st.gainLevel);
        if (!Float.isNaN(st.gainSpan)) out.put("span", (double) st.gainSpan);
        return out;
    }

    @LuaFunction
    public final void resetGain() {
        if (this.tile.isRemoved()) return;
        CameraState st = state();
        st.gainMode = -1;
        st.gainLevel = Float.NaN;
        st.gainSpan = Float.NaN;
        st.hudSyncNow = true;
    }

    @LuaFunction
    public final void setReticle(boolean on) {
        if (this.tile.isRemoved()) return;
        CameraState st = state();
        if (st.reticle == on) return;
        st.reticle = on;
        st.hudSyncNow = true;
    }

    @LuaFunction
    public final boolean isReticle() {
        return state().reticle;
    }

    @LuaFunction
    public final void setOverlayText(String text) {
        if (this.tile.isRemoved()) return;
        // Text is re-decoded as UTF-8 first, then cut to the payload limit in chars, and only a
        // real change triggers a HUD sync.
        String t = text == null ? "" : utf8FromLua(text);
        if (t.length() > CameraHudSyncPayload.OVERLAY_TEXT_MAX) t = t.substring(0, CameraHudSyncPayload.OVERLAY_TEXT_MAX);
        CameraState st = state();
        if (st.overlayText.equals(t)) return;
        st.overlayText = t;
        st.hudSyncNow = true;
    }

    @LuaFunction
    public final String getOverlayText() {
        return state().overlayText;
    }

    // Lua strings arrive as one char per byte; re-decode them as UTF-8 when that yields valid text.
    private static String utf8FromLua(String s) {
        for (int i = 0; i < s.length(); i++) {
            // A char above 0xFF means the string already holds decoded text, and Latin-1 encoding
            // would lose it.
            if (s.charAt(i) > 0xFF) return s;
        }
        byte[] raw = s.getBytes(StandardCharsets.ISO_8859_1);
        String decoded = new String(raw, StandardCharsets.UTF_8);
        // A replacement character means the bytes were not valid UTF-8, so the original is kept.
        // For example, the two chars "Ã©" from bytes C3 A9 become "é".
        return decoded.indexOf('\uFFFD') >= 0 ? s : decoded;
    }

    @LuaFunction
    public final void setAim(double yawRad, double pitchRad) throws LuaException {
        if (!Double.isFinite(yawRad) || !Double.isFinite(pitchRad))
            throw new LuaException("yaw and pitch must be numbers");
        final float y = (float) yawRad;
        final float p = clampPitch((float) pitchRad);
        enqueue(st -> {
            if (st.autoAim) leaveAuto(st);
            commandHeld(st, y, p);
        });
    }

    @LuaFunction
    public final void nudge(double dYawRad, double dPitchRad) throws LuaException {
        if (!Double.isFinite(dYawRad) || !Double.isFinite(dPitchRad))
            throw new LuaException("yaw and pitch must be numbers");
        final float dy = (float) dYawRad, dp = (float) dPitchRad;
        enqueue(st -> {
            if (st.autoAim) leaveAuto(st);
            commandHeld(st, st.heldYaw + dy, clampPitch(st.heldPitch + dp));
        });
    }

    @LuaFunction
    public final Object[] getAimWorld() {
        double[] snap = state().aimWorldSnap;
        if (snap != null) return new Object[] { snap[0], snap[1] };
        EntityAngles ea = EntityAngles.fromQuaternion(currentWorldOrientation());
        return new Object[] { (double) ea.yawRad(), (double) ea.pitchRad() };
    }

    @LuaFunction
    public final void setZoom(int level) {
        enqueue(st -> this.tile.setZoomLevel(level));
    }

    @LuaFunction
    public final int getZoom() {
        return this.tile.getZoomLevel();
    }

    @LuaFunction
    public final void cue(final double x, final double y, final double z) throws LuaException {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            throw new LuaException("coordinates must be numbers");
        enqueue(st -> {
            boolean wasSteered = isSteered(st);
            st.locked = false;
            st.lockedSid = "";
            st.clearCorrection();
            st.resetTrackVelocity();
            st.cueX = x;
            st.cueY = y;
            st.cueZ = z;
            if (st.autoAim && !wasSteered) rebaseMotion(st, RB_WORLD);
        });
    }

    @LuaFunction
    public final void lock(final String sid) {
        if (sid == null || sid.isEmpty()) return;
        enqueue(st -> {
            if (!(this.tile.getLevel() instanceof ServerLevel level)) return;
            if (sid.equals(ownSid(level))) return;
            boolean wasSteered = isSteered(st);
            st.locked = true;
            st.lockedSid = sid;
            st.clearCue();
            st.clearCorrection();
            st.resetTrackVelocity();
            if (st.autoAim && !wasSteered) rebaseMotion(st, RB_WORLD);
        });
    }

    @LuaFunction
    public final void unlock() {
        enqueue(st -> {
            boolean wasSteered = isSteered(st);
            st.locked = false;
            st.lockedSid = "";
            st.clearCue();
            st.clearCorrection();
            st.resetTrackVelocity();
            if (wasSteered) rebaseMotion(st, restMode(st));
        });
    }

    @LuaFunction
    public final boolean isLocked() {
        return state().locked;
    }

    @LuaFunction
    public final boolean correct(double dYawRad, double dPitchRad) throws LuaException {
        if (Double.isNaN(dYawRad) || Double.isNaN(dPitchRad))
            throw new LuaException("yaw and pitch must be numbers");
        CameraState st = state();
        if (!st.locked) return false;
        float limit = MAX_CORRECTION_RAD;
        st.corrYaw = Mth.clamp(st.corrYaw + (float) dYawRad, -limit, limit);
        st.corrPitch = Mth.clamp(st.corrPitch + (float) dPitchRad, -limit, limit);
        return true;
    }

    @LuaFunction
    public final void clearCorrection() {
        state().clearCorrection();
    }

    @LuaFunction
    public final Object[] getCorrection() {
        CameraState st = state();
        return new Object[] { (double) st.corrYaw, (double) st.corrPitch };
    }

    @LuaFunction
    public final Map<String, Object> getTrack() {
        Map<String, Object> snap = state().trackSnap;
        return snap != null ? snap : Map.of("locked", false);
    }

    @LuaFunction
    public final List<Map<String, Object>> getContacts() {
        List<Map<String, Object>> snap = state().contactsSnap;
        return snap != null ? snap : List.of();
    }

    @LuaFunction(mainThread = true)
    public final Map<String, Object> rangefind() {
        if (this.tile.isRemoved() || !(this.tile.getLevel() instanceof ServerLevel level)) return null;

        Vec3 from = this.tile.getGlobalPosition(1.0f);
        EntityAngles ea = EntityAngles.fromQuaternion(currentWorldOrientation());
        double yaw = ea.yawRad(), pitch = ea.pitchRad();
        double cp = Math.cos(pitch);
        double dx = -Math.sin(yaw) * cp;
        double dy = -Math.sin(pitch);
        double dz =  Math.cos(yaw) * cp;

        net.minecraft.core.BlockPos.MutableBlockPos mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        final double step = 0.5;
        long lastKey = Long.MIN_VALUE;
        for (double s = step; s <= MAX_RANGE; s += step) {
            int bx = Mth.floor(from.x + dx * s);
            int by = Mth.floor(from.y + dy * s);
            int bz = Mth.floor(from.z + dz * s);

            long key = net.minecraft.core.BlockPos.asLong(bx, by, bz);
            // Consecutive samples in the same block are skipped so each block is tested once per
            // run.
            if (key == lastKey) continue;
            lastKey = key;

            mp.set(bx, by, bz);
            // An unloaded block ends the search with nil rather than looking past it.
            if (!level.isLoaded(mp)) return null;

            BlockState bs = level.getBlockState(mp);
            if (bs.isAir()) continue;
            // Air and blocks with no collision shape, such as plants, do not stop the ray.
            if (bs.getCollisionShape(level, mp).isEmpty()) continue;

            Map<String, Object> out = new HashMap<>();
            out.put("range", s);
            out.put("x", from.x + dx * s);
            out.put("y", from.y + dy * s);
            out.put("z", from.z + dz * s);
            out.put("bx", bx);
            out.put("by", by);
            out.put("bz", bz);
            return out;
        }
        return null;
    }

    public void serverTick() {
        // A removed tile or client-side level unregisters the tile and skips all work.
        if (this.tile.isRemoved() || !(this.tile.getLevel() instanceof ServerLevel level)) {
            CameraTicker.unregisterTile(this.tile);
            return;
        }

        CameraState st = state();
        // tickNow is set before commands run, because commandHeld measures command intervals from
        // it.
        st.tickNow = level.getGameTime();

        // Motion is initialised before the queue drains, so rebases and aim commands see valid
        // output angles.
        if (!st.motionInit) initMotion(st);

        Consumer<CameraState> cmd;
        while ((cmd = st.commands.poll()) != null) cmd.accept(st);

        // A request older than 200 ticks is cleared and announced to the HUD.
        if (st.levelRequest != 0 && st.tickNow - st.levelRequestedAt > AUTO_LEVEL_TIMEOUT_TICKS) {
            st.levelRequest = 0;
            st.hudSyncNow = true;
        }

        SableStructure target = null;
        Vec3 tpos = null;
        // A missing, invalid or unresolvable target, including the case where Sable is absent,
        // drops the lock through loseTarget.
        if (st.locked) {
            target = SableSupport.isLoaded() ? SableLookup.bySid(level, st.lockedSid) : null;
            if (target != null && target.isValid()) {
                tpos = target.aimPoint(st.aimFrac);
                updateTrackVelocity(st, tpos);
            } else {
                target = null;
                loseTarget(st);
            }
        }

        // With a live lock and auto-aim, the held aim is replaced each tick by the target bearing
        // plus correction. The reference then jumps straight to it, without the interpolation used
        // for manual commands.
        if (st.locked && st.autoAim && tpos != null) {
            trackTowards(tpos, st, st.corrYaw, st.corrPitch);
            stepMotion(st, st.heldYaw, st.heldPitch);
            applyWorld(level, st);
        } else if (!st.locked && st.hasCue() && st.autoAim) {
            trackTowards(new Vec3(st.cueX, st.cueY, st.cueZ), st, 0, 0);
            stepMotion(st, st.heldYaw, st.heldPitch);
            applyWorld(level, st);
            tryAcquire(level, st, st.outYaw, st.outPitch);
        } else {
            // In manual mode the output frame follows the rest mode. Full stabilisation holds
            // world angles, pitch-only holds world pitch with mount-relative yaw, and otherwise
            // angles are mount-relative.
            float[] ref = manualReference(st);
            stepMotion(st, ref[0], ref[1]);
            if (st.stabilized) {
                if (st.pitchOnly) {
                    applyPitchOnly(level, st);
                } else {
                    applyWorld(level, st);
                }
            } else {
                applyLocal(level, st);
            }
            // Without auto-aim, a cue still enables acquisition, but the search is centred on the
            // bearing to the cue point rather than on the camera's aim.
            if (!st.locked && st.hasCue()) {
                EntityAngles b = yawPitchOf(
                        new Vec3(st.cueX, st.cueY, st.cueZ).subtract(this.tile.getGlobalPosition(1.0f)));
                tryAcquire(level, st, b.yawRad(), b.pitchRad());
            }
        }

        publishSnapshots(level, st, target);
        syncHud(st);
    }

    /**
     * isAuto is true when a lock or cue exists; isSteered adds that auto-aim is actually driving
     * the camera.
     */
    private static boolean isAuto(CameraState st) {
        return st.locked || st.hasCue();
    }

    private static boolean isSteered(CameraState st) {
        return st.autoAim && isAuto(st);
    }

    /**
     * Cancels both lock and cue. loseTarget below differs only in leaving the cue fields alone.
     */
    private void leaveAuto(CameraState st) {
        boolean wasSteered = isSteered(st);
        st.locked = false;
        st.lockedSid = "";
        st.clearCue();
        st.clearCorrection();
        st.resetTrackVelocity();
        if (wasSteered) rebaseMotion(st, restMode(st));
    }

    private void loseTarget(CameraState st) {
        boolean wasSteered = isSteered(st);
        st.locked = false;
        st.lockedSid = "";
        st.clearCorrection();
        st.resetTrackVelocity();
        if (wasSteered) rebaseMotion(st, restMode(st));
    }

    private static int restMode(CameraState st) {
        if (!st.stabilized) return RB_LOCAL;
        return st.pitchOnly ? RB_MIXED : RB_WORLD;
    }

    /**
     * Reads the tile's current orientation and returns yaw and pitch in the requested frame; an
     * unknown mode falls to local.
     */
    private float[] actualAngles(int mode) {
        EntityAngles w = EntityAngles.fromQuaternion(currentWorldOrientation());
        EntityAngles l = EntityAngles.fromQuaternion(this.tile.getLocalOrientation(1.0f));
        return switch (mode) {
            case RB_WORLD -> new float[] { w.yawRad(), w.pitchRad() };
            case RB_MIXED -> new float[] { l.yawRad(), w.pitchRad() };
            default       -> new float[] { l.yawRad(), l.pitchRad() };
        };
    }

    /**
     * Starts at rest on the actual orientation. The held aim is left as is, and the cleared
     * lastCmdTick makes the next aim command count as idle.
     */
    private void initMotion(CameraState st) {
        float[] a = actualAngles(isSteered(st) ? RB_WORLD : restMode(st));
        st.outYaw = a[0]; st.outPitch = a[1];
        st.velYaw = 0; st.velPitch = 0;
        st.refYaw = a[0]; st.refPitch = a[1];
        st.segFromYaw = a[0]; st.segFromPitch = a[1]; st.segLen = 1; st.segAge = 0;
        st.lastCmdTick = Long.MIN_VALUE;
        st.motionInit = true;
    }

    /**
     * Switches frames without a jolt. Output snaps to the actual angles in the new frame, and the
     * held aim is set where braking from the current velocity would stop. For example, velocity
     * 0.12 with accel 0.05 stops 0.21 further (0.12+0.07+0.02). segAge equal to segLen means no
     * interpolation.
     */
    private void rebaseMotion(CameraState st, int mode) {
        if (this.tile.isRemoved()) return;
        float[] a = actualAngles(mode);

        float accel = st.motionAccel;
        st.outYaw = a[0];
        st.outPitch = a[1];
        // Yaw is wrapped through degrees into [-180°, 180°) and converted back.
        st.heldYaw   = Mth.wrapDegrees((a[0] + stopDistance(st.velYaw,   accel)) * (180f/(float)Math.PI)) * (float)(Math.PI/180);
        st.heldPitch = clampPitch(a[1] + stopDistance(st.velPitch, accel));
        st.refYaw = st.heldYaw; st.refPitch = st.heldPitch;
        st.segFromYaw = st.heldYaw; st.segFromPitch = st.heldPitch; st.segLen = 1; st.segAge = 1;
        st.lastCmdTick = Long.MIN_VALUE;
    }

    /**
     * Builds a segment from the current reference to the new aim, spread over roughly one command
     * interval plus a tick. With commands every 5 ticks, cmdInterval moves 30% of the way toward 5
     * each time, giving segLen near 6. The first command after idle gets segLen 1. Several
     * commands in one tick see dt 0, which shrinks the estimate, but segLen stays at least 2.
     */
    private static void commandHeld(CameraState st, float yaw, float pitch) {
        long dt = st.lastCmdTick == Long.MIN_VALUE ? Long.MAX_VALUE : st.tickNow - st.lastCmdTick;
        st.segFromYaw = st.refYaw; st.segFromPitch = st.refPitch;
        if (dt > CMD_IDLE_TICKS) st.segLen = 1;
        else {
            st.cmdInterval += CMD_INTERVAL_EMA * (dt - st.cmdInterval);
            st.segLen = Math.max(1f, st.cmdInterval) + 1f;
        }
        st.segAge = 0;
        st.lastCmdTick = st.tickNow;
        st.heldYaw = yaw; st.heldPitch = pitch;
    }

    /**
     * segAge grows before use, so with segLen 3 a move from 0 to 0.6 yields references of 0.2, 0.4
     * and 0.6. Yaw takes the shortest arc through angleDiff.
     */
    private static float[] manualReference(CameraState st) {
        st.segAge += 1f;
        float t = Math.min(1f, st.segAge / st.segLen);
        return new float[] {
                st.segFromYaw + angleDiff(st.heldYaw, st.segFromYaw) * t,
                st.segFromPitch + (st.heldPitch - st.segFromPitch) * t
        };
    }

    /**
     * Each axis is stepped against the previous and new reference. If pitch overshoots the limit,
     * it is pinned there and its velocity zeroed so it does not keep pushing.
     */
    private static void stepMotion(CameraState st, float refYaw, float refPitch) {
        float rate = st.motionRate, accel = st.motionAccel;
        refPitch = clampPitch(refPitch);

        float[] y = stepAxis(st.outYaw,   st.velYaw,   st.refYaw,   refYaw,   rate, accel);
        float[] p = stepAxis(st.outPitch, st.velPitch, st.refPitch, refPitch, rate, accel);

        st.refYaw = refYaw; st.refPitch = refPitch;
        st.outYaw = Mth.wrapDegrees(y[0] * (180f/(float)Math.PI)) * (float)(Math.PI/180);
        st.velYaw = y[1];

        if (p[0] > PITCH_LIMIT || p[0] < -PITCH_LIMIT) {
            st.outPitch = Mth.clamp(p[0], -PITCH_LIMIT, PITCH_LIMIT);
            st.velPitch  = 0f;
        } else {
            st.outPitch = p[0];
            st.velPitch = p[1];
        }
    }

    /**
     * The desired velocity is the reference's own per-tick motion plus the braking-limited speed
     * that closes the remaining error, capped at rate. Velocity then changes by at most accel, and
     * the output moves by the new velocity.
     */
    private static float[] stepAxis(float out, float vel, float refPrev, float ref,
                                    float rate, float accel) {
        float w = angleDiff(ref, refPrev);
        float e0 = angleDiff(refPrev, out);
        float want = Mth.clamp(w + brakeRate(e0, rate, accel), -rate, rate);
        vel += Mth.clamp(want - vel, -accel, accel);
        return new float[] { out + vel, vel };
    }

    // Highest rate from which the error e can still be closed by decelerating at accel per tick.
    private static float brakeRate(float e, float rate, float accel) {
        double a = Math.abs(e);
        // n counts the full deceleration steps that fit in the error, and r spreads the leftover
        // over n+1 ticks. For error 0.3 and accel 0.05, n is 3 and r is 0, giving 0.15, since
        // 0.15+0.1+0.05 = 0.3.
        double n = Math.floor((-1.0 + Math.sqrt(1.0 + 8.0 * a / accel)) * 0.5);
        double r = (a - accel * n * (n + 1.0) * 0.5) / (n + 1.0);
        return Math.copySign((float) Math.min(n * accel + r, rate), e);
    }

    // Distance travelled while braking from velocity v at accel per tick.
    private static float stopDistance(float v, float accel) {
        double a = Math.abs(v);
        double n = Math.floor(a / accel);
        double r = a - n * accel;
        // The sum includes the current velocity; from 0.1 with accel 0.05 it gives 0.1+0.05 =
        // 0.15.
        return Math.copySign((float)((n + 1.0) * r + accel * n * (n + 1.0) * 0.5), v);
    }

    /**
     * Runs on the tick so the off-thread getters only read finished objects. Errors are measured
     * against the orientation just applied, and knownTarget spares a second lookup.
     */
    private void publishSnapshots(ServerLevel level, CameraState st,
                                  @Nullable SableStructure knownTarget) {
        Vec3 cpos = this.tile.getGlobalPosition(1.0f);
        EntityAngles cur = EntityAngles.fromQuaternion(currentWorldOrientation());
        st.aimWorldSnap = new double[] { cur.yawRad(), cur.pitchRad() };

        Map<String, Object> tr = new HashMap<>();
        SableStructure target = knownTarget;
        if (st.locked && target == null && SableSupport.isLoaded()) target = SableLookup.bySid(level, st.lockedSid);
        if (st.locked && target != null) {
            Vec3 tpos = target.aimPoint(st.aimFrac);
            double[] boundsY = target.boundsY();
            Vec3 dir = tpos.subtract(cpos);
            EntityAngles wanted = yawPitchOf(dir);
            tr.put("locked",   true);
            tr.put("x",        tpos.x);
            tr.put("y",        tpos.y);
            tr.put("z",        tpos.z);
            tr.put("range",    dir.length());
            tr.put("yawErr",   (double) angleDiff(wanted.yawRad(), cur.yawRad()));
            tr.put("pitchErr", (double) angleDiff(wanted.pitchRad(), cur.pitchRad()));
            tr.put("sid",      st.lockedSid);
            tr.put("corrYaw",  (double) st.corrYaw);
            tr.put("corrPitch",(double) st.corrPitch);
            tr.put("aimYaw",   (double) cur.yawRad());
            tr.put("aimPitch", (double) cur.pitchRad());
            tr.put("ymin",     boundsY[0]);
            tr.put("ymax",     boundsY[1]);
            tr.put("aimFrac",  (double) st.aimFrac);
            tr.put("vx", st.trkVx); tr.put("vy", st.trkVy); tr.put("vz", st.trkVz);
            tr.put("velSamples", st.trkSamples);
        } else {
            tr.put("locked", false);
        }
        st.trackSnap = tr;

        // A contact must lie within range and within half the FOV on yaw and on pitch separately,
        // which forms a box rather than a cone. The structure holding this camera is excluded.
        List<Map<String, Object>> contacts = new ArrayList<>();
        if (SableSupport.isLoaded()) {
            float halfFov = (float) Math.toRadians(this.tile.getFOV() * 0.5);
            for (SableStructure s : SableLookup.all(level, ownSid(level))) {
                Vec3 tp = s.center();
                Vec3 dir = tp.subtract(cpos);
                double range = dir.length();
                if (range > MAX_RANGE || range < 1e-3) continue;

                EntityAngles bearing = yawPitchOf(dir);
                float yawErr = angleDiff(bearing.yawRad(), cur.yawRad());
                float pitchErr = angleDiff(bearing.pitchRad(), cur.pitchRad());
                if (Math.abs(yawErr) > halfFov || Math.abs(pitchErr) > halfFov) continue;

                Map<String, Object> c = new HashMap<>();
                c.put("sid", s.sid());
                c.put("x", tp.x);
                c.put("y", tp.y);
                c.put("z", tp.z);
                c.put("range", range);
                c.put("yawErr", (double) yawErr);
                c.put("pitchErr", (double) pitchErr);
                double[] boundsY = s.boundsY();
                c.put("ymin", boundsY[0]);
                c.put("ymax", boundsY[1]);
                contacts.add(c);
            }
        }
        st.contactsSnap = contacts;
    }

    /**
     * Velocity is the per-tick displacement of the aim point in blocks. A NaN trkX means no
     * previous sample, and the first difference is taken raw before averaging starts.
     */
    private static void updateTrackVelocity(CameraState st, Vec3 tp) {
        if (!Double.isNaN(st.trkX)) {
            double dx = tp.x - st.trkX, dy = tp.y - st.trkY, dz = tp.z - st.trkZ;
            if (st.trkSamples == 0) {
                st.trkVx = dx; st.trkVy = dy; st.trkVz = dz;
            } else {
                st.trkVx += TRK_VEL_EMA * (dx - st.trkVx);
                st.trkVy += TRK_VEL_EMA * (dy - st.trkVy);
                st.trkVz += TRK_VEL_EMA * (dz - st.trkVz);
            }
            st.trkSamples++;
        }
        st.trkX = tp.x; st.trkY = tp.y; st.trkZ = tp.z;
    }

    /**
     * Mount yaw comes from the reference frame's forward (+z) vector, using the same atan2
     * convention as yawPitchOf. Output yaw is added to it, while pitch stays in world terms. The
     * combined world rotation is then expressed in local terms.
     */
    private void applyPitchOnly(ServerLevel level, CameraState st) {
        Quaternionf ref = this.tile.getReferenceFrame().getRotation(1.0f);
        Vector3f f = ref.transform(new Vector3f(0f, 0f, 1f));
        float mountYaw = (float) Math.atan2(-f.x, f.z);
        Quaternionf world = EntityAngles.fromRadians(st.outPitch, mountYaw + st.outYaw).toQuaternion();
        Quaternionf local = new Quaternionf(ref).invert().mul(world);
        applyLocal(level, local);
    }

    private void syncHud(CameraState st) {
        // A forced sync preloads the counter so the increment below reaches the period and sends
        // this tick. Otherwise counts 1, 2 and 3 skip and 4 sends.
        if (st.hudSyncNow) {
            st.hudSyncNow = false;
            st.hudSyncCounter = HUD_SYNC_PERIOD_TICKS;
        }
        if (++st.hudSyncCounter < HUD_SYNC_PERIOD_TICKS) return;
        st.hudSyncCounter = 0;
        float halfFov = (float) Math.toRadians(this.tile.getFOV() * 0.5);
        ru.rennonor.vistathermal.network.CameraNetwork.sendHud(
                this.tile.getBroadcastUUID(), st.locked, st.corrYaw, st.corrPitch, halfFov,
                st.thermal, st.reticle, st.overlayText, st.gainMode, st.gainLevel, st.gainSpan,
                st.levelRequest);
    }

    /**
     * Unlike the contacts list, this shows every structure, including the camera's own (flagged by
     * excludedAsOwn), with no range or FOV filter, and angles in degrees.
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> getDebug() {
        Map<String, Object> out = new HashMap<>();
        out.put("sableLoaded", SableSupport.isLoaded());
        if (!(this.tile.getLevel() instanceof ServerLevel level)) {
            out.put("error", "tile.getLevel() is not a ServerLevel");
            return out;
        }
        CameraState st = state();
        Vec3 cpos = this.tile.getGlobalPosition(1.0f);
        String own = ownSid(level);
        out.put("ownX", cpos.x);
        out.put("ownY", cpos.y);
        out.put("ownZ", cpos.z);
        out.put("ownSid", own);
        out.put("ownFrameType", this.tile.getReferenceFrame().getClass().getSimpleName());

        EntityAngles curAngles = EntityAngles.fromQuaternion(currentWorldOrientation());
        out.put("curYawDeg", Math.toDegrees(curAngles.yawRad()));
        out.put("curPitchDeg", Math.toDegrees(curAngles.pitchRad()));
        out.put("heldYawDeg", Math.toDegrees(st.heldYaw));
        out.put("heldPitchDeg", Math.toDegrees(st.heldPitch));
        out.put("outYawDeg", Math.toDegrees(st.outYaw));
        out.put("outPitchDeg", Math.toDegrees(st.outPitch));
        out.put("velYawDegPerTick", Math.toDegrees(st.velYaw));
        out.put("velPitchDegPerTick", Math.toDegrees(st.velPitch));
        out.put("autoAim", st.autoAim);
        out.put("halfFovDeg", this.tile.getFOV() * 0.5);

        List<Map<String, Object>> raw = new ArrayList<>();
        if (SableSupport.isLoaded()) {
            for (SableStructure s : SableLookup.all(level, null)) {
                Vec3 tp = s.center();
                Vec3 dir = tp.subtract(cpos);
                EntityAngles bearing = yawPitchOf(dir);
                Map<String, Object> c = new HashMap<>();
                c.put("sid", s.sid());
                c.put("x", tp.x);
                c.put("y", tp.y);
                c.put("z", tp.z);
                c.put("range", dir.length());
                c.put("bearingYawDeg", Math.toDegrees(bearing.yawRad()));
                c.put("bearingPitchDeg", Math.toDegrees(bearing.pitchRad()));
                c.put("yawErrDeg", Math.toDegrees(angleDiff(bearing.yawRad(), curAngles.yawRad())));
                c.put("pitchErrDeg", Math.toDegrees(angleDiff(bearing.pitchRad(), curAngles.pitchRad())));
                c.put("excludedAsOwn", s.sid().equals(own));
                raw.add(c);
            }
        }
        out.put("rawSubLevels", raw);

        return out;
    }

    /**
     * The containing-structure lookup is cached per game tick, since lock, contacts and
     * acquisition may each ask in the same tick.
     */
    private String ownSid(ServerLevel level) {
        if (!SableSupport.isLoaded() || !this.tile.isInWorld()) return "";
        long t = level.getGameTime();
        if (t != this.ownSidTick) {
            this.ownSidTick = t;
            this.ownSidCache = SableLookup.containingSid(level, this.tile.getBlockPos());
        }
        return this.ownSidCache;
    }

    private void syncOrientationToClients(ServerLevel level, Quaternionf localRot) {
        ru.rennonor.vistathermal.network.CameraNetwork.sendAim(level, this.tile.getBlockPos(), localRot, this.tile.getZoomLevel(), this.tile.isLocked());
    }

    /**
     * Sets the held aim straight to the bearing of the point plus offsets, with yaw wrapped and
     * pitch clamped.
     */
    private void trackTowards(Vec3 worldPoint, CameraState st, float offYaw, float offPitch) {
        Vec3 cpos = this.tile.getGlobalPosition(1.0f);
        EntityAngles wanted = yawPitchOf(worldPoint.subtract(cpos));
        st.heldYaw   = Mth.wrapDegrees((wanted.yawRad() + offYaw) * (180f / (float) Math.PI))
                * (float) (Math.PI / 180);
        st.heldPitch = clampPitch(wanted.pitchRad() + offPitch);
    }

    /**
     * Picks the structure whose bearing is closest to the given direction and strictly inside the
     * 3° cone. It ignores the camera's own structure and anything outside 1500 blocks, then locks
     * it and clears the cue and any correction.
     */
    private void tryAcquire(ServerLevel level, CameraState st, float dirYaw, float dirPitch) {
        if (!SableSupport.isLoaded()) return;
        Vec3 cpos = this.tile.getGlobalPosition(1.0f);
        SableStructure best = null;
        double bestAngle = ACQUIRE_CONE_RAD;
        for (SableStructure s : SableLookup.all(level, ownSid(level))) {
            Vec3 dir = s.center().subtract(cpos);
            double range = dir.length();
            if (range > MAX_RANGE || range < 1e-3) continue;
            EntityAngles bearing = yawPitchOf(dir);
            float dy = angleDiff(bearing.yawRad(), dirYaw);
            float dp = angleDiff(bearing.pitchRad(), dirPitch);
            double angle = Math.hypot(dy, dp);
            if (angle < bestAngle) {
                bestAngle = angle;
                best = s;
            }
        }
        if (best != null) {
            st.locked = true;
            st.lockedSid = best.sid();
            st.clearCue();
            st.clearCorrection();
            st.resetTrackVelocity();
        }
    }

    /**
     * Pre-multiplying by the inverse reference rotation keeps the world angles fixed while the
     * mount turns.
     */
    private void applyWorld(ServerLevel level, CameraState st) {
        Quaternionf world = EntityAngles.fromRadians(st.outPitch, st.outYaw).toQuaternion();
        Quaternionf local = new Quaternionf(this.tile.getReferenceFrame().getRotation(1.0f))
                .invert().mul(world);
        applyLocal(level, local);
    }

    private void applyLocal(ServerLevel level, CameraState st) {
        applyLocal(level, EntityAngles.fromRadians(st.outPitch, st.outYaw).toQuaternion());
    }

    /**
     * A copy is stored on the tile, and the orientation is sent to clients on every call, which
     * means once per tick.
     */
    private void applyLocal(ServerLevel level, Quaternionf localRot) {
        this.tile.setLocalOrientation(new Quaternionf(localRot));
        syncOrientationToClients(level, localRot);
    }

    /**
     * Returns a - b folded into [-π, π]; Java's % keeps the sign of the dividend, so both
     * corrections are needed. For a=3.0 and b=-3.0, d is 6.0, which folds to about -0.283.
     */
    private static float angleDiff(float a, float b) {
        float d = (a - b) % 6.2831855f;
        if (d >  Math.PI)  d -= 6.2831855f;
        if (d < -Math.PI)  d += 6.2831855f;
        return d;
    }

    private static float clampPitch(float p) {
        return Mth.clamp(p, -PITCH_LIMIT, PITCH_LIMIT);
    }

    /**
     * A near-zero vector falls back to +z, giving yaw 0 and pitch 0. Positive pitch means the
     * vector points downward.
     */
    private static EntityAngles yawPitchOf(Vec3 dir) {
        Vector3f v = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        if (v.lengthSquared() < 1e-9f) v = new Vector3f(0f, 0f, 1f);
        v.normalize();
        float yawRad   = (float) Math.atan2(-v.x, v.z);
        float horiz    = (float) Math.sqrt(v.x * v.x + v.z * v.z);
        float pitchRad = (float) Math.atan2(-v.y, horiz);
        return EntityAngles.fromRadians(pitchRad, yawRad);
    }
}
