// Stand-in for Sable's client-side sub-level; its blocks live in the client level, in its plot.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevel extends SubLevel {

    public ClientSubLevel(ClientLevel level, UUID uniqueId, ClientLevelPlot plot) {
        super(level, uniqueId, plot);
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
    }

    @Override
    public ClientLevelPlot getPlot() {
        return (ClientLevelPlot) super.getPlot();
    }

    /** The pose drawn this frame; no partial-tick interpolation here, so it is the logical pose. */
    public Pose3dc renderPose() {
        return logicalPose();
    }
}
