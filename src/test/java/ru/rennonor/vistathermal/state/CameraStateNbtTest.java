package ru.rennonor.vistathermal.state;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Job 9: the camera state attachment saved and loaded through its NBT serializer. */
class CameraStateNbtTest {

    /** The fields CameraState documents as persisted, in serializer order. */
    private static Object[] persisted(CameraState s) {
        return new Object[] { s.initialized, s.thermal, s.reticle, s.overlayText, s.gainMode, s.gainLevel,
                s.gainSpan, s.stabilized, s.pitchOnly, s.aimFrac, s.locked, s.lockedSid, s.heldYaw, s.heldPitch,
                s.cueX, s.cueY, s.cueZ, s.corrYaw, s.corrPitch, s.autoAim, s.motionRate, s.motionAccel };
    }

    private static CameraState load(CompoundTag tag) {
        CameraState s = new CameraState();
        s.deserializeNBT(null, tag);
        return s;
    }

    @Test
    void savedStateLoadsBackFieldForField() {
        CameraState s = new CameraState();
        s.initialized = true; s.thermal = true; s.reticle = true; s.overlayText = "ТЕПЛО 1";
        s.gainMode = 0; s.gainLevel = 300f; s.gainSpan = 40f;
        s.stabilized = false; s.pitchOnly = true; s.aimFrac = 0.8f;
        s.locked = true; s.lockedSid = "5f0c1d2e-0000-4000-8000-000000000001";
        s.heldYaw = -1.25f; s.heldPitch = 0.5f; s.cueX = 10.5; s.cueY = -64; s.cueZ = 3e6;
        s.corrYaw = 0.1f; s.corrPitch = -0.2f; s.autoAim = false; s.motionRate = 0.3f; s.motionAccel = 0.02f;
        // transient: restarts from its default after a load
        s.levelRequest = 7;

        CameraState back = load(s.serializeNBT(null));
        assertArrayEquals(persisted(s), persisted(back));
        assertEquals(0, back.levelRequest);
    }

    @Test
    void defaultsSurviveSavingAndMissingKeysLoadAsDefaults() {
        CameraState fresh = new CameraState();
        // "nothing recorded" gain and "no cue" are saved as NaN / -1 and must stay so
        assertArrayEquals(persisted(fresh), persisted(load(fresh.serializeNBT(null))));

        // a tag missing every key (an older save) loads the same defaults, not zeros
        assertArrayEquals(persisted(fresh), persisted(load(new CompoundTag())));
    }
}
