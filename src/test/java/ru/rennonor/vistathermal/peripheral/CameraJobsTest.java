/*
 * Exercises the camera peripheral end to end in a running game. Each test builds a fresh Cam rig
 * in try-with-resources, so its view finder, crafts and computer attachment are removed
 * afterwards. Zoom and aim changes reach the state only on a server tick, so those tests call,
 * tick and then read; client-side effects are checked through CameraHudCache or the client block
 * entity. The tests cover registration, ticking and detach, HUD sync, gain and auto-level, manual
 * aim under motion limits, cueing and tracking a Sable craft, rangefinding, save and load, and
 * tinted glass as a thermal lens.
 */
package ru.rennonor.vistathermal.peripheral;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mehvahdjukaar.moonlight.api.util.math.EntityAngles;
import net.mehvahdjukaar.vista.VistaMod;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.ThermalConfig;
import ru.rennonor.vistathermal.client.CameraHudCache;
import ru.rennonor.vistathermal.example.Computer;
import ru.rennonor.vistathermal.example.GameHost;
import ru.rennonor.vistathermal.network.CameraAimSyncPayload;
import ru.rennonor.vistathermal.network.CameraAutoLevelPayload;
import ru.rennonor.vistathermal.network.CameraHudSyncPayload;
import ru.rennonor.vistathermal.network.CameraNetwork;
import ru.rennonor.vistathermal.state.CameraAttachments;
import ru.rennonor.vistathermal.state.CameraTicker;

/** Jobs 1-10, one short test each, on a view finder in the running game. */
class CameraJobsTest {

    @Test
    void job1ModStartRegistersAttachmentCapabilityPayloadsAndClientConfig() {
        try (Cam cam = new Cam()) {
            // The attachment type must be registered under vista_thermal_camera:camera_state as
            // the same instance the mod holds.
            assertSame(CameraAttachments.STATE.get(), NeoForgeRegistries.ATTACHMENT_TYPES.get(
                    ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "camera_state")));
            assertEquals("thermal_camera", cam.p.getType());
            assertEquals("3", PayloadRegistrar.clientbound().get(CameraHudSyncPayload.TYPE.id()).version());
            assertEquals("3", PayloadRegistrar.clientbound().get(CameraAimSyncPayload.TYPE.id()).version());
            assertEquals("3", PayloadRegistrar.serverbound().get(CameraAutoLevelPayload.TYPE.id()).version());
            // Only the first registered config is checked; it must be the client-type spec.
            ModConfig config = cam.host.container.getConfigs().get(0);
            assertEquals(ModConfig.Type.CLIENT, config.getType());
            assertSame(ThermalConfig.SPEC, config.getSpec());
        }
    }

    @Test
    void job2AttachedCameraTicksOncePerTickAndDetachStopsIt() throws LuaException {
        try (Cam cam = new Cam()) {
            cam.p.setZoom(4); // nothing drains the queue before a computer attaches: dropped
            // a second wrapper of the same view finder, as CC gets one per side
            IPeripheral other = cam.host.level.getCapability(PeripheralCapability.get(), cam.pos, Direction.EAST);
            // The EAST face gives a different wrapper that must still compare equal to the UP one.
            assertTrue(cam.p.equals(other));
            cam.attach();
            Computer second = new Computer();
            other.attach(second);
            assertTrue(CameraTicker.isActive(cam.vf));

            // With both limits at 0.05, one tick moves the yaw exactly 0.05 toward 1.0; a step for
            // each wrapper would give 0.1.
            cam.p.setMotionLimits(0.05, 0.05);
            cam.p.setAim(1.0, 0.0);
            cam.p.setZoom(5);
            assertEquals(1, cam.p.getZoom()); // queued for the server tick
            cam.tick(1);
            assertEquals(5, cam.p.getZoom());
            assertEquals(0.05, (double) cam.p.getAimWorld()[0], 1e-5); // one motion step, not one per wrapper

            other.detach(second);
            // The ticker stays active while the first computer is still attached, and stops only
            // when that last one detaches.
            assertTrue(CameraTicker.isActive(cam.vf));
            cam.p.detach(cam.computer);
            assertFalse(CameraTicker.isActive(cam.vf));
            // After the last detach nothing drains the queue, so zoom 7 never lands and 5 remains.
            cam.p.setZoom(7);
            cam.tick(1);
            assertEquals(5, cam.p.getZoom());
        }
    }

    @Test
    void job3VisionSettingsReachTheClientHudCache() {
        try (Cam cam = new Cam().attach()) {
            UUID id = cam.vf.getBroadcastUUID();
            cam.p.setThermal(true);
            cam.p.setReticle(true);
            cam.p.setOverlayText("CAM 1");
            // One tick carries thermal, reticle and overlay text to the client cache, keyed by the
            // broadcast UUID.
            cam.tick(1);
            assertEquals(List.of(true, true, "CAM 1"),
                    List.of(CameraHudCache.thermal(id), CameraHudCache.reticle(id), CameraHudCache.overlayText(id)));
            // a change is sent on the next tick, not only on the 4-tick period
            cam.tick(1);
            cam.p.setThermal(false);
            cam.tick(1);
            assertEquals(false, CameraHudCache.thermal(id));
        }
    }

    @Test
    void job4GainSettings() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            // Null means auto gain was never set, which differs from false; resetGain returns to
            // that state and drops level and span from getGain.
            assertNull(cam.p.isAutoGain());
            cam.p.setAutoGain(true);
            assertEquals(true, cam.p.isAutoGain());
            cam.p.setGain(300, 40);
            assertEquals(Map.of("levelPending", false, "auto", false, "level", 300.0, "span", 40.0), cam.p.getGain());
            // NaN is refused with a LuaException rather than stored.
            assertThrows(LuaException.class, () -> cam.p.setGain(Double.NaN, 40));
            cam.p.resetGain();
            assertNull(cam.p.isAutoGain());
            assertEquals(Map.of("levelPending", false), cam.p.getGain());
        }
    }

    @Test
    void job5AutoLevelAnsweredByTheClientSetsLevelAndSpan() {
        try (Cam cam = new Cam().attach()) {
            UUID id = cam.vf.getBroadcastUUID();
            cam.tick(1);
            cam.p.autoLevel();
            // The request stays pending until the client answers; the next tick carries its
            // request number to the HUD cache.
            assertEquals(true, cam.p.getGain().get("levelPending"));
            cam.tick(1);
            // A nonzero request number marks this auto-level round, and the answer is sent back
            // with it.
            int request = CameraHudCache.gain(id).levelRequest();
            assertNotEquals(0, request);
            // what the client's AGC read-back sends for a measured 20..60 K scene
            CameraNetwork.sendAutoLevel(id, request, 20f, 60f);
            // A measured 20..60 K becomes level 40, the midpoint, and span 40, the width; it
            // applies at once and turns auto off.
            assertEquals(Map.of("levelPending", false, "auto", false, "level", 40.0, "span", 40.0), cam.p.getGain());
            cam.tick(1);
            // The next tick syncs the new gain to the client with the request number back at 0.
            assertEquals(new CameraHudCache.Gain((byte) 0, 40f, 40f, 0), CameraHudCache.gain(id));
        }
    }

    @Test
    void job6ManualAimMovesTheViewFinderAndSyncsTheClient() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            cam.p.setMotionLimits(0.2, 0.05);
            cam.p.setAim(0.6, -0.2);
            cam.p.setZoom(3);
            // Thirty ticks under these limits are enough to settle at 0.6 and -0.2 within 1e-4.
            cam.tick(30);
            assertEquals(0.6, (double) cam.p.getAimWorld()[0], 1e-4);
            assertEquals(-0.2, (double) cam.p.getAimWorld()[1], 1e-4);
            ViewFinderBlockEntity client = (ViewFinderBlockEntity) cam.host.clientBlockEntity(cam.pos);
            // The client's block entity receives the same yaw and pitch in its orientation, and
            // the zoom level as well.
            EntityAngles seen = EntityAngles.fromQuaternion(client.getLocalOrientation(1f));
            assertEquals(0.6f, seen.yawRad(), 1e-4f);
            assertEquals(-0.2f, seen.pitchRad(), 1e-4f);
            assertEquals(3, client.getZoomLevel());

            // nudge adds to the current aim: 0.6 - 0.1 = 0.5 and -0.2 + 0.05 = -0.15.
            cam.p.nudge(-0.1, 0.05);
            cam.tick(30);
            assertEquals(0.5, (double) cam.p.getAimWorld()[0], 1e-4);
            assertEquals(-0.15, (double) cam.p.getAimWorld()[1], 1e-4);

            for (double bad : new double[] { Double.NaN, Double.POSITIVE_INFINITY }) { // 0/0 and 1/0 in Lua
                assertThrows(LuaException.class, () -> cam.p.setAim(bad, 0));
                assertThrows(LuaException.class, () -> cam.p.nudge(0, bad));
            }
            assertThrows(LuaException.class, () -> cam.p.setMotionLimits(Double.NaN, 1));
            // The refused calls left the aim alone, so a later nudge of 0.1 goes from 0.5 to 0.6.
            cam.p.nudge(0.1, 0);
            cam.tick(30);
            assertEquals(0.6, (double) cam.p.getAimWorld()[0], 1e-4);
        }
    }

    @Test
    void job7CueAcquiresACraftAndTracksItWithACorrection() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            // A craft 200 blocks out at yaw 20° and pitch -10°, which is upward, since positive
            // pitch points down.
            Vec3 c = cam.ahead(20, -10, 200);
            String sid = Cam.sid(cam.craft(c, false));
            cam.p.setMotionLimits(0.3, 0.1);
            // Cueing the craft's centre lets the camera acquire it within 30 ticks; the track then
            // reports its id and its 200-block range.
            cam.p.cue(c.x, c.y, c.z);
            cam.tick(30);
            assertTrue(cam.p.isLocked());
            Map<String, Object> track = cam.p.getTrack();
            assertEquals(sid, track.get("sid"));
            assertEquals(200.0, (double) track.get("range"), 1e-6);
            assertEquals(List.of(sid), cam.p.getContacts().stream().map(m -> m.get("sid")).toList());

            // With a lock held, correct returns true. The NaN and infinity calls after it are
            // refused without changing anything, so the correction read later is still 0.05.
            assertTrue(cam.p.correct(0.05, 0));
            assertThrows(LuaException.class, () -> cam.p.correct(Double.NaN, 0));
            assertThrows(LuaException.class, () -> cam.p.setAimHeightFraction(Double.NaN));
            assertThrows(LuaException.class, () -> cam.p.cue(c.x, Double.POSITIVE_INFINITY, c.z));
            cam.tick(20);
            assertEquals(0.05, (double) cam.p.getCorrection()[0], 1e-6);
            assertEquals(-0.05, (double) cam.p.getTrack().get("yawErr"), 1e-4); // held off the target by the correction

            // Unlocking takes a tick; after it the track map still answers, with locked set to
            // false.
            cam.p.unlock();
            cam.tick(1);
            assertFalse(cam.p.isLocked());
            assertEquals(false, cam.p.getTrack().get("locked"));
        }
    }

    @Test
    void job8RangefindHitsTheFirstSolidBlockOnTheViewRay() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            BlockPos wall = new BlockPos(cam.pos.getX(), cam.pos.getY(), cam.pos.getZ() + 12); // straight ahead: yaw 0 looks along +Z
            cam.host.setBlock(wall, GameHost.state("stone"));
            cam.tick(1);
            Map<String, Object> hit = cam.p.rangefind();
            assertEquals(List.of(wall.getX(), wall.getY(), wall.getZ()), List.of(hit.get("bx"), hit.get("by"), hit.get("bz")));
            assertEquals(11.5, hit.get("range")); // half-block steps from the lens centre
            // The removed wall is seen without a tick, and with nothing on the ray rangefind
            // returns null.
            cam.host.setBlock(wall, Blocks.AIR.defaultBlockState());
            assertNull(cam.p.rangefind());

            BlockPos floor = new BlockPos(cam.pos.getX(), cam.pos.getY() - 2, cam.pos.getZ() + 3); // down, past the own block
            cam.host.setBlock(floor, GameHost.state("stone"));
            cam.p.setMotionLimits(0.2, 0.05);
            // A pitch of 0.5 rad looks down about 28.6°, so the ray passes below the camera's own
            // block and hits the floor 3.5 blocks out.
            cam.p.setAim(0, 0.5);
            cam.tick(30);
            hit = cam.p.rangefind();
            assertEquals(List.of(floor.getX(), floor.getY(), floor.getZ()), List.of(hit.get("bx"), hit.get("by"), hit.get("bz")));
            assertEquals(3.5, hit.get("range"));
        }
    }

    @Test
    void job9CameraStateIsSavedAndLoadedWithTheViewFinder() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            cam.p.setThermal(true);
            cam.p.setGain(300, 40);
            cam.p.setOverlayText("T1");
            cam.p.setMotionLimits(0.3, 0.02);
            // The saved attachments go onto a freshly created block entity at the same position,
            // whose peripheral then comes new from the capability.
            CompoundTag saved = cam.host.saveAttachments(cam.vf);
            // the chunk is unloaded and loaded again: a new view finder reads the saved attachments
            ViewFinderBlockEntity loaded = VistaMod.VIEWFINDER_TILE.get().create(cam.pos, cam.vf.getBlockState());
            cam.host.loadAttachments(loaded, saved);
            cam.host.level.setBlockEntity(loaded);
            CameraPeripheral p = (CameraPeripheral) cam.host.level.getCapability(PeripheralCapability.get(), cam.pos, Direction.UP);
            // Thermal, overlay text, gain and motion limits all survive the round trip.
            assertEquals(List.of(true, "T1", Map.of("levelPending", false, "auto", false, "level", 300.0, "span", 40.0)),
                    List.of(p.isThermal(), p.getOverlayText(), p.getGain()));
            assertArrayEquals(cam.p.getMotionLimits(), p.getMotionLimits());
        }
    }

    @Test
    void job10TintedGlassInAnEmptyViewFinderMakesItThermal() {
        try (Cam cam = new Cam().attach()) {
            ItemStack lens = new ItemStack(Items.TINTED_GLASS);
            // Tinted glass is accepted as a lens, while a bare new item is refused.
            assertTrue(cam.vf.canPlaceItem(0, lens));
            assertFalse(cam.vf.canPlaceItem(0, new ItemStack(new Item())));
            assertFalse(cam.p.isThermal());
            // Displaying the lens is enough to make the peripheral report thermal, with no tick
            // needed.
            cam.vf.setDisplayedItem(lens);
            assertTrue(cam.p.isThermal());
            assertFalse(cam.vf.canPlaceItem(0, lens)); // only into an empty view finder
        }
    }
}
