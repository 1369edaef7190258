/*
 * Places crafts at view offsets around the camera with cam.ahead and checks what tracking and
 * ranging report. cam.craft's boolean marks the camera's own craft, and Cam.sid gives the string
 * that lock accepts and that getTrack, getContacts and getDebug report. Tests tick after each
 * change before reading results, and the rangefinder test changes the level's blocks and chunk
 * loading directly.
 */
package ru.rennonor.vistathermal.peripheral;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.lua.LuaException;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.example.GameHost;

/** Tracking and ranging rules: the acquisition cone and range, the square field of view, the own craft, corrections,
 *  lost targets, target velocity, aim height, the rangefinder's ray. */
class CameraTrackingTest {

    /**
     * Casts the first two entries of a getter's Object[] pair to double.
     */
    private static double[] doubles(Object[] values) {
        return new double[] { (double) values[0], (double) values[1] };
    }

    @Test
    void aCueAcquiresTheClosestCraftInsideThe3DegreeConeAndRange() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            cam.p.setAutoAim(false); // acquisition then looks along the cue's bearing, the camera does not turn
            // The cue point lies 100 straight ahead, on the camera's axis.
            Vec3 cue = cam.ahead(0, 0, 100);
            // 3.5 degrees off the cue's bearing is outside the 3-degree cone.
            cam.craft(cam.ahead(3.5, 0, 100), false);
            // At 1600 the craft is beyond the acquisition range.
            cam.craft(cam.ahead(0, 0, 1600), false);
            cam.p.cue(cue.x, cue.y, cue.z);
            // With no eligible craft there is no lock, yet the cue stays active: the craft added
            // below locks after one more tick without a new cue.
            cam.tick(2);
            assertFalse(cam.p.isLocked());

            // 2.5 degrees up at 300 is inside the cone, but this craft is farther away than the
            // next one.
            cam.craft(cam.ahead(0, 2.5, 300), false);
            String closest = Cam.sid(cam.craft(cam.ahead(-1, 0, 50), false));
            cam.tick(1);
            assertTrue(cam.p.isLocked());
            assertEquals(closest, cam.p.getTrack().get("sid"));
            // With auto-aim off the aim stays at 0, 0 even after locking.
            assertArrayEquals(new double[] { 0, 0 }, doubles(cam.p.getAimWorld()), 1e-6);
        }
    }

    @Test
    void contactsAreCraftsInASquareFieldOfViewInRangeButNotTheCameraOwnCraft() {
        try (Cam cam = new Cam().attach()) {
            // half FOV 35 degrees per axis: a corner 30/30 is in, although 41 degrees off the axis
            String corner = Cam.sid(cam.craft(cam.ahead(30, 30, 100), false));
            // 40 degrees on one axis is beyond the 35-degree half field of view.
            cam.craft(cam.ahead(40, 0, 100), false);
            cam.craft(cam.ahead(0, 0, 1600), false);
            // The own craft at 20 is in view and in range, yet it must not appear among the
            // contacts.
            String own = Cam.sid(cam.craft(cam.ahead(0, 0, 20), true));
            cam.tick(1);
            List<Map<String, Object>> contacts = cam.p.getContacts();
            assertEquals(List.of(corner), contacts.stream().map(c -> c.get("sid")).toList());
            // yawErr is the 30-degree yaw offset on its own axis, given in radians, not the
            // 41-degree total off the axis.
            assertEquals(Math.toRadians(30), (double) contacts.get(0).get("yawErr"), 1e-4);

            // Locking the own craft by its sid is refused after a tick.
            cam.p.lock(own);
            cam.tick(1);
            assertFalse(cam.p.isLocked());
            assertEquals(own, cam.p.getDebug().get("ownSid"));
        }
    }

    @Test
    void correctionIsClampedTo20DegreesAndATargetLostUnlocks() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            // correct returns false and leaves the correction at zero while nothing is locked.
            assertFalse(cam.p.correct(0.1, 0.1)); // nothing locked
            assertArrayEquals(new double[] { 0, 0 }, doubles(cam.p.getCorrection()));
            ServerSubLevel craft = cam.craft(cam.ahead(0, 0, 100), false);
            cam.p.lock(Cam.sid(craft));
            cam.tick(1);
            // Corrections add up: yaw 0.3 + 0.1 = 0.4 and pitch -0.5 both pass 20 degrees, about
            // 0.349 rad, so each is clamped to the limit.
            assertTrue(cam.p.correct(0.3, -0.5));
            assertTrue(cam.p.correct(0.1, 0));
            // The limit is cast to float because the correction comes back at float precision.
            float limit = (float) Math.toRadians(20);
            assertArrayEquals(new double[] { limit, -limit }, doubles(cam.p.getCorrection()));

            SubLevelContainer.<ServerSubLevelContainer>getContainer(cam.host.level).remove(craft); // destroyed
            cam.tick(1);
            assertFalse(cam.p.isLocked());
            // Losing the target also resets the correction to zero.
            assertArrayEquals(new double[] { 0, 0 }, doubles(cam.p.getCorrection()));

            cam.p.lock(UUID.randomUUID().toString()); // no such craft
            cam.tick(1);
            assertFalse(cam.p.isLocked());
        }
    }

    @Test
    void targetVelocityIsSeededThenSmoothedAndAimHeightIsClamped() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            ServerSubLevel craft = cam.craft(cam.ahead(0, 0, 100), false);
            // An aim height of 1.7 is clamped to 1.
            cam.p.setAimHeightFraction(1.7);
            assertEquals(1.0, cam.p.getAimHeightFraction());
            cam.p.lock(Cam.sid(craft));
            cam.tick(1);
            for (double dx : new double[] { 1, 2 }) {
                BoundingBox3dc b = craft.boundingBox();
                // The box is shifted along x by 1 block, then by 2, one tick apart.
                craft.setBoundingBox(new BoundingBox3dc(b.minX() + dx, b.minY(), b.minZ(), b.maxX() + dx, b.maxY(), b.maxZ()));
                cam.tick(1);
            }
            // 1 block/tick seeds it, then 2 blocks/tick moves it 35 % of the way
            Map<String, Object> track = cam.p.getTrack();
            // Seeded at 1, the estimate then moves to 1 + 0.35 × (2 − 1) = 1.35.
            assertEquals(1.35, (double) track.get("vx"), 1e-9);
            assertEquals(2, track.get("velSamples"));
            assertEquals(track.get("ymax"), track.get("y")); // fraction 1 aims at the top
            // A negative fraction is clamped to 0.
            cam.p.setAimHeightFraction(-1);
            assertEquals(0.0, cam.p.getAimHeightFraction());
        }
    }

    @Test
    void rangefindLooksPastBlocksWithoutCollisionAndGivesNilAtAnUnloadedChunk() {
        try (Cam cam = new Cam().attach()) {
            Block grass = new Block();
            // The block is given an empty collision shape, so it takes up a cell but has nothing
            // to hit.
            grass.collisionShape = Shapes.empty();
            BlockPos p = cam.pos;
            // This block sits 5 ahead along z, in the ray's path, and the ray must pass through
            // it.
            cam.host.level.setBlockAndUpdate(new BlockPos(p.getX(), p.getY(), p.getZ() + 5), grass.defaultBlockState());
            cam.host.level.setBlockAndUpdate(new BlockPos(p.getX(), p.getY(), p.getZ() + 20), GameHost.state("stone"));
            // 19.5 = 20 − 0.5, the distance from the middle of the camera block to the near face
            // of the stone.
            assertEquals(19.5, cam.p.rangefind().get("range"));
            cam.host.level.allChunksLoaded = false; // only the camera's chunk; the stone is in the next one
            // Shifting block coordinates right by 4 gives chunk coordinates, so only the camera's
            // own chunk is marked loaded.
            cam.host.level.setChunkLoaded(p.getX() >> 4, p.getZ() >> 4, true);
            try {
                // When the ray reaches an unloaded chunk, rangefind returns null instead of a
                // range.
                assertNull(cam.p.rangefind());
            } finally {
                // The flag is restored even if the assertion fails.
                cam.host.level.allChunksLoaded = true;
            }
        }
    }
}
