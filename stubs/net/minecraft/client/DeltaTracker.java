// Stand-in for Minecraft's DeltaTracker (net.minecraft.client): the frame's partial tick.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runningOnly);
}
