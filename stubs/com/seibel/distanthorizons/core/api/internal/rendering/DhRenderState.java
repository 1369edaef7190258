// Stand-in for Distant Horizons' per-frame render state (com.seibel.distanthorizons.core.api.internal.rendering): plain fields.
package com.seibel.distanthorizons.core.api.internal.rendering;

import org.joml.Matrix4f;

public class DhRenderState {
    public Matrix4f mcModelViewMatrix = new Matrix4f();
    public Matrix4f mcProjectionMatrix = new Matrix4f();
    public float partialTickTime;
    /** DH's wrapper of the client level; opaque here. */
    public Object clientLevelWrapper;
    public boolean vanillaFogEnabled = true;
}
