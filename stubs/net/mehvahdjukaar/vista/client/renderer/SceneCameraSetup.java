// Stand-in for Vista's SceneCameraSetup: how a feed's camera is placed; only passed through here.
package net.mehvahdjukaar.vista.client.renderer;

public class SceneCameraSetup {
}
