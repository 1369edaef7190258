// Sable's part for the example: crafts on the server and the client, their blocks in a far plot, moved each tick by their velocity.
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

final class SableCrafts {
    private final GameHost host;
    private final List<SubLevel> all = new ArrayList<>();
    private final ServerSubLevelContainer server = new ServerSubLevelContainer();
    private final ClientSubLevelContainer client = new ClientSubLevelContainer();

    SableCrafts(GameHost host) {
        this.host = host;
        SubLevelContainer.attach(host.level, server);
        SubLevelContainer.attach(host.clientLevel, client);
    }

    /** A 4x2x6 craft (stone deck, a lit furnace) in plot chunk (chunk, chunk), shown in the world box with a velocity (blocks/s); returns its id. */
    String add(String name, double x0, double y0, double z0, double x1, double y1, double z1,
               double vx, double vy, double vz, int chunk) {
        UUID uuid = UUID.nameUUIDFromBytes(("craft " + name).getBytes());
        int px = chunk * 16, pz = chunk * 16;
        for (int x = 0; x < 4; x++) for (int z = 0; z < 6; z++) host.setBlock(new BlockPos(px + x, 64, pz + z), GameHost.state("stone"));
        host.setBlock(new BlockPos(px + 1, 65, pz + 2), GameHost.state("furnace").setValue(GameHost.LIT, true));
        SubLevel[] sides = {server.add(new ServerSubLevel(host.level, uuid, new LevelPlot(chunk, chunk, chunk, chunk))),
                client.add(new ClientSubLevel(host.clientLevel, uuid, new ClientLevelPlot(chunk, chunk, chunk, chunk)))};
        for (SubLevel sl : sides) {
            sl.getPlot().setBoundingBox(new BoundingBox3ic(px, 64, pz, px + 3, 65, pz + 5));
            sl.setBoundingBox(new BoundingBox3dc(x0, y0, z0, x1, y1, z1));
            sl.logicalPose().rotationPoint().set(px + 2, 65, pz + 3);
            sl.logicalPose().position().set((x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2);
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
