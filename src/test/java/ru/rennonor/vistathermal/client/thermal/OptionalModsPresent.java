package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.core.api.internal.ClientApi;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.opengl.GL11;

import ru.rennonor.vistathermal.example.GameHost;

/** The second game of {@link OptionalModsTest}: Create, Distant Horizons and Flywheel installed (stand-ins). */
final class OptionalModsPresent {

    public static void main(String[] args) {
        GameHost host = GameHost.start(true, "computercraft", "sable", "create", "distanthorizons", "flywheel");
        Feed feed = new Feed(host, new BlockPos(0, 70, 0));
        BlockPos pos = new BlockPos(0, 70, 4);
        BlockState lit = GameHost.state("furnace").setValue(GameHost.LIT, true);
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(GameHost.id("furnace"));
        host.setBlockEntity(pos, lit, type);
        BlockEntity furnace = host.clientBlockEntity(pos);
        // Flywheel visualises furnaces: the thermal pass redraws them through their vanilla renderer
        VisualizationHelper.VISUALIZED_TYPES.add(type);
        List<Integer> lights = new ArrayList<>();
        List<Boolean> flywheelOn = new ArrayList<>();
        // Records the packed light of each draw of this furnace, and whether Flywheel
        // visualisation was supported at that moment.
        host.mc.getBlockEntityRenderDispatcher().renderers.put(BlockEntity.class, (be, pt, pose, buffers, light, overlay) -> {
            if (be != furnace) return;
            lights.add(light);
            flywheelOn.add(VisualizationManager.supportsVisualization(host.clientLevel));
        });
        // Create: a contraption carrying a lit furnace, turned a quarter about its origin
        Contraption contraption = new Contraption();
        contraption.getBlocks().put(BlockPos.ZERO, new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, lit, null));
        AbstractContraptionEntity cart = new AbstractContraptionEntity(new EntityType<>(), host.clientLevel, contraption) {};
        cart.setPos(-6, 70, 4);
        // A yaw of 90 turns the carried furnace a quarter about the cart's origin at (−6, 70, 4).
        cart.yaw = 90;
        host.clientLevel.entities.add(cart);
        MeshData[] shells = new MeshData[1];
        // Runs at the lowest priority and keeps the last mesh uploaded by the after-block-entities
        // stage, which holds the heat shells.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderLevelStageEvent.class, e -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) shells[0] = BufferUploader.lastDrawn();
        });
        feed.untilTracked(pos);
        // The ticks let the furnace's heat build up before anything is rendered.
        feed.ticks(3, 400);

        // Distant Horizons: its render state is put back after a feed, its depth marked once per thermal feed
        ClientApi dh = new ClientApi();
        int[] depthQueries = {0};
        // Counts each depth-texture request, so the test can tell how many times a feed marks the
        // DH depth.
        DhApi.RenderProxy proxy = new DhApi.RenderProxy() {
            @Override
            public DhApiResult<Integer> getDhDepthTextureId() {
                depthQueries[0]++;
                return super.getDhDepthTextureId();
            }
        };
        proxy.depthTextureId = GL11.glGenTextures();
        DhApi.Delayed.renderProxy = proxy;
        // The value set before the feed is 0.25 and the value set inside it is 0.75; after the
        // feed 0.25 must be back.
        ClientApi.RENDER_STATE.partialTickTime = 0.25f;
        lights.clear();
        flywheelOn.clear();
        ThermalFrame f = feed.render(() -> {
            ClientApi.RENDER_STATE.partialTickTime = 0.75f;
            // Two renderLods calls in one feed still give one depth query.
            dh.renderLods();
            dh.renderLods();
            dh.renderFadeOpaque();
        });
        assertEquals(0.25f, ClientApi.RENDER_STATE.partialTickTime, "DH render state restored after the feed");
        assertEquals(1, depthQueries[0], "DH depth marked once per feed");
        assertEquals(0, dh.opaqueFadePasses, "no DH fade in a thermal feed");
        // Outside a feed the fade pass runs, so the zero count above comes from the feed itself.
        dh.renderFadeOpaque();
        assertEquals(1, dh.opaqueFadePasses, "outside feeds DH fades as usual");

        // The air temperature at the furnace's height is the base for the expected 60 K rise.
        float air = f.env.airAt(70.5);
        assertEquals(2, lights.size(), "drawn once, then redrawn hot");
        assertEquals(air + 60, feed.kelvinOf(lights.get(1)), 1f);
        assertEquals(List.of(true, false), flywheelOn, "Flywheel's own visual is off during the redraw");

        // 9 starts above any z the cart's box can hold, so any matching vertex lowers it.
        double minZ = 9;
        for (MeshData.Vertex v : shells[0].vertices()) {
            double x = v.x + f.camX, z = v.z + f.camZ;
            // Only vertices in the box x −6..−5, z 3..5 around the cart are checked.
            if (x < -6.01 || x > -4.99 || z < 2.99 || z > 5.01) continue;
            minZ = Math.min(minZ, z);
            assertEquals(air + 60, Feed.kelvinOf(v), 1f, "the cart's furnace");
        }
        // The furnace at the contraption's origin, turned 90°, spans z 3..4 instead of 4..5, so
        // the lowest z is 3.
        assertEquals(3, minZ, 0.01, "a shell at the contraption's furnace, turned a quarter with it (z 3..4)");
        feed.render(dh::renderLods);
        assertEquals(2, depthQueries[0], "DH depth marked again in the next feed");
        System.out.println("optional mods: every path ran");
        System.exit(0);
    }
}
