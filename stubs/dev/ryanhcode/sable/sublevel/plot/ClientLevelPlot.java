// Stand-in for Sable's client-side plot.
package dev.ryanhcode.sable.sublevel.plot;

public class ClientLevelPlot extends LevelPlot {

    public ClientLevelPlot(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        super(minChunkX, minChunkZ, maxChunkX, maxChunkZ);
    }
}
