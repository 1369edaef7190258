// Stand-in for NeoForge's ModConfigSpec (net.neoforged.neoforge.common): config entries built by path; each value
// returns its default until the host sets it.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder.comment drops its lines here, whereas NeoForge attaches them to the next defined entry;
 * values change only through set(), never from a loaded file.
 */
public class ModConfigSpec {
    private final Map<List<String>, ConfigValue<?>> values;

    private ModConfigSpec(Map<List<String>, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    /** Every value by its path (section names, then key). */
    public Map<List<String>, ConfigValue<?>> getValues() { return values; }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            if (section.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root section");
            section.remove(section.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String key, V value) {
            List<String> path = new ArrayList<>(section);
            path.add(key);
            if (values.containsKey(path)) throw new IllegalArgumentException("Duplicate config key " + path);
            value.path = List.copyOf(path);
            values.put(value.path, value);
            return value;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(key, new BooleanValue(defaultValue));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(key, new DoubleValue(defaultValue, min, max));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(key, new IntValue(defaultValue, min, max));
        }

        public ModConfigSpec build() {
            if (!section.isEmpty()) throw new IllegalStateException("Unclosed config section " + section);
            return new ModConfigSpec(new LinkedHashMap<>(values));
        }
    }

    public static class ConfigValue<T> {
        private T value;
        List<String> path;

        ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        /**
         * Returns the default even before any config is loaded, whereas NeoForge's get throws
         * IllegalStateException until its config is loaded.
         */
        public T get() { return value; }

        /** Host: sets the value, as an edited config file would. */
        public void set(T value) { this.value = value; }

        public List<String> getPath() { return path; }

        @Override
        public String toString() { return String.join(".", path) + "=" + value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        public final double min, max;

        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        public final int min, max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }
    }
}
