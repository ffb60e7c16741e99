// Stand-in for Forge's ForgeRegistry: insertion-ordered map with numeric ids from 1 and an optional default value.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final List<V> byId = new ArrayList<>();
    private final ResourceLocation defaultKey;

    ForgeRegistry(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (byKey.containsKey(key) || keys.containsKey(value)) throw new IllegalStateException("Duplicate registration " + key);
        byKey.put(key, value);
        keys.put(value, key);
        byId.add(value);
    }

    @Override public void register(String key, V value) { register(new ResourceLocation(key), value); }
    @Override public synchronized boolean containsKey(ResourceLocation key) { return byKey.containsKey(key); }

    /** An unknown key gives the default value (air for items), or null. */
    @Override
    public synchronized V getValue(ResourceLocation key) {
        V value = byKey.get(key);
        return value != null || defaultKey == null ? value : byKey.get(defaultKey);
    }

    @Override public synchronized ResourceLocation getKey(V value) { return keys.get(value); }
    @Override public synchronized Set<ResourceLocation> getKeys() { return Set.copyOf(byKey.keySet()); }
    @Override public synchronized Collection<V> getValues() { return List.copyOf(byKey.values()); }

    /**
     * Numeric ids start at 1 here, so air, registered first, gets 1 and diamond 2, and an
     * unregistered value gives 0; in vanilla the item registry gives air id 0.
     */
    public synchronized int getID(V value) { return byId.indexOf(value) + 1; }

    public synchronized V getValue(int id) { return id < 1 || id > byId.size() ? null : byId.get(id - 1); }
}
