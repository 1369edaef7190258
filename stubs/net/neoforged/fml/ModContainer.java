// Stand-in for FML's ModContainer (net.neoforged.fml): a loaded mod; records the configs it registers.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final String version;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public String getModId() { return modId; }

    /**
     * A fresh IModInfo each call, from the constructor's id and version; FML returns the mod's
     * metadata.
     */
    public IModInfo getModInfo() {
        return new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getVersion() { return version; }
        };
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }

    public List<ModConfig> getConfigs() { return configs; }
}
