// Stand-in for Minecraft's SoundEvent (net.minecraft.sounds): a sound, registered under its id in BuiltInRegistries.SOUND_EVENT.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    public SoundEvent(ResourceLocation location) {}
}
