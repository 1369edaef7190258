package ru.rennonor.vistathermal.state;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/** Per-view-finder camera state, stored as a data attachment.
 *
 *  <p>Fields written by {@link #serializeNBT} round-trip through
 *  {@link #deserializeNBT}; a key missing on load falls back to the field's default.
 *  All other fields are transient and start from their initial values. */
public final class CameraState implements INBTSerializable<CompoundTag> {

    // -- look & behavior -----------------------------------------------------------
    public volatile boolean stabilized = true;
    /** Pitch-only stabilization flag. */
    public volatile boolean pitchOnly = false;

    // -- auto-track: velocity-from-positions state --------------------------------
    /** Last sampled world position of the tracked target. NaN means "no prior
     *  sample". */
    public double trkX = Double.NaN;
    /**
     * All three coordinates are set to NaN together, but only trkX is the conventional "no sample"
     * test.
     */
    public double trkY = Double.NaN;
    public double trkZ = Double.NaN;
    /** Tracked target velocity. */
    public double trkVx = 0, trkVy = 0, trkVz = 0;
    /** Number of position samples taken since the last reset. */
    public int trkSamples = 0;
    /** Vertical aim framing as a fraction of the view height; 0.5 = centre. */
    public volatile float aimFrac = 0.5F;

    // -- auto-track: locked contact ------------------------------------------------
    public volatile boolean locked = false;
    /**
     * Empty string when nothing is locked; it persists as an empty string and reloads the same
     * way.
     */
    public String lockedSid = "";
    /** Held look direction. */
    public float heldYaw    = 0.0F;
    public float heldPitch  = 0.0F;
    /** Pending cue position, or NaN when there is none. */
    public double cueX = Double.NaN;
    /**
     * Only cueX is tested by hasCue, so the three cue coordinates must always be set or cleared
     * together.
     */
    public double cueY = Double.NaN;
    public double cueZ = Double.NaN;
    /** Residual aim correction (yaw / pitch). */
    public volatile float corrYaw   = 0f;
    public volatile float corrPitch = 0f;

    // -- one-shot flag -------------------------------------------------------------
    public boolean initialized = false;

    // -- cached host reads ---------------------------------------------------------
    public volatile boolean thermal    = false;
    public volatile boolean reticle    = false;
    public volatile String overlayText = "";
    /** Gain settings; {@code -1} mode / NaN values = nothing recorded. */
    public volatile byte  gainMode  = -1;
    /**
     * NaN is written as a real float, so a saved "nothing recorded" reloads as NaN, not as a
     * missing key.
     */
    public volatile float gainLevel = Float.NaN;
    public volatile float gainSpan  = Float.NaN;

    // -- level request (transient) -------------------------------------------------
    /** Pending level request, {@code 0} when none, and the time it was made. */
    public volatile int levelRequest = 0;
    public volatile long levelRequestedAt = 0L;

    public volatile boolean autoAim = true;

    /** Default slew rate: 9 degrees, in radians. */
    public static final float DEFAULT_MOTION_RATE = (float) Math.toRadians(9.0);
    /** Default slew acceleration: 1.8 degrees, in radians. */
    public static final float DEFAULT_MOTION_ACCEL = (float) Math.toRadians(1.8);
    /**
     * Stored in radians per tick unit as given; a saved value overrides this default on load.
     */
    public volatile float motionRate = DEFAULT_MOTION_RATE;
    public volatile float motionAccel = DEFAULT_MOTION_ACCEL;
    /** Init flag for the motion state below. Not persisted. */
    public boolean  motionInit = false;

    // -- motion state ------------------------------------------------------------------
    public float outYaw    = 0f;
    public float outPitch  = 0f;
    public float velYaw    = 0f;
    public float velPitch  = 0f;
    public float refYaw   = 0f;
    public float refPitch = 0f;
    public float segFromYaw = 0f;
    public float segFromPitch = 0f;
    /**
     * Starts at 1 rather than 0, so a division by segment length before any segment begins does
     * not divide by zero.
     */
    public float segLen    = 1f;
    public float segAge    = 0f;

    /** Tick of the last applied command; {@link Long#MIN_VALUE} = never. */
    public long lastCmdTick        = Long.MIN_VALUE;
    public float cmdInterval   = 1.0F;
    public long tickNow        = 0L;

    /** Commands queued from any thread and run against this state. */
    public final ConcurrentLinkedQueue<Consumer<CameraState>> commands = new ConcurrentLinkedQueue<>();

    // -- server-tick housekeeping --------------------------------------------------
    public volatile boolean hudSyncNow = false;
    public int hudSyncCounter = 0;

    /** Latest published snapshots; {@code null} when none. */
    public volatile Map<String, Object> trackSnap = null;
    public volatile List<Map<String, Object>> contactsSnap = null;
    public volatile double[] aimWorldSnap = null;

    /** Fresh entry state for a newly-attached camera. */
    public CameraState() {}

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        // Only the fields below persist; track samples, motion state, level request, commands and
        // snapshots restart from defaults.
        CompoundTag t = new CompoundTag();
        // look & behaviour
        t.putBoolean("initialized", initialized);
        t.putBoolean("thermal",     thermal);
        t.putBoolean("reticle",     reticle);
        t.putString ("overlayText", overlayText);
        t.putByte   ("gainMode",    gainMode);
        t.putFloat  ("gainLevel",   gainLevel);
        t.putFloat  ("gainSpan",    gainSpan);
        t.putBoolean("stabilized", stabilized);
        t.putBoolean("pitchOnly",  pitchOnly);
        t.putFloat  ("aimFrac",    aimFrac);
        t.putBoolean("locked", locked);
        t.putString ("lockedSid",  lockedSid);
        t.putFloat  ("heldYaw",    heldYaw);
        t.putFloat  ("heldPitch",  heldPitch);
        t.putDouble ("cueX", cueX);
        t.putDouble ("cueY", cueY);
        t.putDouble ("cueZ", cueZ);
        t.putFloat  ("corrYaw",    corrYaw);
        t.putFloat  ("corrPitch",  corrPitch);
        t.putBoolean("autoAim", autoAim);
        t.putFloat  ("motionRate",  motionRate);
        t.putFloat  ("motionAccel", motionAccel);
        return t;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag t) {
        // Missing boolean, float and string keys read as false, 0 and empty here; fields whose
        // default differs use contains checks below.
        initialized     = t.getBoolean("initialized");
        thermal         = t.getBoolean("thermal");
        reticle         = t.getBoolean("reticle");
        overlayText     = t.getString ("overlayText");
        // Guarded because a plain getByte on a missing key would yield 0, a real mode, instead of
        // the -1 "nothing recorded".
        gainMode        = t.contains("gainMode")  ? t.getByte ("gainMode")  : (byte) -1;
        gainLevel       = t.contains("gainLevel") ? t.getFloat("gainLevel") : Float.NaN;
        gainSpan        = t.contains("gainSpan")  ? t.getFloat("gainSpan")  : Float.NaN;
        // defaults on when the key is absent.
        stabilized      = !t.contains("stabilized") || t.getBoolean("stabilized");
        pitchOnly       = t.getBoolean("pitchOnly");
        aimFrac         = t.contains("aimFrac") ? t.getFloat("aimFrac") : 0.5f;
        locked = t.getBoolean("locked");
        lockedSid  = t.getString ("lockedSid");
        heldYaw = t.getFloat("heldYaw");
        heldPitch = t.getFloat("heldPitch");
        // A missing key must restore "no cue", not a cue at the origin.
        cueX = t.contains("cueX") ? t.getDouble("cueX") : Double.NaN;
        cueY = t.contains("cueY") ? t.getDouble("cueY") : Double.NaN;
        cueZ = t.contains("cueZ") ? t.getDouble("cueZ") : Double.NaN;
        corrYaw  = t.getFloat("corrYaw");
        corrPitch = t.getFloat("corrPitch");
        // defaults on when the key is absent.
        autoAim = !t.contains("autoAim") || t.getBoolean("autoAim");
        // fall back to the built-in defaults when no value was saved.
        motionRate  = t.contains("motionRate")  ? t.getFloat("motionRate")  : DEFAULT_MOTION_RATE;
        motionAccel = t.contains("motionAccel") ? t.getFloat("motionAccel") : DEFAULT_MOTION_ACCEL;
    }

    // ---- cue helpers ---------------------------------------------------------------
    public boolean  hasCue()   { return !Double.isNaN(cueX); }
    /**
     * Clears all three so hasCue, which checks only cueX, stays consistent.
     */
    public void clearCue() { cueX = cueY = cueZ = Double.NaN; }

    /** Drops the sampled tracking position and velocity. */
    public void resetTrackVelocity() {
        trkX = trkY = trkZ = Double.NaN;
        trkVx = trkVy = trkVz = 0;
        trkSamples = 0;
    }

    /** Clears the residual aim correction. */
    public void clearCorrection() {
        corrYaw = 0f;
        corrPitch = 0f;
    }

}
