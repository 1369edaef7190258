// Stand-in for Minecraft's StateDefinition (net.minecraft.world.level.block.state): a block's properties and all its states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public final class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final List<S> states = new ArrayList<>();

    /** Builds one state per combination of property values; the first is the default. */
    public StateDefinition(O owner, Collection<Property<?>> properties,
                           BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        // A second property with the same name silently replaces the first, where Minecraft's
        // builder rejects duplicates.
        for (Property<?> p : properties) this.properties.put(p.getName(), p);
        fill(new ArrayList<>(this.properties.values()), 0, new LinkedHashMap<>(), factory);
    }

    private void fill(List<Property<?>> props, int i, Map<Property<?>, Comparable<?>> acc,
                      BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        if (i == props.size()) {
            states.add(factory.apply(owner, new LinkedHashMap<>(acc)));
            return;
        }
        for (Comparable<?> v : props.get(i).getPossibleValues()) {
            acc.put(props.get(i), v);
            fill(props, i + 1, acc, factory);
        }
        acc.remove(props.get(i));
    }

    @Nullable
    public Property<?> getProperty(String name) { return properties.get(name); }

    public List<S> getPossibleStates() { return states; }
}
