// Stand-in for Blaze3D's VertexFormat (com.mojang.blaze3d.vertex): a named format and the draw modes used.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { QUADS }

    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
