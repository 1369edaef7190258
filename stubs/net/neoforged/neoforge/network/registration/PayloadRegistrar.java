// Stand-in for NeoForge's PayloadRegistrar (net.neoforged.neoforge.network.registration): records each payload's codec and
// handler per direction, for the PacketDistributor loopback.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registrations go into two static maps shared by every registrar instance and never cleared; the
 * version is only stored, whereas NeoForge compares versions when a connection is set up.
 */
public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(String version, CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(TO_CLIENT, new Registration<>(version, type, codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(TO_SERVER, new Registration<>(version, type, codec, handler));
        return this;
    }

    private static void add(Map<ResourceLocation, Registration<?>> map, Registration<?> r) {
        if (map.putIfAbsent(r.type().id(), r) != null) {
            throw new IllegalStateException("Payload " + r.type().id() + " is already registered");
        }
    }

    /** Payloads the server sends to clients, by id. */
    public static Map<ResourceLocation, Registration<?>> clientbound() { return TO_CLIENT; }

    /** Payloads clients send to the server, by id. */
    public static Map<ResourceLocation, Registration<?>> serverbound() { return TO_SERVER; }
}
