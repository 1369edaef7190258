// Stand-in for the mod loader's Mixin platform agent: tells Mixin which side (dist) runs, from -Dfml.dist=client|server.
package net.neoforged.fml.loading.mixin;

import java.util.Collection;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public class MixinSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {

    @Override
    public void init() {
    }

    /** CLIENT unless the host starts the JVM with {@code -Dfml.dist=server} (or dedicated_server). */
    @Override
    public String getSideName() {
        return System.getProperty("fml.dist", "client").toLowerCase().contains("server") ? "SERVER" : "CLIENT";
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return null;
    }
}
