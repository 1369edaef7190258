// Stand-in for Distant Horizons' vanilla fog helper (NeoForge): whether DH cancels Minecraft's fog.
package com.seibel.distanthorizons.common.commonMixins;

import com.seibel.distanthorizons.core.api.internal.ClientApi;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;

public class MixinVanillaFogCommon_neoforge {

    /** True (cancel) while DH has vanilla fog turned off. */
    public static boolean cancelFog(Camera camera, FogRenderer.FogMode mode) {
        return !ClientApi.RENDER_STATE.vanillaFogEnabled;
    }
}
