/*
 * Carries a client's answer to a server auto-level request: the camera UUID, the number of the
 * request being answered, and the measured low and high values. The request number lets the server
 * drop every reply except one for its currently open request.
 */
package ru.rennonor.vistathermal.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C2S: client's measured [low, high] range answering an auto-level request. */
public record CameraAutoLevelPayload(UUID cameraId, int request, float low, float high) implements CustomPacketPayload {

    public static final Type<CameraAutoLevelPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "camera_auto_level"));

    public static final StreamCodec<FriendlyByteBuf, CameraAutoLevelPayload> STREAM_CODEC =
            CustomPacketPayload.codec(CameraAutoLevelPayload::write, CameraAutoLevelPayload::read);

    private static void write(CameraAutoLevelPayload p, FriendlyByteBuf buf) {
        buf.writeUUID(p.cameraId);
        buf.writeVarInt(p.request);
        buf.writeFloat(p.low);
        buf.writeFloat(p.high);
    }

    private static CameraAutoLevelPayload read(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads happen in the same UUID, request,
        // low, high order that write uses.
        return new CameraAutoLevelPayload(buf.readUUID(), buf.readVarInt(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
