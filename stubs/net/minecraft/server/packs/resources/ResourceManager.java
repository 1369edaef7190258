// Stand-in for Minecraft's ResourceManager (net.minecraft.server.packs.resources): resources of all packs; here the
// classpath under one root ("assets" for client resources).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Reads "root/namespace/path" from the classpath, e.g. assets/vista_thermal_camera/thermal/climate.json. */
    static ResourceManager ofClasspath(String root) {
        ClassLoader loader = ResourceManager.class.getClassLoader();
        return location -> {
            URL url = loader.getResource(root + "/" + location.getNamespace() + "/" + location.getPath());
            return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
        };
    }
}
