/*
 * Drives a feed through one frame with a thermal lens and one without, using hooks that record
 * what the renderer passes along. The hooks capture the light value given to a mob renderer, the
 * shader used for solid terrain, the fog far plane seen by the lowest-priority fog listener, and
 * the uniforms of the thermal temperature post pass. The second test sends an auto-level request
 * through the camera peripheral and checks that a frame cleared to opaque black is measured near
 * sky temperature rather than absolute zero. The global hooks the first test replaces are restored
 * in its finally block.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

import ru.rennonor.vistathermal.example.Computer;
import ru.rennonor.vistathermal.peripheral.CameraPeripheral;

/** Job 13: a thermal lens switches the feed to the thermal chain and the frame is drawn in temperatures. */
class ThermalFeedTest {

    @Test
    void aThermalFeedIsCapturedAndDrawnWithThermalShadersLightFogWeatherCloudsAndPostUniforms() throws Exception {
        Feed feed = new Feed(new BlockPos(0, 70, -60));
        var mc = feed.host.mc;
        LivingEntity critter = new LivingEntity(new EntityType<>(), feed.host.clientLevel);
        critter.setPos(0.5, 70, -56.5);
        int[] light = {-1};
        // The mob's renderer is swapped for one that only records the packed light it is handed,
        // which carries the temperature slot that kelvinOf reads back.
        mc.getEntityRenderDispatcher().renderers.put(critter.getType(), (e, yaw, pt, pose, buffers, packed) -> light[0] = packed);
        List<ShaderInstance> solid = new ArrayList<>();
        LevelRenderer.SectionLayerHook layers = LevelRenderer.sectionLayerHook;
        // Records every shader the solid layer is drawn with, so both renders can be checked for
        // the thermal terrain shader.
        LevelRenderer.sectionLayerHook = (type, shader, x, y, z, mv, proj) -> {
            if (type == RenderType.solid()) solid.add(shader);
        };
        List<Float> fogEnd = new ArrayList<>();
        Consumer<ViewportEvent.RenderFog> fog = e -> fogEnd.add(e.getFarPlaneDistance());
        // At LOWEST priority the listener reads the far plane after the other listeners have set
        // it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ViewportEvent.RenderFog.class, fog);
        feed.host.clientLevel.entities.add(critter);
        RenderTarget t = new RenderTarget(4, 4);
        // A 4x4 target is enough to build the thermal temperature pass on its own; running it
        // inside the frame lets its uniforms be read afterwards.
        PostPass temp = new PostPass(feed.host.resources, "vista_thermal_camera:thermal_temp", t, t);
        try {
            // The weather pass count is kept so the test can show that the thermal frame skips the
            // weather draw and the normal frame adds exactly one.
            int weather = mc.levelRenderer.weatherPasses;
            Object[] inside = new Object[2];
            // The callback runs inside the frame while the thermal state is live, so the cloud
            // colour, the texture at unit 2 and the post pass all see thermal values.
            ThermalFrame f = feed.render(() -> {
                inside[0] = feed.host.clientLevel.getCloudColor(0);
                inside[1] = RenderSystem.getShaderTexture(2);
                temp.process(0);
            });
            assertEquals(ThermalFeed.POST_CHAIN.toString(), feed.texture.getPostChain().getName());
            assertTrue(f.captured);
            assertEquals(feed.camera.getGlobalPosition(1f), new Vec3(f.camX, f.camY, f.camZ));
            assertSame(f.env, ThermalFeed.lastEnvironment());
            assertTrue(f.env.airTemp > 250 && f.env.airTemp < 320, "air " + f.env.airTemp);
            assertTrue(ThermalFeed.isTerrainShader(solid.get(0)), "solid terrain drawn with the thermal terrain shader");
            assertEquals(309f, feed.kelvinOf(light[0]), "warm-blooded mob");
            assertEquals(new Vec3(1, 0, 1), inside[0], "cloud marker");
            assertEquals(mc.getTextureManager().getTexture(ThermalFeed.THERMAL_LIGHTMAP).getId(), inside[1]);
            assertEquals(f.env.airTemp, temp.getEffect().getUniform("AirTemp").getFloat(0));
            assertEquals(f.fogEnd, temp.getEffect().getUniform("FogEnd").getFloat(0));
            // Exactly one fog event fired, and the thermal frame set its far plane to 100001.
            assertEquals(List.of(100001f), fogEnd);
            assertEquals(weather, mc.levelRenderer.weatherPasses);
            assertNull(ThermalFeed.frame(), "the frame ends with the feed");

            // Emptying the displayed item removes the lens, so the next render must fall back to
            // the normal pipeline on every point checked below.
            feed.camera.setDisplayedItem(ItemStack.EMPTY);
            fogEnd.clear();
            solid.clear();
            feed.render();
            var vista = feed.texture.getPostChain();
            assertTrue(vista == null || !vista.getName().equals(ThermalFeed.POST_CHAIN.toString()), "back to Vista's chain");
            assertEquals(weather + 1, mc.levelRenderer.weatherPasses);
            assertNotEquals(List.of(100001f), fogEnd);
            assertTrue(solid.stream().noneMatch(ThermalFeed::isTerrainShader));
        } finally {
            feed.host.clientLevel.entities.remove(critter);
            LevelRenderer.sectionLayerHook = layers;
            NeoForge.EVENT_BUS.unregister(fog);
        }
    }

    @Test
    void anOpaqueBlackSkyIsReadAsSkyInTheAutoLevelTheClientSends() {
        BlockPos pos = new BlockPos(0, 70, -90);
        Feed feed = new Feed(pos);
        // Vista's block entity sync: the server's view finder broadcasts under the client's feed id.
        ((ViewFinderBlockEntity) feed.host.level.getBlockEntity(pos)).setBroadcastUUID(feed.camera.getBroadcastUUID());
        var p = (CameraPeripheral) feed.host.level.getCapability(PeripheralCapability.get(), pos, Direction.UP);
        Computer computer = new Computer();
        p.attach(computer);
        try {
            feed.render(); // the thermal chain is built through the render queue, for the next frame
            // The ticks around the black frame carry the request out to the client and its answer
            // back before the gain is read.
            p.autoLevel();
            feed.host.tick();
            // The night sky, as the game draws it: opaque black at far depth.
            ThermalFrame f = feed.render(() -> {
                GL11.glClearColor(0f, 0f, 0f, 1f);
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            });
            feed.host.tick();
            Map<String, Object> gain = p.getGain();
            assertEquals(false, gain.get("levelPending"), "answered");
            // The low end of the window is level minus half the span. It must fall between one
            // kelvin under the sky's environment temperature and the air temperature, which shows
            // the black pixels were read as sky.
            double low = (double) gain.get("level") - (double) gain.get("span") / 2;
            assertTrue(low > f.env.skyEnvTemp - 1 && low < f.env.airTemp, "sky, not 0 K: " + gain);
        } finally {
            p.detach(computer);
        }
    }
}
