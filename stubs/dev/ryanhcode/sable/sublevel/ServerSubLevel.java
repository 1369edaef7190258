// Stand-in for Sable's server-side sub-level.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {

    public ServerSubLevel(ServerLevel level, UUID uniqueId, LevelPlot plot) {
        super(level, uniqueId, plot);
    }
}
