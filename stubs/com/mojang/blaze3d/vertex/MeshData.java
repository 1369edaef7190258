// Stand-in for Blaze3D's MeshData (com.mojang.blaze3d.vertex): the built vertices, readable by the host.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData implements AutoCloseable {
    public static final class Vertex {
        public float x, y, z, u, v, nx, ny, nz;
        public int color;
    }

    private final List<Vertex> vertices;

    public MeshData(List<Vertex> vertices) {
        this.vertices = vertices;
    }

    public List<Vertex> vertices() {
        return vertices;
    }

    @Override
    public void close() {}
}
