/*
 * Drives a camera through the Cam harness and checks manual aiming by sampling the world yaw and
 * pitch after each tick, so every rule is tested as observed motion. Two helpers are shared: aim
 * unboxes the world-aim pair, and start settles the camera at a known heading before a test sets
 * the limits it wants to check. Each test opens its harness in try-with-resources, so the harness
 * is closed even when an assertion fails.
 */
package ru.rennonor.vistathermal.peripheral;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.lua.LuaException;

import java.util.Optional;

import net.mehvahdjukaar.moonlight.api.util.math.EntityAngles;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

/** Manual aim rules: motion limits, yaw wrap, pitch limit, braking on a frame switch, the command queue, frames. */
class CameraMotionTest {

    /**
     * Converts degrees to radians, so expected angles can be written in degrees.
     */
    private static final double RAD = Math.PI / 180;

    private static double[] aim(Cam cam) {
        // The getter returns an Object[], and the casts assume its first two entries are boxed
        // Doubles, yaw then pitch.
        Object[] a = cam.p.getAimWorld();
        return new double[] { (double) a[0], (double) a[1] };
    }

    /** Settles at a starting aim fast (limits at their caps), then sets the limits under test. */
    private static void start(Cam cam, double yaw, double pitch, double rate, double accel) throws LuaException {
        cam.p.setMotionLimits(10, 10);
        cam.p.setAim(yaw, pitch);
        // Twenty ticks at rate and acceleration 10 are enough to reach the start aim from rest.
        cam.tick(20);
        // The limits under test are set only after settling, so they govern just the move that
        // follows.
        cam.p.setMotionLimits(rate, accel);
    }

    @Test
    void limitsAreClampedAndCapEveryStep() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            // Rate 10 is above its cap and a negative acceleration is below its floor, so the
            // getter reports 90 degrees per tick and 0.0001.
            cam.p.setMotionLimits(10, -1);
            // The expected values go through float because the limits come back at float
            // precision.
            assertArrayEquals(new Object[] { (double) (float) (90 * RAD), (double) 0.0001f }, cam.p.getMotionLimits());

            cam.p.setMotionLimits(0.08, 0.01);
            cam.p.setAim(-1.2, 0.6);
            // vel starts at zero because the camera is at rest, so the first step may be no larger
            // than the acceleration limit.
            double[] prev = aim(cam), vel = new double[2];
            for (int i = 0; i < 120; i++) {
                cam.tick(1);
                double[] now = aim(cam);
                for (int k = 0; k < 2; k++) {
                    // The one-tick displacement is the velocity, and its change from the last tick
                    // is the acceleration; the 1e-5 slack absorbs float rounding.
                    double v = now[k] - prev[k];
                    assertTrue(Math.abs(v) <= 0.08 + 1e-5, "rate, tick " + i);
                    assertTrue(Math.abs(v - vel[k]) <= 0.01 + 1e-5, "acceleration, tick " + i);
                    vel[k] = v;
                }
                // The target lies at negative yaw and positive pitch, so crossing past -1.2 or 0.6
                // would mean braking began too late.
                assertTrue(now[0] >= -1.2 - 1e-4 && now[1] <= 0.6 + 1e-4, "overshoot, tick " + i);
                prev = now;
            }
            // The yaw needs 1.2: roughly 0.36 to speed up to 0.08, 0.36 to brake and the rest at
            // cruise, about 22 ticks, well inside 120.
            assertArrayEquals(new double[] { -1.2, 0.6 }, prev, 1e-4);
        }
    }

    @Test
    void yawTakesTheShortWayAcrossPlusMinusPi() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            // The aim starts at 170 degrees, and -170 is 20 degrees away across the wrap or 340
            // the long way round.
            start(cam, 170 * RAD, 0, 0.05, 0.01);
            cam.p.setAim(-170 * RAD, 0);
            double prev = aim(cam)[0], travel = 0;
            for (int i = 0; i < 60; i++) {
                cam.tick(1);
                double now = aim(cam)[0];
                // IEEEremainder folds each step into [-pi, pi], so a jump from just under +pi to
                // just over -pi counts as a small positive step, not as nearly -2pi.
                double step = Math.IEEEremainder(now - prev, 2 * Math.PI);
                // Any negative folded step would mean the yaw turned away from the short path.
                assertTrue(step >= -1e-5, "turned back at tick " + i);
                assertTrue(Math.abs(now) <= Math.PI + 1e-6);
                travel += step;
                prev = now;
            }
            // A total travel of 20 degrees shows the short way was taken and the camera did not go
            // past the target.
            assertEquals(20 * RAD, travel, 1e-3);
            assertEquals(-170 * RAD, prev, 1e-4);
        }
    }

    @Test
    void pitchStopsAt89Degrees() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            // Pitch 2.0 rad, about 115 degrees, settles at the 89-degree limit.
            start(cam, 0.4, 2.0, 10, 10);
            assertEquals(89 * RAD, aim(cam)[1], 1e-4);
            // A relative nudge beyond the limit is clamped just like an absolute aim.
            cam.p.nudge(0, 1.0);
            cam.tick(20);
            assertEquals(89 * RAD, aim(cam)[1], 1e-4);
            // The lower limit mirrors the upper one, and the yaw of 0.4 must come through the
            // pitch clamp unchanged.
            cam.p.setAim(0.4, -3.0);
            cam.tick(20);
            assertEquals(-89 * RAD, aim(cam)[1], 1e-4);
            assertEquals(0.4, aim(cam)[0], 1e-3);
        }
    }

    @Test
    void frameSwitchWhileTurningBrakesToAStopInsteadOfSnapping() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            start(cam, 0, 0, 0.1, 0.01);
            cam.p.setAim(2.5, 0);
            // After 14 ticks the camera has reached the 0.1 cap, which takes 10 ticks at 0.01, and
            // it is still far from 2.5, so the next tick is a full cruising step.
            cam.tick(14);
            double before = aim(cam)[0];
            cam.tick(1);
            double at = aim(cam)[0];
            assertEquals(0.1, at - before, 1e-4); // cruising at the rate cap
            // Stabilisation is switched off while the camera is still turning at 0.1 per tick.
            cam.p.setStabilized(false, Optional.empty());
            // 40 ticks are far more than the 10 that braking from 0.1 needs.
            cam.tick(40);
            // the held aim is re-seeded where braking from 0.1 at 0.01 per tick ends: 0.1 + 0.09 + ... + 0.01 = 0.55
            assertEquals(at + 0.55, aim(cam)[0], 2e-3);
        }
    }

    @Test
    void aFullQueueDropsTheOldestCommand() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            cam.tick(1);
            cam.p.setAim(1.0, 0); // the oldest: dropped by the 257th command
            // Together with the setAim these make 257 commands.
            for (int i = 0; i < 256; i++) cam.p.nudge(0.001, 0);
            // The result of 0.256 = 256 × 0.001 from yaw 0 shows that only the nudges ran.
            cam.tick(40);
            assertEquals(0.256, aim(cam)[0], 1e-4); // nudges add up when they run
        }
    }

    @Test
    void stabilisationHoldsTheAimInWorldLocalOrMixedFrame() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            Quaternionf mount = EntityAngles.fromRadians(0.2f, 1.0f).toQuaternion(); // a tilted, turned craft
            // A fresh copy is made on each call, so mount stays unchanged even if the returned
            // quaternion is modified.
            cam.vf.setReferenceFrame(pt -> new Quaternionf(mount));
            start(cam, 0.3, 0.1, 10, 10);
            assertArrayEquals(new double[] { 0.3, 0.1 }, aim(cam), 1e-4); // stabilised: world angles

            // Pitch-only is requested while stabilisation is turned off, and the assertion below
            // shows that it is not kept.
            cam.p.setStabilized(false, Optional.of(true));
            cam.p.setAim(0.3, 0.1);
            cam.tick(20);
            assertFalse(cam.p.isPitchOnly()); // pitch-only needs stabilisation
            // The camera's angles relative to the mount must equal the commanded ones.
            EntityAngles local = EntityAngles.fromQuaternion(cam.vf.getLocalOrientation(1f));
            assertArrayEquals(new double[] { 0.3, 0.1 }, new double[] { local.yawRad(), local.pitchRad() }, 1e-4);

            // Stabilised together with pitch-only gives the mixed frame.
            cam.p.setStabilized(true, Optional.of(true));
            cam.p.setAim(0.3, 0.1);
            // The expected yaw of 1.3 is the commanded 0.3 plus the mount's 1.0 heading, while the
            // pitch of 0.1 ignores the mount's 0.2 tilt.
            cam.tick(20);
            // yaw relative to the mount's heading, pitch in the world
            assertArrayEquals(new double[] { 1.3, 0.1 }, aim(cam), 1e-4);
        }
    }
}
