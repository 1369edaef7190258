// Stand-in for Minecraft's Registry (net.minecraft.core): an id -> object map the host fills, with tag membership the host binds.
package net.minecraft.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Host: adds an object under its id and returns it. */
    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    /** Host: binds a tag to the given members (replacing an earlier binding). */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, T... members) {
        Set<T> set = Collections.newSetFromMap(new IdentityHashMap<>());
        Collections.addAll(set, members);
        tags.put(tag, set);
    }

    @Nullable
    public T get(ResourceLocation id) { return byId.get(id); }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Nullable
    public ResourceLocation getKey(T value) { return ids.get(value); }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation id = ids.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    /** Present when the tag is bound; holds its members. */
    public Optional<Set<T>> getTag(TagKey<T> tag) {
        Set<T> set = tags.get(tag);
        return set == null ? Optional.empty() : Optional.of(Collections.unmodifiableSet(set));
    }

    public Holder<T> wrapAsHolder(T value) {
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
    }

    boolean isInTag(TagKey<T> tag, T value) {
        Set<T> set = tags.get(tag);
        return set != null && set.contains(value);
    }

    @Override
    public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
