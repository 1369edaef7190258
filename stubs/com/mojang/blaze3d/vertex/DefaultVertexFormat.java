// Stand-in for Blaze3D's DefaultVertexFormat (com.mojang.blaze3d.vertex): the vertex formats the mod names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Names only, with no vertex elements, unlike Minecraft's formats.
     */
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("POSITION_COLOR_NORMAL");
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX");
}
