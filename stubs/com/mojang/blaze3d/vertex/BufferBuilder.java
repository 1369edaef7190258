// Stand-in for Blaze3D's BufferBuilder (com.mojang.blaze3d.vertex): collects vertices into a list.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final List<MeshData.Vertex> vertices = new ArrayList<>();
    private MeshData.Vertex last;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        last = new MeshData.Vertex();
        last.x = x;
        last.y = y;
        last.z = z;
        vertices.add(last);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        last.color = a << 24 | r << 16 | g << 8 | b;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        last.u = u;
        last.v = v;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        last.nx = x;
        last.ny = y;
        last.nz = z;
        return this;
    }

    @Nullable
    public MeshData build() {
        // Keeps its vertices, so a second build returns them again; Minecraft's BufferBuilder
        // stops building after build and rejects further use.
        return vertices.isEmpty() ? null : new MeshData(List.copyOf(vertices));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
