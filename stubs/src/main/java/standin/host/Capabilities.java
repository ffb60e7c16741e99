// Stand-in for Forge's entity capabilities: per-entity attached data saved under ForgeCaps.<key>.
package standin.host;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class Capabilities {
    /** One attached capability: written to and read from ForgeCaps.<key>. */
    public interface Saved {
        CompoundTag save();

        void load(CompoundTag tag);
    }

    private static final Map<String, Function<Entity, Saved>> FACTORIES = new LinkedHashMap<>();
    private static final Map<Entity, Map<String, Saved>> ATTACHED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Entity, CompoundTag> STASHED = Collections.synchronizedMap(new WeakHashMap<>());

    private Capabilities() {}

    /** The factory may return null for entities that do not carry this capability. */
    public static synchronized void register(String key, Function<Entity, Saved> factory) {
        FACTORIES.put(key, factory);
    }

    /** The entity's capability, created on first use and fed any tag loaded before it existed. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(Entity entity, String key) {
        Map<String, Saved> caps = ATTACHED.computeIfAbsent(entity, e -> new LinkedHashMap<>());
        Saved cap = caps.get(key);
        if (cap == null && !caps.containsKey(key)) {
            Function<Entity, Saved> factory = FACTORIES.get(key);
            cap = factory == null ? null : factory.apply(entity);
            if (factory != null) caps.put(key, cap);
            CompoundTag stash = STASHED.get(entity);
            if (cap != null && stash != null && stash.m_128441_(key)) {
                cap.load(stash.m_128469_(key));
                stash.m_128473_(key);
            }
        }
        return (T) cap;
    }

    /** ForgeCaps of the entity: every registered capability it carries; null when it carries none. */
    public static synchronized CompoundTag save(Entity entity) {
        CompoundTag out = new CompoundTag();
        for (String key : FACTORIES.keySet()) {
            Saved cap = get(entity, key);
            if (cap != null) out.m_128365_(key, cap.save());
        }
        return out.m_128456_() ? null : out;
    }

    /** Loads ForgeCaps into attached capabilities; the rest waits until the capability is first used. */
    public static synchronized void load(Entity entity, CompoundTag forgeCaps) {
        Map<String, Saved> caps = ATTACHED.computeIfAbsent(entity, e -> new LinkedHashMap<>());
        CompoundTag stash = new CompoundTag();
        for (String key : forgeCaps.m_128431_()) {
            Saved cap = caps.get(key);
            if (cap != null) cap.load(forgeCaps.m_128469_(key));
            else if (!caps.containsKey(key)) stash.m_128365_(key, forgeCaps.m_128469_(key).m_6426_());
        }
        STASHED.put(entity, stash);
    }
}
