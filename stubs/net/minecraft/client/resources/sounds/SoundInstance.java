// Stand-in for Minecraft's SoundInstance (net.minecraft.client.resources.sounds): a sound's id, position and looping flag.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();
}
