// Stand-in for Minecraft's EntityStorage (SRG names): entity chunks {Entities, Position, DataVersion} through an IOWorker.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityPersistentStorage;

public class EntityStorage implements EntityPersistentStorage<Entity> {
    private final ServerLevel level;
    /** worker */
    private final IOWorker f_156537_;

    public EntityStorage(ServerLevel level, IOWorker worker) {
        this.level = level;
        this.f_156537_ = worker;
    }

    @Override
    public CompletableFuture<ChunkEntities<Entity>> m_141930_(ChunkPos pos) {
        // No DataVersion upgrade runs here, unlike Minecraft, which passes older entity chunks
        // through its data fixer first.
        return f_156537_.m_156587_(pos).thenApply(tag -> {
            List<Entity> entities = new ArrayList<>();
            tag.ifPresent(t -> {
                for (Tag e : t.m_128437_("Entities", 10)) EntityType.m_20642_((CompoundTag) e, level).ifPresent(entities::add);
            });
            return new ChunkEntities<>(pos, entities);
        });
    }

    @Override
    public void m_141971_(ChunkEntities<Entity> entities) {
        ChunkPos pos = entities.m_156791_();
        if (entities.m_156792_()) {
            f_156537_.m_63538_(pos, null).join();
            return;
        }
        ListTag list = new ListTag();
        entities.m_156793_().forEach(e -> {
            CompoundTag tag = new CompoundTag();
            if (e.m_20223_(tag)) list.add(tag);
        });
        CompoundTag chunk = new CompoundTag();
        chunk.m_128365_("Entities", list);
        chunk.m_128385_("Position", new int[] {pos.f_45578_, pos.f_45579_});
        NbtUtils.m_264171_(chunk);
        // The write is joined here, whereas Minecraft hands it to the worker without waiting.
        f_156537_.m_63538_(pos, chunk).join();
    }

    @Override
    public void m_182219_(boolean sync) {
        f_156537_.m_182498_(sync).join();
    }

    /** Host: the chunks that hold saved entities. */
    public List<ChunkPos> standin$storedChunks() { return f_156537_.standin$storedChunks(); }
}
