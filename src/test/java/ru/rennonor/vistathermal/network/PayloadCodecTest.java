/*
 * Round-trips each network payload through its stream codec and back, asserting equality and that
 * decoding consumed every byte. A field that is written but not read, or read but not written,
 * therefore fails. The cap on the HUD payload's overlay text is tested on encode, and on decode of
 * a hand-written buffer that follows the same field order with a larger string limit.
 */
package ru.rennonor.vistathermal.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

/** Each payload survives its own codec unchanged, with nothing left over; the HUD text cap holds on both ends. */
class PayloadCodecTest {

    /**
     * Encode and decode share one buffer; the unread-byte check catches codecs whose write and
     * read sides disagree in length.
     */
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "bytes left unread");
        return back;
    }

    @Test
    void aimSyncKeepsRawQuaternionZoomAndLock() {
        // not normalised on the wire, negative coordinates, a multi-byte var-int
        CameraAimSyncPayload p = new CameraAimSyncPayload(new BlockPos(-1234, -60, 98765),
                new Quaternionf(0.1f, -0.2f, 0.3f, 2.0f), 300, true);
        // Equality of the decoded record shows that the quaternion's non-unit components come back
        // exactly as written.
        assertEquals(p, roundTrip(CameraAimSyncPayload.STREAM_CODEC, p));
    }

    @Test
    void autoLevelKeepsIdRequestAndRange() {
        // A large request number and a negative, fractional low end of the range.
        CameraAutoLevelPayload p = new CameraAutoLevelPayload(UUID.randomUUID(), 1_000_000_000, -12.5f, 1999.75f);
        assertEquals(p, roundTrip(CameraAutoLevelPayload.STREAM_CODEC, p));
    }

    @Test
    void hudSyncKeepsEveryFieldIncludingUnsetGainModeAndMultiByteText() {
        // The text sits exactly at the cap and is accepted even though its byte length is twice
        // the cap.
        String text = "é".repeat(CameraHudSyncPayload.OVERLAY_TEXT_MAX); // 256 chars, 512 UTF-8 bytes
        CameraHudSyncPayload p = new CameraHudSyncPayload(UUID.randomUUID(), true, 0.25f, -0.125f, 0.61f,
                true, false, text, (byte) -1, 40f, 20f, 777_777);
        assertEquals(p, roundTrip(CameraHudSyncPayload.STREAM_CODEC, p));
    }

    @Test
    void hudSyncRefusesOverlayTextOverTheCapOnWriteAndOnRead() {
        String tooLong = "x".repeat(CameraHudSyncPayload.OVERLAY_TEXT_MAX + 1);
        CameraHudSyncPayload p = new CameraHudSyncPayload(UUID.randomUUID(), false, 0f, 0f, 0f,
                false, false, tooLong, (byte) 0, 1f, 1f, 0);
        assertThrows(IllegalArgumentException.class,
                () -> CameraHudSyncPayload.STREAM_CODEC.encode(new FriendlyByteBuf(), p));

        // a sender with a looser limit: the reader must still refuse it
        FriendlyByteBuf buf = new FriendlyByteBuf();
        // The fields are written in the order the payload's constructor lists them: UUID, flag,
        // three floats, two flags, text, byte, two floats, var-int. The 4096 limit lets the 257
        // characters through on the write side.
        buf.writeUUID(UUID.randomUUID());
        buf.writeBoolean(false);
        buf.writeFloat(0f).writeFloat(0f).writeFloat(0f);
        buf.writeBoolean(false).writeBoolean(false);
        buf.writeUtf(tooLong, 4096);
        buf.writeByte(0).writeFloat(1f).writeFloat(1f).writeVarInt(0);
        assertThrows(IllegalArgumentException.class, () -> CameraHudSyncPayload.STREAM_CODEC.decode(buf));
    }
}
