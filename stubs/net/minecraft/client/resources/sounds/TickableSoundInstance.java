// Stand-in for Minecraft's TickableSoundInstance (net.minecraft.client.resources.sounds): a sound that updates while playing.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
}
