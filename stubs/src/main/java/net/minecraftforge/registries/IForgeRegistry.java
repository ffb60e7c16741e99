// Stand-in for Forge's IForgeRegistry: a registry of ResourceLocation -> object.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Only seven methods, unlike Forge's interface, which also offers getEntries, tags and more.
 */
public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);

    void register(String key, V value);

    boolean containsKey(ResourceLocation key);

    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();
}
