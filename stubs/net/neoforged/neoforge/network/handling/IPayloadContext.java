// Stand-in for NeoForge's IPayloadContext (net.neoforged.neoforge.network.handling): the receiving side of a payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player on the receiving side: the sender on the server, the local player on the client. */
    Player player();

    /** Runs the work on the receiving side's main thread (here: at once). */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
