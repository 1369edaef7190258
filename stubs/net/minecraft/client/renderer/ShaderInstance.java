// Stand-in for Minecraft's ShaderInstance (net.minecraft.client.renderer): loads shaders/core/<name>.json and exposes its uniforms; links its GLSL when a GL context is current.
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
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL20;

public class ShaderInstance {
    static final AbstractUniform DUMMY = new AbstractUniform();

    private final String name;
    private final Map<String, Uniform> uniforms;
    private final Program program;
    @Nullable
    public final Uniform CHUNK_OFFSET;

    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException {
        name = "minecraft".equals(id.getNamespace()) ? id.getPath() : id.toString();
        program = new Program(provider, id.getNamespace(), "shaders/core/", id.getPath());
        uniforms = program.uniforms;
        CHUNK_OFFSET = getUniform("ChunkOffset");
    }

    // The JSON's uniforms; with a current GL context also the linked vertex + fragment program (0 without one).
    static final class Program {
        final Map<String, Uniform> uniforms = new HashMap<>();
        private final Map<Uniform, String> kinds = new HashMap<>();
        final int id;

        Program(ResourceProvider provider, String namespace, String dir, String path) throws IOException {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(namespace, dir + path + ".json");
            try (Reader reader = provider.getResource(file).orElseThrow(() -> new FileNotFoundException(file.toString())).openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement e : json.has("uniforms") ? json.getAsJsonArray("uniforms") : new JsonArray()) {
                    JsonObject u = e.getAsJsonObject();
                    JsonArray values = u.getAsJsonArray("values");
                    Uniform uniform = new Uniform(u.get("name").getAsString(), u.get("count").getAsInt());
                    double[] v = new double[values.size()];
                    for (int i = 0; i < v.length; i++) v[i] = values.get(i).getAsDouble();
                    uniform.put(v);
                    uniforms.put(uniform.getName(), uniform);
                    String type = u.get("type").getAsString();
                    kinds.put(uniform, type.startsWith("matrix") ? type : type + u.get("count").getAsInt());
                }
                // With no current GL context no program is built and the id is 0, so apply and
                // clear do nothing, while the game always compiles and links here.
                id = GLFW.glfwGetCurrentContext() == 0 ? 0 : link(provider, dir, json);
            } catch (RuntimeException e) {
                throw new IOException("Invalid shader file " + file, e);
            }
        }

        private static int link(ResourceProvider provider, String dir, JsonObject json) throws IOException {
            int program = GL20.glCreateProgram();
            for (String stage : new String[]{"vertex", "fragment"}) {
                ResourceLocation src = ResourceLocation.parse(json.get(stage).getAsString());
                boolean vertex = stage.equals("vertex");
                String text;
                // The source is used as it is, while the game runs it through its preprocessor,
                // which resolves #moj_import lines.
                try (InputStream in = provider.open(ResourceLocation.fromNamespaceAndPath(src.getNamespace(), dir + src.getPath() + (vertex ? ".vsh" : ".fsh")))) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                int shader = GL20.glCreateShader(vertex ? GL20.GL_VERTEX_SHADER : GL20.GL_FRAGMENT_SHADER);
                GL20.glShaderSource(shader, text);
                GL20.glCompileShader(shader);
                if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0)
                    throw new IOException("Couldn't compile " + stage + " program (" + src + "): " + GL20.glGetShaderInfoLog(shader).trim());
                GL20.glAttachShader(program, shader);
                GL20.glDeleteShader(shader);
            }
            int i = 0;
            for (JsonElement a : json.has("attributes") ? json.getAsJsonArray("attributes") : new JsonArray())
                GL20.glBindAttribLocation(program, i++, a.getAsString());
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0)
                throw new IOException("Couldn't link program (" + json.get("fragment").getAsString() + "): " + GL20.glGetProgramInfoLog(program).trim());
            return program;
        }

        void apply() {
            if (id == 0) return;
            GL20.glUseProgram(id);
            kinds.forEach((u, kind) -> {
                int loc = GL20.glGetUniformLocation(id, u.getName());
                // Every uniform is sent on each apply, and only these kinds; int4 and the 2x2 and
                // 3x3 matrices, which the game supports, are skipped, and no samplers are bound.
                switch (kind) {
                    case "float1" -> GL20.glUniform1f(loc, u.getFloat(0));
                    case "float2" -> GL20.glUniform2f(loc, u.getFloat(0), u.getFloat(1));
                    case "float3" -> GL20.glUniform3f(loc, u.getFloat(0), u.getFloat(1), u.getFloat(2));
                    case "float4" -> GL20.glUniform4f(loc, u.getFloat(0), u.getFloat(1), u.getFloat(2), u.getFloat(3));
                    case "int1" -> GL20.glUniform1i(loc, u.getInt(0));
                    case "int2" -> GL20.glUniform2i(loc, u.getInt(0), u.getInt(1));
                    case "int3" -> GL20.glUniform3i(loc, u.getInt(0), u.getInt(1), u.getInt(2));
                    case "matrix4x4" -> {
                        float[] m = new float[16];
                        for (int i = 0; i < 16; i++) m[i] = u.getFloat(i);
                        GL20.glUniformMatrix4fv(loc, false, m);
                    }
                }
            });
        }

        void clear() {
            if (id != 0) GL20.glUseProgram(0);
        }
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
        return u != null ? u : DUMMY;
    }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        // Only the two matrices are set, while the game also fills the fog, colour modulator,
        // texture matrix, screen size and game time uniforms.
        safeGetUniform("ModelViewMat").set(modelView);
        safeGetUniform("ProjMat").set(projection);
    }

    public void apply() {
        program.apply();
    }

    public void clear() {
        program.clear();
    }
}
