// Stand-in for Blaze3D's BufferUploader (com.mojang.blaze3d.vertex): draws nothing, remembers the last mesh drawn.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private static MeshData lastDrawn;

    public static void drawWithShader(MeshData mesh) {
        draw(mesh);
    }

    public static void draw(MeshData mesh) {
        lastDrawn = mesh;
        mesh.close();
    }

    public static MeshData lastDrawn() {
        return lastDrawn;
    }
}
