// Stand-in for Distant Horizons' lightmap wrapper (NeoForge): the GL id of the lightmap DH draws its LODs with.
package com.seibel.distanthorizons.common.wrappers.misc;

public class LightMapWrapper_neoforge {
    private final int openGlId;

    public LightMapWrapper_neoforge(int openGlId) {
        this.openGlId = openGlId;
    }

    public int getOpenGlId() {
        return openGlId;
    }
}
