/*
 * Checks how ThermalFrame hands out temperature slots and packs them into a light value. Close
 * temperatures share a slot, the table holds 240 usable slot bytes, and once it is full the slot
 * with the nearest temperature is reused. The encoding overwrites only the low nibble of each
 * 16-bit half.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ThermalFrameTest {

    /** The slot as thermal_entity.vsh reads it back from UV2, or -1 when it sees plain light. */
    static int shaderSlot(int light) {
        int lo = light & 0xFFFF & 15, hi = light >>> 16 & 15;
        // The slot's low nibble comes from the block-light half and its high nibble from the
        // sky-light half. A slot is seen only when either nibble has bit 0 or 1 set: 0xF200FB
        // gives lo 0xB and hi 0x2, so it reads 0x2B.
        return (lo & 3) != 0 || (hi & 3) != 0 ? lo | hi << 4 : -1;
    }

    @Test
    void slotsAreSharedPerQuarterKelvinMarkedForTheShaderAndReusedWhenFull() {
        ThermalFrame f = new ThermalFrame();
        int a = f.slotFor(300.0f);
        // 300.1 K is 1200.4 quarter-kelvins and 300.2 K is 1200.8, so only the first rounds to the
        // 1200 of 300.0 K.
        assertEquals(a, f.slotFor(300.1f), "same quarter kelvin, same slot");
        assertNotEquals(a, f.slotFor(300.2f));
        Set<Integer> seen = new HashSet<>();
        // Temperatures a kelvin apart fill the table until a slot repeats, which marks it full.
        for (int i = 0; i < 400; i++) {
            int s = f.slotFor(400f + i);
            if (!seen.add(s)) break;
            assertEquals(s, shaderSlot(ThermalFrame.encodeLight(0xF000F0, s)), "slot " + s + " unreadable");
            assertEquals(400f + i, f.temps[s]);
        }
        // bytes 1..255 minus the 15 whose nibbles both have clear low bits; two went to 300 K above
        assertEquals(240 - 2, seen.size());
        int near = f.slotFor(500.3f);
        assertEquals(f.slotFor(500f), near, "a full table hands out the nearest stored temperature");
        assertEquals(500f, f.temps[near], "and leaves that slot's temperature alone");
    }

    @Test
    void encodeLightReplacesOnlyTheLowNibbleOfEachHalf() {
        // Slot 0x2B on 0xF000F0: the low half's 0 nibble becomes B and the high half's becomes 2,
        // while both F nibbles stay.
        assertEquals(0xF200FB, ThermalFrame.encodeLight(0xF000F0, 0x2B));
        int twice = ThermalFrame.encodeLight(ThermalFrame.encodeLight(0x7A0035, 0xFF), 0x21);
        // The second encode overwrites the nibbles of the first slot 0xFF instead of merging with
        // them.
        assertEquals(0x720031, twice);
        assertEquals(0x21, shaderSlot(twice));
    }
}
