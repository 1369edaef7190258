/*
 * Carries one camera's HUD and vision state from server to client, including correction angles,
 * field of view, display toggles, an overlay string, gain settings and any open auto-level request
 * number. The write and read methods must keep the same field order, and read passes the fields to
 * the record constructor in component order.
 */
package ru.rennonor.vistathermal.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S2C: camera sensor, HUD and vision state, sent to all players. */
public record CameraHudSyncPayload(
        UUID cameraId,
        boolean locked,
        float corrYaw,
        float corrPitch,
        float halfFovRad,
        boolean thermal,
        boolean reticle,
        String overlayText,
        byte gainMode,
        float gainLevel,
        float gainSpan,
        int levelRequest
) implements CustomPacketPayload {

    public static final Type<CameraHudSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "camera_hud_sync"));

    public static final StreamCodec<FriendlyByteBuf, CameraHudSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(CameraHudSyncPayload::write, CameraHudSyncPayload::read);

    /**
     * Caps the overlay string's length in characters on both sides. writeUtf throws if the text is
     * longer, and readUtf rejects longer incoming text, so senders must keep overlayText within
     * this limit.
     */
    public static final int OVERLAY_TEXT_MAX = 256;

    private static void write(CameraHudSyncPayload p, FriendlyByteBuf buf) {
        buf.writeUUID(p.cameraId);
        buf.writeBoolean(p.locked);
        buf.writeFloat(p.corrYaw);
        buf.writeFloat(p.corrPitch);
        buf.writeFloat(p.halfFovRad);
        buf.writeBoolean(p.thermal);
        buf.writeBoolean(p.reticle);
        buf.writeUtf(p.overlayText, OVERLAY_TEXT_MAX);
        buf.writeByte(p.gainMode);
        buf.writeFloat(p.gainLevel);
        buf.writeFloat(p.gainSpan);
        // On the server, zero means no auto-level request is open. handleAutoLevel ignores replies
        // while the value is zero, and otherwise accepts only a reply that carries this same
        // number.
        buf.writeVarInt(p.levelRequest);
    }

    private static CameraHudSyncPayload read(FriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        boolean locked = buf.readBoolean();
        float yaw = buf.readFloat();
        float pitch = buf.readFloat();
        float fov = buf.readFloat();
        boolean thermal = buf.readBoolean();
        boolean reticle = buf.readBoolean();
        String overlayText = buf.readUtf(OVERLAY_TEXT_MAX);
        byte gainMode = buf.readByte();
        float gainLevel = buf.readFloat();
        float gainSpan = buf.readFloat();
        int levelRequest = buf.readVarInt();
        // The constructor is positional, so the locals must be passed in record component order.
        // Swapping two floats or booleans here would still compile but would silently mix up the
        // values.
        return new CameraHudSyncPayload(id, locked, yaw, pitch, fov, thermal, reticle, overlayText, gainMode, gainLevel, gainSpan, levelRequest);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
