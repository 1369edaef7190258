// Stand-in for Minecraft's Holder (net.minecraft.core): a value, its registry key and tag membership.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    /** A holder outside any registry: no key, in no tag. */
    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override public T value() { return value; }
            @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
            @Override public boolean is(TagKey<T> tag) { return false; }
        };
    }

    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;

        Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        @Override public T value() { return value; }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return registry.getResourceKey(value); }

        @Override public boolean is(TagKey<T> tag) { return registry.isInTag(tag, value); }
    }
}
