// Stand-in for Minecraft's ShaderInstance (net.minecraft.client.renderer): loads shaders/core/<name>.json and exposes its uniforms; no GL program.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class ShaderInstance {
    static final AbstractUniform DUMMY = new AbstractUniform();

    private final String name;
    private final Map<String, Uniform> uniforms;
    @Nullable
    public final Uniform CHUNK_OFFSET;

    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException {
        name = "minecraft".equals(id.getNamespace()) ? id.getPath() : id.toString();
        uniforms = readUniforms(provider, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json"));
        CHUNK_OFFSET = getUniform("ChunkOffset");
    }

    static Map<String, Uniform> readUniforms(ResourceProvider provider, ResourceLocation file) throws IOException {
        Map<String, Uniform> map = new HashMap<>();
        try (Reader reader = provider.getResource(file).orElseThrow(() -> new FileNotFoundException(file.toString())).openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement e : json.has("uniforms") ? json.getAsJsonArray("uniforms") : new JsonArray()) {
                JsonObject u = e.getAsJsonObject();
                JsonArray values = u.getAsJsonArray("values");
                Uniform uniform = new Uniform(u.get("name").getAsString(), u.get("count").getAsInt());
                double[] v = new double[values.size()];
                for (int i = 0; i < v.length; i++) v[i] = values.get(i).getAsDouble();
                uniform.put(v);
                map.put(uniform.getName(), uniform);
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader file " + file, e);
        }
        return map;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return 0;
    }

    @Nullable
    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }

    public AbstractUniform safeGetUniform(String name) {
        Uniform u = uniforms.get(name);
        return u != null ? u : DUMMY;
    }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        safeGetUniform("ModelViewMat").set(modelView);
        safeGetUniform("ProjMat").set(projection);
    }

    public void apply() {}

    public void clear() {}
}
