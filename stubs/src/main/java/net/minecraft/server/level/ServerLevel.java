// Stand-in for Minecraft's ServerLevel (SRG names): the server's dimension: entities by id/UUID, players, data storage, entity chunk storage.
package net.minecraft.server.level;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** entityManager */
    private final PersistentEntitySectionManager<Entity> f_143244_;
    private final Map<Integer, Entity> byId = new LinkedHashMap<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(new File(folder.toFile(), "data"));
        this.f_143244_ = new PersistentEntitySectionManager<>(Entity.class, this,
                new EntityStorage(this, new IOWorker(folder.resolve("entities"))));
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public long m_46467_() { return server.m_129910_().m_6793_(); }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** getChunkSource */
    public ServerChunkCache m_7726_() { return chunkSource; }

    @Override public Entity m_6815_(int id) { return byId.get(id); }

    /** getEntity(UUID) */
    public Entity m_8791_(UUID uuid) { return byUuid.get(uuid); }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() { return List.copyOf(byId.values()); }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : byId.values())
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    /** addFreshEntity: posts EntityJoinLevelEvent; a cancelled or duplicate entity is not added. */
    public boolean m_7967_(Entity entity) {
        if (byUuid.containsKey(entity.m_20148_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entity.m_284535_(this);
        byId.put(entity.m_19879_(), entity);
        byUuid.put(entity.m_20148_(), entity);
        if (entity instanceof ServerPlayer player) players.add(player);
        return true;
    }

    /** addNewPlayer */
    public void m_8834_(ServerPlayer player) { m_7967_(player); }

    @Override
    public void standin$removed(Entity entity) {
        if (byId.get(entity.m_19879_()) == entity) byId.remove(entity.m_19879_());
        if (byUuid.get(entity.m_20148_()) == entity) byUuid.remove(entity.m_20148_());
        players.remove(entity);
    }

    /** tick: advances the game time and ticks the entities (players tick themselves through the server). */
    public void m_8793_(java.util.function.BooleanSupplier hasTime) {
        // Only the game time advances, whereas Minecraft's level tick also advances day time and
        // weather and ticks blocks and chunks.
        server.m_129910_().m_6253_(m_46467_() + 1);
        for (Entity e : m_8583_()) if (!(e instanceof ServerPlayer) && !e.m_213877_()) e.m_8119_();
    }

    /** Host: saves the entities by chunk and the dirty saved data. */
    public void standin$save() {
        f_143244_.standin$saveAll();
        dataStorage.m_78151_();
    }

    /** Host: adds the entities saved in the world's entity chunks. */
    public void standin$loadEntities() {
        for (Entity e : f_143244_.standin$loadAll()) m_7967_(e);
    }
}
