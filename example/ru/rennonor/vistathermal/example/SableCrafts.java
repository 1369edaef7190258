// Sable's part for the example: crafts on the server and the client, their blocks in a far plot, moved each tick by their velocity,
// and drawn by Sable's sub-level renderer in every level pass (sections in each terrain layer, then single blocks and block entities).
package ru.rennonor.vistathermal.example;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

final class SableCrafts {
    private final GameHost host;
    private final List<SubLevel> all = new ArrayList<>();
    private final ServerSubLevelContainer server = new ServerSubLevelContainer();
    private final ClientSubLevelContainer client = new ClientSubLevelContainer();
    private final Map<UUID, String> names = new HashMap<>();
    private final VanillaSubLevelRenderDispatcher dispatcher = new VanillaSubLevelRenderDispatcher();
    /** Per craft, from the last level pass: the solid layer shader's uniforms right after Sable drew the craft's sections. */
    final Map<String, Map<String, float[]>> solidUniforms = new TreeMap<>();
    /** Per craft, from the last level pass: the packed light its block entity's renderer was handed, as {@code showLight} put it. */
    final Map<String, String> blockEntityLight = new TreeMap<>();

    SableCrafts(GameHost host, IntFunction<String> showLight) {
        this.host = host;
        SubLevelContainer.attach(host.level, server);
        SubLevelContainer.attach(host.clientLevel, client);
        // Sable's renderer hooks: each craft's sections in every terrain layer, with the layer's bound shader.
        LevelRenderer.sectionLayerHook = (layer, shader, x, y, z, modelView, projection) -> {
            for (ClientSubLevel sl : client.getAllSubLevels()) {
                dispatcher.renderSectionLayer(List.of(sl), layer, shader, x, y, z, modelView, projection, 1f);
                if (layer != RenderType.solid()) continue;
                Map<String, float[]> u = new LinkedHashMap<>();
                for (String spec : new String[] {"HasVolume 1", "VolSize 3", "AirTemp 1", "UpLocal 3", "VelLocal 3", "AeroTemp 2", "HeatCount 1"}) {
                    String[] nameAndSize = spec.split(" ");
                    var uniform = shader.getUniform(nameAndSize[0]);
                    if (uniform == null) continue;
                    float[] v = new float[Integer.parseInt(nameAndSize[1])];
                    for (int i = 0; i < v.length; i++) v[i] = uniform.getFloat(i);
                    u.put(nameAndSize[0], v);
                }
                solidUniforms.put(names.get(sl.getUniqueId()), u);
            }
        };
        // After the level's block entities: single-block crafts, then the crafts' block entities through the game's dispatcher.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, e -> {
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
            Vec3 cam = e.getCamera().getPosition();
            dispatcher.renderAfterSections(client.getAllSubLevels(), cam.x, cam.y, cam.z, e.getModelViewMatrix(), e.getProjectionMatrix(), 1f);
            BlockEntityRenderDispatcher blockEntities = Minecraft.getInstance().getBlockEntityRenderDispatcher();
            BlockEntityRenderer<BlockEntity> hostRenderer = blockEntities.renderers.get(BlockEntity.class);
            try {
                for (ClientSubLevel sl : client.getAllSubLevels()) {
                    blockEntities.renderers.put(BlockEntity.class, (be, pt, pose, buffers, light, overlay) ->
                            blockEntityLight.put(names.get(sl.getUniqueId()), showLight.apply(light)));
                    dispatcher.renderBlockEntities(List.of(sl), (be, pose, pt) -> blockEntities.render(be, pt, pose,
                            Minecraft.getInstance().renderBuffers().bufferSource()), cam.x, cam.y, cam.z, 1f);
                }
            } finally {
                blockEntities.renderers.put(BlockEntity.class, hostRenderer);
            }
        });
    }

    /** A 4x2x6 craft (stone deck, a lit furnace with its block entity) in plot chunk (chunk, chunk), shown in the world box,
     *  turned about Y, with a velocity (blocks/s); returns its id. */
    String add(String name, double x0, double y0, double z0, double x1, double y1, double z1,
               double vx, double vy, double vz, int chunk, double yawDeg) {
        UUID uuid = UUID.nameUUIDFromBytes(("craft " + name).getBytes());
        names.put(uuid, name);
        int px = chunk * 16, pz = chunk * 16;
        for (int x = 0; x < 4; x++) for (int z = 0; z < 6; z++) host.setBlock(new BlockPos(px + x, 64, pz + z), GameHost.state("stone"));
        host.setBlockEntity(new BlockPos(px + 1, 65, pz + 2), GameHost.state("furnace").setValue(GameHost.LIT, true),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.get(GameHost.id("furnace")));
        SubLevel[] sides = {server.add(new ServerSubLevel(host.level, uuid, new LevelPlot(chunk, chunk, chunk, chunk))),
                client.add(new ClientSubLevel(host.clientLevel, uuid, new ClientLevelPlot(chunk, chunk, chunk, chunk)))};
        for (SubLevel sl : sides) {
            sl.getPlot().setBoundingBox(new BoundingBox3ic(px, 64, pz, px + 3, 65, pz + 5));
            sl.setBoundingBox(new BoundingBox3dc(x0, y0, z0, x1, y1, z1));
            sl.logicalPose().rotationPoint().set(px + 2, 65, pz + 3);
            sl.logicalPose().position().set((x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2);
            sl.logicalPose().orientation().rotationY(Math.toRadians(yawDeg));
            sl.latestLinearVelocity.set(vx, vy, vz);
            all.add(sl);
        }
        return uuid.toString();
    }

    /** World centre of a craft (server side). */
    double[] center(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("craft " + name).getBytes());
        for (SubLevel sl : all) {
            if (sl.getUniqueId().equals(uuid)) return new double[] {sl.logicalPose().position().x, sl.logicalPose().position().y, sl.logicalPose().position().z};
        }
        throw new IllegalArgumentException(name);
    }

    /** One physics tick (1/20 s). */
    void tick() {
        for (SubLevel sl : all) {
            double dx = sl.latestLinearVelocity.x * 0.05, dy = sl.latestLinearVelocity.y * 0.05, dz = sl.latestLinearVelocity.z * 0.05;
            BoundingBox3dc b = sl.boundingBox();
            sl.setBoundingBox(new BoundingBox3dc(b.minX() + dx, b.minY() + dy, b.minZ() + dz, b.maxX() + dx, b.maxY() + dy, b.maxZ() + dz));
            sl.logicalPose().position().add(dx, dy, dz);
        }
    }
}
