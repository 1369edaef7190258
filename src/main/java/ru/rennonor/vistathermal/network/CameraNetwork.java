/*
 * Registers the mod's three custom payloads with NeoForge networking and holds their send and
 * receive paths. HUD state and aim travel from server to client, where they update a client HUD
 * cache and the viewfinder block entity. Auto-level replies travel from client to server, where
 * they update the camera's attached state. Each handler defers its work with enqueueWork, so it
 * runs on the game thread instead of the network thread. init must be given the mod event bus
 * before payload registration fires.
 */
package ru.rennonor.vistathermal.network;

import java.util.UUID;

import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Quaternionf;

import ru.rennonor.vistathermal.CameraMod;
import ru.rennonor.vistathermal.client.CameraHudCache;
import ru.rennonor.vistathermal.state.CameraAttachments;
import ru.rennonor.vistathermal.state.CameraState;
import ru.rennonor.vistathermal.state.CameraTicker;

/** Registers, sends and handles the camera's custom payloads. */
public final class CameraNetwork {

    private CameraNetwork() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(CameraNetwork::register);
    }

    private static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register this same version string for the payloads to be accepted. A
        // change to any payload's byte layout therefore needs a new value here.
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToClient(CameraHudSyncPayload.TYPE, CameraHudSyncPayload.STREAM_CODEC, CameraNetwork::handleHud);
        registrar.playToClient(CameraAimSyncPayload.TYPE, CameraAimSyncPayload.STREAM_CODEC, CameraNetwork::handleAim);
        registrar.playToServer(CameraAutoLevelPayload.TYPE, CameraAutoLevelPayload.STREAM_CODEC, CameraNetwork::handleAutoLevel);
    }

    /** C2S auto-level: server applies the measured gain/span to the matching camera. */
    private static void handleAutoLevel(CameraAutoLevelPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ViewFinderBlockEntity tile = CameraTicker.find(p.cameraId());
            if (tile == null) return;
            CameraState st = tile.getData(CameraAttachments.STATE.get());
            // Example: the server last asked with request 5, and a late reply for request 4
            // arrives, so it is dropped. Once a reply for 5 is applied, levelRequest becomes 0, so
            // a second copy of that reply is dropped too.
            if (st.levelRequest == 0 || p.request() != st.levelRequest) return; // stale/duplicate reply
            // Rejects NaN or infinite bounds, and empty or inverted ranges, before any state is
            // changed.
            if (!Float.isFinite(p.low()) || !Float.isFinite(p.high()) || p.high() <= p.low()) return;
            st.levelRequest = 0;
            // Level is the range midpoint clamped to 1..2000, and span is the range width clamped
            // to 1..1000. For example, low 20 and high 60 give level 40 and span 40, while low 0
            // and high 0.5 give level 1 (midpoint 0.25) and span 1 (width 0.5).
            st.gainLevel = Math.max(1f, Math.min(2000f, 0.5f * (p.low() + p.high())));
            st.gainSpan = Math.max(1f, Math.min(1000f, p.high() - p.low()));
            st.gainMode = 0;
            st.hudSyncNow = true;
        });
    }

    public static void sendAutoLevel(UUID cameraId, int request, float low, float high) {
        PacketDistributor.sendToServer(new CameraAutoLevelPayload(cameraId, request, low, high));
    }

    /** Client-side: applies an aim/zoom change from the server to the local viewfinder. */
    private static void handleAim(CameraAimSyncPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // This runs on the receiving client, so the level is the client player's. If no
            // viewfinder is at the position, the update is only logged at debug level and then
            // lost.
            Level level = ctx.player().level();
            BlockEntity blockEntity = level.getBlockEntity(payload.pos());
            if (blockEntity instanceof ViewFinderBlockEntity vf) {
                vf.setTrustedInternalAttributes(payload.localRot(), payload.zoom(), payload.locked());
            } else {
                CameraMod.LOG.debug("[vista_thermal_camera] aim sync: no viewfinder at {}", payload.pos());
            }
        });
    }

    /** Server-side: fan out a canonical aim/zoom change to everyone tracking this chunk. */
    public static void sendAim(ServerLevel level, BlockPos rawPos, Quaternionf localRot, int zoom, boolean locked) {
        // The rotation is copied into the payload, so later changes to the caller's quaternion
        // cannot reach the payload after this call.
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(rawPos),
                new CameraAimSyncPayload(rawPos, new Quaternionf(localRot), zoom, locked));
    }

    private static void handleHud(CameraHudSyncPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> CameraHudCache.update(
                payload.cameraId(), payload.locked(), payload.corrYaw(), payload.corrPitch(), payload.halfFovRad(),
                payload.thermal(), payload.reticle(), payload.overlayText(),
                payload.gainMode(), payload.gainLevel(), payload.gainSpan(), payload.levelRequest()));
    }

    /** Server-side: fan out this camera's sensor + HUD + vision state. */
    public static void sendHud(UUID cameraId, boolean locked, float corrYaw, float corrPitch,
                               float halfFovRad, boolean thermal, boolean reticle, String overlayText,
                               byte gainMode, float gainLevel, float gainSpan, int levelRequest) {
        // Unlike aim, HUD state goes to every connected player regardless of distance, and it is
        // keyed by camera UUID instead of block position.
        PacketDistributor.sendToAllPlayers(new CameraHudSyncPayload(cameraId, locked, corrYaw, corrPitch, halfFovRad, thermal, reticle, overlayText, gainMode, gainLevel, gainSpan, levelRequest));
    }
}
