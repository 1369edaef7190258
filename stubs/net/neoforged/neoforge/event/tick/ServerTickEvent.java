// Stand-in for NeoForge's ServerTickEvent (net.neoforged.neoforge.event.tick): game-bus events around each server tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    public static class Pre extends ServerTickEvent {
        public Pre(MinecraftServer server) {}
    }

    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {}
    }
}
