// Stand-in for Minecraft's ResourceManagerReloadListener (net.minecraft.server.packs.resources): a reload listener that
// just reads the new resource manager.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
