// Stand-in for Forge's ForgeConfigSpec: config values holding a cached value (no config files).
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Config values here live only in memory: set just caches a value, and get returns it or else the
 * default, while Forge reads and writes the loaded config file.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException(path + " default out of range");
            DoubleValue value = new DoubleValue(path, defaultValue);
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private T cachedValue;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public String getPath() {
            return path;
        }

        public T get() {
            return cachedValue != null ? cachedValue : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            cachedValue = value;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue) {
            super(path, defaultValue);
        }
    }
}
