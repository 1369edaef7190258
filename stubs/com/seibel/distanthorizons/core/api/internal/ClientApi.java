// Stand-in for Distant Horizons' client API (com.seibel.distanthorizons.core.api.internal): its render state and the LOD and fade passes, counted instead of drawn.
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.core.api.internal.rendering.DhRenderState;

public class ClientApi {
    /** What DH last captured of Minecraft's frame; its hooks (the host here) fill it. */
    public static final DhRenderState RENDER_STATE = new DhRenderState();

    public int lodPasses;
    public int opaqueFadePasses;
    public int transparentFadePasses;

    public void renderLods() {
        lodPasses++;
    }

    public void renderFadeOpaque() {
        opaqueFadePasses++;
    }

    public void renderFadeTransparent() {
        transparentFadePasses++;
    }
}
