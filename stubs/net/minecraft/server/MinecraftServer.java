// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): holds the server levels and registries the host builds.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer() {
        // Only the biome registry is added, whereas Minecraft's registry access holds every
        // registry loaded from data packs.
        registryAccess.add(new Registry<>(Registries.BIOME));
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    /** Called by ServerLevel's constructor. */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
}
