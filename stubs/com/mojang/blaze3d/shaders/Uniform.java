// Stand-in for Blaze3D's Uniform (com.mojang.blaze3d.shaders): a declared uniform that keeps the values set on it.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

public class Uniform extends AbstractUniform {
    private final String name;
    private final double[] values;

    public Uniform(String name, int count) {
        this.name = name;
        this.values = new double[count];
    }

    public static int glGetUniformLocation(int program, CharSequence name) {
        return GL20.glGetUniformLocation(program, name);
    }

    public String getName() {
        return name;
    }

    public float getFloat(int i) {
        return (float) values[i];
    }

    public int getInt(int i) {
        return (int) values[i];
    }

    public void put(double... v) {
        System.arraycopy(v, 0, values, 0, Math.min(v.length, values.length));
    }

    @Override public void set(float x) { put(x); }
    @Override public void set(float x, float y) { put(x, y); }
    @Override public void set(float x, float y, float z) { put(x, y, z); }
    @Override public void set(int x) { put(x); }
    @Override public void set(int x, int y) { put(x, y); }
    @Override public void set(int x, int y, int z) { put(x, y, z); }

    @Override
    public void set(Matrix4f m) {
        double[] v = new double[16];
        for (int i = 0; i < 16; i++) v[i] = m.get(i / 4, i % 4);
        put(v);
    }

    /**
     * Does nothing in this stub; Minecraft's Uniform sends its held values to the bound GL program
     * here.
     */
    public void upload() {}
}
