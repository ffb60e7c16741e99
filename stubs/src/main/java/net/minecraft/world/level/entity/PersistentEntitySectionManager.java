// Stand-in for Minecraft's PersistentEntitySectionManager (SRG names): saves and loads a level's entities by chunk.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;

public class PersistentEntitySectionManager<T extends Entity> implements AutoCloseable {
    private final Class<T> entityClass;
    private final ServerLevel level;
    /** permanentStorage */
    private final EntityPersistentStorage<T> f_157495_;

    public PersistentEntitySectionManager(Class<T> entityClass, ServerLevel level, EntityPersistentStorage<T> storage) {
        this.entityClass = entityClass;
        this.level = level;
        this.f_157495_ = storage;
    }

    private List<T> entitiesIn(ChunkPos pos) {
        List<T> out = new ArrayList<>();
        for (Entity e : level.m_8583_())
            if (entityClass.isInstance(e) && !(e instanceof Player) && !e.m_213877_() && e.m_146902_().equals(pos))
                out.add(entityClass.cast(e));
        return out;
    }

    /** storeChunkSections: writes the chunk's entities (each passed to the callback); false if not ready. */
    private boolean m_157512_(long chunk, Consumer<T> callback) {
        ChunkPos pos = new ChunkPos(chunk);
        List<T> entities = entitiesIn(pos);
        entities.forEach(callback);
        f_157495_.m_141971_(new ChunkEntities<>(pos, entities));
        return true;
    }

    /** Host: saves every chunk that has entities or a saved file. */
    public void standin$saveAll() {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (Entity e : level.m_8583_()) if (!(e instanceof Player)) chunks.add(e.m_146902_());
        if ((Object) f_157495_ instanceof EntityStorage storage) chunks.addAll(storage.standin$storedChunks());
        for (ChunkPos pos : chunks) m_157512_(pos.m_45588_(), e -> {});
        f_157495_.m_182219_(true);
    }

    /** Host: loads the entities of every saved chunk. */
    public List<T> standin$loadAll() {
        List<T> out = new ArrayList<>();
        if ((Object) f_157495_ instanceof EntityStorage storage)
            for (ChunkPos pos : storage.standin$storedChunks()) out.addAll(f_157495_.m_141930_(pos).join().m_156793_().toList());
        return out;
    }

    @Override public void close() {}
}
