// Stand-in for Minecraft's EntityPersistentStorage (SRG names): where a level's entities are saved per chunk.
package net.minecraft.world.level.entity;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;

public interface EntityPersistentStorage<T> extends AutoCloseable {
    /** loadEntities */
    CompletableFuture<ChunkEntities<T>> m_141930_(ChunkPos pos);

    /** storeEntities */
    void m_141971_(ChunkEntities<T> entities);

    /** flush */
    void m_182219_(boolean sync);

    @Override default void close() {}
}
