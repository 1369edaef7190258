// Stand-in for Distant Horizons' public API entry (com.seibel.distanthorizons.api): the render proxy, set once DH is up.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.objects.DhApiResult;

public final class DhApi {
    private DhApi() {}

    public static final class Delayed {
        private Delayed() {}

        /** Null until DH has started; the host sets it. */
        public static RenderProxy renderProxy;
    }

    public static class RenderProxy {
        /** GL id of DH's depth texture after its last LOD pass; 0 while there is none. */
        public int depthTextureId;

        public DhApiResult<Integer> getDhDepthTextureId() {
            return depthTextureId != 0 ? new DhApiResult<>(true, depthTextureId) : new DhApiResult<>(false, null);
        }
    }
}
