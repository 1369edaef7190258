// Stand-in for NeoForge's PacketDistributor (net.neoforged.neoforge.network): a loopback between one server and one client.
// Each payload is encoded with its registered codec, decoded, and handed to the other side's handler.
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
    private PacketDistributor() {}

    @Nullable
    private static Player serverPlayer;
    @Nullable
    private static Player clientPlayer;

    /**
     * Host: connects the client. serverPlayer is the player as the server sees it (in a ServerLevel),
     * clientPlayer the same player on the client (in the client level). Nulls disconnect.
     */
    public static void connect(@Nullable Player serverSide, @Nullable Player clientSide) {
        serverPlayer = serverSide;
        clientPlayer = clientSide;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        send(PayloadRegistrar.serverbound(), serverPlayer, payload, more);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        send(PayloadRegistrar.clientbound(), clientPlayer, payload, more);
    }

    /** Reaches the client when its player is in that level on the server side. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload,
                                                  CustomPacketPayload... more) {
        boolean tracking = serverPlayer != null && serverPlayer.level() == level;
        send(PayloadRegistrar.clientbound(), tracking ? clientPlayer : null, payload, more);
    }

    private static void send(Map<ResourceLocation, PayloadRegistrar.Registration<?>> map, @Nullable Player receiver,
                             CustomPacketPayload payload, CustomPacketPayload[] more) {
        deliver(map, receiver, payload);
        for (CustomPacketPayload p : more) deliver(map, receiver, p);
    }

    private static void deliver(Map<ResourceLocation, PayloadRegistrar.Registration<?>> map, @Nullable Player receiver,
                                CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> r = map.get(payload.type().id());
        if (r == null) throw new IllegalStateException("Unknown payload for this direction: " + payload.type().id());
        transfer(r, receiver, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void transfer(PayloadRegistrar.Registration<T> r,
                                                                 @Nullable Player receiver, CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        r.codec().encode(buf, (T) payload);
        if (receiver == null) return;
        T copy = r.codec().decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + r.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        r.handler().handle(copy, new IPayloadContext() {
            @Override
            public Player player() { return receiver; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
