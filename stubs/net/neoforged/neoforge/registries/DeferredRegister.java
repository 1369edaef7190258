// Stand-in for NeoForge's DeferredRegister (net.neoforged.neoforge.registries): entries created and registered when the
// registry's RegisterEvent reaches the mod bus.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String namespace;
    private final Map<DeferredHolder<T, ?>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean hooked;
    private boolean done;

    private DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        if (done) throw new IllegalStateException("Cannot register new entries after RegisterEvent has been fired");
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
        // A repeated name is not caught here, unlike NeoForge, which throws
        // IllegalArgumentException for a duplicate registration.
        entries.put(holder, factory);
        return holder;
    }

    public void register(IEventBus bus) {
        if (hooked) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus");
        hooked = true;
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        if (done || !event.getRegistryKey().equals(registry.key())) return;
        done = true;
        entries.forEach((holder, factory) -> {
            T value = registry.register(holder.getId(), factory.get());
            ((DeferredHolder<T, T>) holder).bind(value);
        });
    }
}
