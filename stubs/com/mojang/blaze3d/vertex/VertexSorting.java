// Stand-in for Blaze3D's VertexSorting (com.mojang.blaze3d.vertex): only the orthographic constant is passed.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
