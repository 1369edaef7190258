/*
 * Exercises gain, overlay text and auto-level through the same calls a script makes. Results are
 * read back through getters, through CameraHudCache on the client side, or after answers injected
 * with CameraNetwork.sendAutoLevel. An answer counts only if it names this camera's broadcast UUID
 * and the current request number from cam.st().levelRequest, so each test calls autoLevel before
 * reading that number. The gain checks compare whole getGain maps, so an extra key or a value of a
 * different type would fail them.
 */
package ru.rennonor.vistathermal.peripheral;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dan200.computercraft.api.lua.LuaException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.client.CameraHudCache;
import ru.rennonor.vistathermal.network.CameraNetwork;

/** Gain clamps and refusals, overlay text decoding and cap, auto-level answers and their timeout. */
class CameraSettingsTest {

    /** A Lua string as CC hands it over: one char per byte of its UTF-8 form. */
    private static String luaBytes(String s) {
        // ISO-8859-1 maps every byte value from 0 to 255 to the char with the same code, so no
        // byte is lost or merged.
        return new String(s.getBytes(UTF_8), ISO_8859_1);
    }

    @Test
    void gainIsClampedSwitchesToManualAndRefusesNonNumbersUnchanged() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            // Auto gain is switched on before each setter, so the checks show that the setter
            // itself switched it off.
            cam.p.setAutoGain(true);
            // Level 0.5 rises to the minimum of 1, and span 5000 falls to the maximum of 1000.
            cam.p.setGain(0.5, 5000);
            assertEquals(Map.of("levelPending", false, "auto", false, "level", 1.0, "span", 1000.0), cam.p.getGain());
            cam.p.setAutoGain(true);
            // A level of 1e9 is clamped to the maximum of 2000.
            cam.p.setLevel(1e9);
            assertEquals(List.of(false, 2000.0), List.of(cam.p.getGain().get("auto"), cam.p.getGain().get("level")));
            cam.p.setAutoGain(true);
            // A negative span is clamped to the minimum of 1.
            cam.p.setSpan(-3);
            assertEquals(List.of(false, 1.0), List.of(cam.p.getGain().get("auto"), cam.p.getGain().get("span")));

            Map<String, Object> before = cam.p.getGain();
            for (double bad : new double[] { Double.NaN, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY }) {
                // Each non-finite value is refused in either argument of setGain and in both
                // single setters.
                assertThrows(LuaException.class, () -> cam.p.setGain(bad, 10));
                assertThrows(LuaException.class, () -> cam.p.setGain(10, bad));
                assertThrows(LuaException.class, () -> cam.p.setLevel(bad));
                assertThrows(LuaException.class, () -> cam.p.setSpan(bad));
            }
            // The unchanged map shows that refused calls applied nothing, not even the switch to
            // manual.
            assertEquals(before, cam.p.getGain());
        }
    }

    @Test
    void overlayTextIsReDecodedFromLuaBytesAndCappedAt256() {
        try (Cam cam = new Cam().attach()) {
            // The Cyrillic letters and the check mark take several UTF-8 bytes each, so the
            // incoming string is longer than the text until it is decoded again.
            cam.p.setOverlayText(luaBytes("Кам 1 ✓"));
            assertEquals("Кам 1 ✓", cam.p.getOverlayText());
            cam.p.setOverlayText("caf\u00e9"); // not valid UTF-8 as bytes: kept as it came
            assertEquals("caf\u00e9", cam.p.getOverlayText());
            cam.p.setOverlayText("Жé"); // already text (a char above 0xFF): unchanged
            assertEquals("Жé", cam.p.getOverlayText());
            // Null is accepted and stored as an empty string.
            cam.p.setOverlayText(null);
            assertEquals("", cam.p.getOverlayText());

            // 600 bytes decode to 300 chars, then the cap: 256 chars
            cam.p.setOverlayText(luaBytes("Ж".repeat(300)));
            assertEquals("Ж".repeat(256), cam.p.getOverlayText());
            // After one tick the text reaches CameraHudCache, still capped at 256 chars.
            cam.tick(1);
            assertEquals("Ж".repeat(256), CameraHudCache.overlayText(cam.vf.getBroadcastUUID()));
        }
    }

    @Test
    void autoLevelIgnoresForeignStaleInvalidAndDuplicateAnswersAndClampsTheResult() throws LuaException {
        try (Cam cam = new Cam().attach()) {
            UUID id = cam.vf.getBroadcastUUID();
            cam.tick(1);
            // Gain 300 and span 40 are the baseline that every rejected answer must leave in
            // place.
            cam.p.setGain(300, 40);
            cam.p.autoLevel();
            // Every valid answer must echo this request number.
            int req = cam.st().levelRequest;
            CameraNetwork.sendAutoLevel(UUID.randomUUID(), req, 20f, 60f); // another camera
            CameraNetwork.sendAutoLevel(id, req - 1, 20f, 60f);            // an older request
            CameraNetwork.sendAutoLevel(id, req, Float.NaN, 60f);
            CameraNetwork.sendAutoLevel(id, req, 20f, Float.POSITIVE_INFINITY);
            CameraNetwork.sendAutoLevel(id, req, 60f, 20f);                // inverted
            CameraNetwork.sendAutoLevel(id, req, 30f, 30f);                // empty
            // levelPending is still true: none of the six answers was taken, and level and span
            // are unchanged.
            assertEquals(Map.of("levelPending", true, "auto", false, "level", 300.0, "span", 40.0), cam.p.getGain());

            CameraNetwork.sendAutoLevel(id, req, 0.2f, 0.4f); // midpoint 0.3 and width 0.2 clamp to 1
            Map<String, Object> answered = Map.of("levelPending", false, "auto", false, "level", 1.0, "span", 1.0);
            assertEquals(answered, cam.p.getGain());
            CameraNetwork.sendAutoLevel(id, req, 20f, 60f); // the same request answered twice
            // Once the request is answered it no longer matches, so a second answer with other
            // bounds changes nothing.
            assertEquals(answered, cam.p.getGain());

            cam.p.autoLevel();
            // Bounds of 3000 to 5000 give a midpoint of 4000, clamped to 2000, and a width of
            // 2000, clamped to 1000.
            CameraNetwork.sendAutoLevel(id, cam.st().levelRequest, 3000f, 5000f);
            assertEquals(List.of(2000.0, 1000.0), List.of(cam.p.getGain().get("level"), cam.p.getGain().get("span")));
        }
    }

    @Test
    void anUnansweredLevelRequestLapsesAfter200Ticks() {
        try (Cam cam = new Cam().attach()) {
            cam.tick(1);
            cam.p.autoLevel();
            // The request is still pending 200 ticks after it was made.
            cam.tick(200);
            assertEquals(true, cam.p.getGain().get("levelPending"));
            // It lapses on tick 201.
            cam.tick(1);
            assertEquals(false, cam.p.getGain().get("levelPending"));
            // Once the request lapses, the cache's request number is back to 0.
            assertEquals(0, CameraHudCache.gain(cam.vf.getBroadcastUUID()).levelRequest()); // clients hear it at once
        }
    }

    @Test
    void aLevelRequestMadeRightAfterAttachSurvivesTheFirstTick() {
        try (Cam cam = new Cam()) {
            // The world runs 201 ticks before attach, more than the 200-tick timeout, so a request
            // timed from that earlier time would lapse at once.
            cam.tick(201); // the world has been running for a while
            cam.attach();
            cam.p.autoLevel(); // a startup script's first call, before the camera's first server tick
            cam.tick(1);
            assertEquals(true, cam.p.getGain().get("levelPending"));
        }
    }
}
