// Stand-in for Minecraft's CompoundTag (net.minecraft.nbt): named values; typed getters give 0/false/"" for missing keys.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }

    public Set<String> getAllKeys() { return values.keySet(); }

    public void putBoolean(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }
    public void putByte(String key, byte v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    public void putDouble(String key, double v) { values.put(key, v); }
    public void putString(String key, String v) { values.put(key, v); }
    public void put(String key, Tag v) { values.put(key, v); }

    private Number number(String key) {
        return values.get(key) instanceof Number n ? n : (byte) 0;
    }

    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }
    public byte getByte(String key) { return number(key).byteValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
