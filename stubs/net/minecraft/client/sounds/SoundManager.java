// Stand-in for Minecraft's SoundManager (net.minecraft.client.sounds): the set of sounds playing now, kept by the host.
package net.minecraft.client.sounds;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public final Set<SoundInstance> playing = new HashSet<>();

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }
}
