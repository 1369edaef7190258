// Stand-in for Minecraft's IdMapper (net.minecraft.core): dense object <-> int id table.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized int add(T value) {
        Integer id = ids.get(value);
        if (id != null) return id;
        ids.put(value, byId.size());
        byId.add(value);
        return byId.size() - 1;
    }

    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public synchronized int size() { return byId.size(); }
}
