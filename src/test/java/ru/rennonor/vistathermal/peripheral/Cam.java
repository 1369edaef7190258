package ru.rennonor.vistathermal.peripheral;

import dan200.computercraft.api.peripheral.PeripheralCapability;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mehvahdjukaar.vista.VistaMod;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import ru.rennonor.vistathermal.example.Computer;
import ru.rennonor.vistathermal.example.GameHost;
import ru.rennonor.vistathermal.state.CameraAttachments;
import ru.rennonor.vistathermal.state.CameraState;

/** Test rig: a view finder in the running game (its own far corner of the overworld), the peripheral its capability
 *  gives, attached to a computer; Sable crafts around it. Close it to take it all away again. */
final class Cam implements AutoCloseable {
    private static int next;

    final GameHost host = GameHost.start(true, GameHost.ALL_OPTIONAL);
    final Computer computer = new Computer();
    final BlockPos pos = new BlockPos(20_000 + 4_000 * next++, 100, 20_000);
    final ViewFinderBlockEntity vf =
            host.setBlockEntity(pos, VistaMod.VIEWFINDER.get().defaultBlockState(), VistaMod.VIEWFINDER_TILE.get());
    final CameraPeripheral p = (CameraPeripheral) host.level.getCapability(PeripheralCapability.get(), pos, Direction.UP);
    private final List<ServerSubLevel> crafts = new ArrayList<>();

    Cam attach() {
        p.attach(computer);
        return this;
    }

    CameraState st() {
        return vf.getData(CameraAttachments.STATE.get());
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) host.tickServer();
    }

    /** The lens centre plus {@code range} blocks towards yaw/pitch in degrees (yaw 0 = +Z, positive pitch down). */
    Vec3 ahead(double yawDeg, double pitchDeg, double range) {
        double y = Math.toRadians(yawDeg), p = Math.toRadians(pitchDeg);
        return vf.getGlobalPosition(1f).add(-Math.sin(y) * Math.cos(p) * range, -Math.sin(p) * range,
                Math.cos(y) * Math.cos(p) * range);
    }

    /** A 4x4x4 craft centred at c; its blocks live in a far plot, or in the camera's own chunk when it carries the camera. */
    ServerSubLevel craft(Vec3 c, boolean carriesCamera) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(host.level);
        if (container == null) SubLevelContainer.attach(host.level, container = new ServerSubLevelContainer());
        int cx = carriesCamera ? pos.getX() >> 4 : -100_000 - crafts.size(), cz = pos.getZ() >> 4;
        ServerSubLevel sl = container.add(new ServerSubLevel(host.level, UUID.randomUUID(), new LevelPlot(cx, cz, cx, cz)));
        sl.setBoundingBox(new BoundingBox3dc(c.x - 2, c.y - 2, c.z - 2, c.x + 2, c.y + 2, c.z + 2));
        crafts.add(sl);
        return sl;
    }

    static String sid(ServerSubLevel sl) {
        return sl.getUniqueId().toString();
    }

    @Override
    public void close() {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(host.level);
        for (ServerSubLevel sl : crafts) container.remove(sl);
        p.detach(computer);
        host.level.removeBlockEntity(pos);
    }
}
