/*
 * Carries one viewfinder's block position, local rotation, zoom and lock flag from server to
 * client, using a hand-written codec. The write and read methods must handle the fields in the
 * same order: position, the quaternion's x, y, z and w, zoom, then the lock flag.
 */
package ru.rennonor.vistathermal.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/**
 * S2C: canonical camera aim to every client tracking the pivot chunk.
 */
public record CameraAimSyncPayload(
        BlockPos pos,
        Quaternionf localRot,
        int zoom,
        boolean locked
) implements CustomPacketPayload {

    public static final Type<CameraAimSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "camera_aim_sync"));

    public static final StreamCodec<FriendlyByteBuf, CameraAimSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(CameraAimSyncPayload::write, CameraAimSyncPayload::read);

    private static void write(CameraAimSyncPayload p, FriendlyByteBuf buf) {
        buf.writeBlockPos(p.pos);
        // The quaternion goes out as four raw floats with no normalisation, and read rebuilds them
        // into a fresh Quaternionf in the same x, y, z, w order.
        buf.writeFloat(p.localRot.x);
        buf.writeFloat(p.localRot.y);
        buf.writeFloat(p.localRot.z);
        buf.writeFloat(p.localRot.w);
        // A VarInt takes one byte for zoom values 0 to 127, more bytes for larger values, and five
        // bytes for any negative value.
        buf.writeVarInt(p.zoom);
        buf.writeBoolean(p.locked);
    }

    private static CameraAimSyncPayload read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        float x = buf.readFloat();
        float y = buf.readFloat();
        float z = buf.readFloat();
        float w = buf.readFloat();
        int zoom = buf.readVarInt();
        boolean locked = buf.readBoolean();
        return new CameraAimSyncPayload(pos, new Quaternionf(x, y, z, w), zoom, locked);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
