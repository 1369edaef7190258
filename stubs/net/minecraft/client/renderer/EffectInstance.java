// Stand-in for Minecraft's EffectInstance (net.minecraft.client.renderer): a post pass program, loads shaders/program/<name>.json and exposes its uniforms; links its GLSL when a GL context is current.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;

import java.io.IOException;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;

public class EffectInstance {
    private final String name;
    private final Map<String, Uniform> uniforms;
    private final ShaderInstance.Program program;

    public EffectInstance(ResourceProvider provider, String name) throws IOException {
        this.name = name;
        ResourceLocation id = ResourceLocation.parse(name);
        program = new ShaderInstance.Program(provider, id.getNamespace(), "shaders/program/", id.getPath());
        uniforms = program.uniforms;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return program.id;
    }

    @Nullable
    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }

    public AbstractUniform safeGetUniform(String name) {
        Uniform u = uniforms.get(name);
        return u != null ? u : ShaderInstance.DUMMY;
    }

    public void apply() {
        program.apply();
    }

    public void clear() {
        program.clear();
    }
}
