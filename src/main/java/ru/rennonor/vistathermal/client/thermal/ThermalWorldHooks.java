/*
 * Connects client events to the thermal camera. Render-stage events capture the frame's camera and
 * matrices after the sky, then draw hot block entities, shells and glass at later stages, while
 * fog is pushed out of view whenever the feed is active. Sound events feed RunningSounds and queue
 * gun shots in GunHeat. Each client tick first resolves those queued shots, then advances the
 * world heat simulation by the game time elapsed since the previous heat step.
 */
package ru.rennonor.vistathermal.client.thermal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import ru.rennonor.vistathermal.frame.SableSupport;

@EventBusSubscriber(modid = "vista_thermal_camera", value = Dist.CLIENT)
public final class ThermalWorldHooks {

    private ThermalWorldHooks() {
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (!ThermalFeed.isActive()) return;
        // The frame captured here is read back through capturedFrame at the block-entity stage,
        // where it may still be null.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            ThermalFeed.captureFrame(event.getCamera(), event.getProjectionMatrix(), event.getModelViewMatrix());
        }
        else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            ThermalFrame f = ThermalFeed.capturedFrame();
            if (f != null) ThermalHotBlockEntities.render(f);
            ThermalShells.render(event);
        }
        else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            ThermalGlass.render(event);
        }
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!ThermalFeed.isActive()) return;
        // Both planes are placed far beyond any view distance, and the event is cancelled so these
        // distances take effect, so no fog shows in the thermal view.
        event.setNearPlaneDistance(100000.0F);
        event.setFarPlaneDistance(100001.0F);
        event.setCanceled(true);
    }

    /**
     * Game time of the last heat step, where Long.MIN_VALUE means no step has run since load.
     */
    private static long lastHeatTick = Long.MIN_VALUE;

    /**
     * Resolve heard shots, then advance the world heat state by the game time elapsed since the last step.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        resolveShots(level);
        if (ThermalFeed.activeWithinSeconds(300L)) BlockClassVolume.tick(level);
        // Heat stepping is gated by recentlyActive, while the block-class volume above keeps
        // ticking for 300 seconds after activity.
        if (!ThermalFeed.recentlyActive()) return;

        long now = level.getGameTime();
        // A first step or a backwards clock (world change, time set) counts as one tick. A 40-tick
        // gap gives step = 40 * 0.05 = 2.0 s. Gaps are capped at 72000 ticks, which is 3600 s.
        long elapsed = lastHeatTick == Long.MIN_VALUE || now < lastHeatTick
                ? 1 : Math.min(now - lastHeatTick, 72000L);
        lastHeatTick = now;
        // The max guards against elapsed = 0 when two ticks share the same game time.
        WorldHeat.step = Math.max(elapsed, 1L) * WorldHeat.DT;

        WorldHeat.tick(level);
        ThermalContraptions.tick(level);
        if (SableSupport.isLoaded()) ThermalStructures.tick(level);
    }

    /**
     * Note running-gear sounds and catch gun shots from sound events.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getOriginalSound();
        if (sound == null) return;
        if (HeatSources.isRunningSound(sound.getLocation())) RunningSounds.note(sound);
        if (!HeatSources.isGunSound(sound.getLocation())) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // The game time is stored with the shot so the later plan can tag the gun with the tick it
        // fired on.
        GunHeat.hear(sound.getLocation(), sound.getX(), sound.getY(), sound.getZ(), level.getGameTime());
    }

    /**
     * Apply each heard shot to the nearest matching gun among world blocks, contraptions and structures.
     */
    private static void resolveShots(ClientLevel level) {
        // Each shot goes only to the candidate with the smallest dist2. Comparisons are strict, so
        // on a tie the world block wins over a contraption, and a contraption wins over a
        // structure.
        for (GunHeat.ShotSounds shot : GunHeat.takeShots()) {
            Vec3 at = new Vec3(shot.x(), shot.y(), shot.z());
            GunHeat.Shot best = WorldHeat.planShot(at, shot.groups(), shot.tick());
            GunHeat.Shot c = ThermalContraptions.planShot(level, at, shot.groups(), shot.tick());
            if (c != null && (best == null || c.dist2() < best.dist2())) best = c;
            if (SableSupport.isLoaded()) {
                GunHeat.Shot st = ThermalStructures.planShot(level, at, shot.groups(), shot.tick());
                if (st != null && (best == null || st.dist2() < best.dist2())) best = st;
            }
            if (best != null) best.apply().run();
        }
    }
}
