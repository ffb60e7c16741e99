// Stand-in for DragonMineZ 2.2.1's StorageManager: loads and saves player stats through the configured backend (none for NBT), one queued save chain per player.
package com.dragonminez.server.storage;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StorageManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("DragonMineZ");
    private static final CompletableFuture<Boolean> DONE = CompletableFuture.completedFuture(true);
    private static final Set<UUID> LOADING = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, CompletableFuture<Boolean>> QUEUES = new ConcurrentHashMap<>();
    private static volatile IDataStorage storage;

    private StorageManager() {}

    /** Picks the backend of the configured storage type; NBT keeps the stats in the player file only. */
    public static void init(MinecraftServer server) {
        LOADING.clear();
        QUEUES.clear();
        GeneralServerConfig.StorageConfig.StorageType type = ConfigManager.getServerConfig().getStorage().getStorageType();
        storage = type == GeneralServerConfig.StorageConfig.StorageType.JSON
                ? new JsonDataStorage(server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("playerdata"))
                : null;
        LOGGER.info("DragonMineZ storage: {}", type);
    }

    public static IDataStorage getStorage() { return storage; }

    public static boolean isLoadPending(ServerPlayer player) { return LOADING.contains(player.m_20148_()); }

    /** Reads the backend copy behind the save queue, then applies it on the server thread. */
    public static void loadPlayer(ServerPlayer player) {
        IDataStorage backend = storage;
        if (backend == null) return;
        UUID playerId = player.m_20148_();
        LOADING.add(playerId);
        QUEUES.getOrDefault(playerId, DONE)
                .handle((saved, error) -> backend.loadData(playerId))
                .whenComplete((data, error) -> player.f_8924_.execute(() -> {
                    if (error != null) {
                        LOGGER.error("Could not load DMZ data of {}", playerId, error);
                        LOADING.remove(playerId);
                    } else {
                        applyLoadedData(player, data);
                    }
                }));
    }

    /** Installs loaded stats (none: the player keeps what it has) and syncs them. */
    public static void applyLoadedData(ServerPlayer player, CompoundTag data) {
        LOADING.remove(player.m_20148_());
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            if (data != null) stats.load(data);
            stats.getSkills().refreshNonFormSkillMaxLevels();
        });
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }

    /** Saves every online player and waits for all queued saves. */
    public static void saveAll(MinecraftServer server) {
        server.m_6846_().m_11314_().forEach(player -> savePlayer(player));
        QUEUES.values().forEach(queue -> queue.exceptionally(error -> false).join());
    }

    /** Drops the player's queue once its last save has finished. */
    public static void unloadPlayer(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        CompletableFuture<Boolean> last = QUEUES.get(playerId);
        if (last != null) last.whenComplete((saved, error) -> QUEUES.remove(playerId, last));
        LOADING.remove(playerId);
    }

    /** Waits until every save queued for the player has finished. */
    public static void awaitSaves(ServerPlayer player) {
        QUEUES.getOrDefault(player.m_20148_(), DONE).exceptionally(error -> false).join();
    }

    /**
     * Snapshots the player's stats and queues the backend write after the player's previous one;
     * nothing while the backend is NBT or the player's data is still loading.
     */
    public static void savePlayer(ServerPlayer player) {
        if (storage == null || isLoadPending(player)) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        UUID playerId = player.m_20148_();
        String playerName = player.m_7755_().getString();
        CompoundTag data = stats.save();
        UUID requestId = UUID.randomUUID();
        Function<CompletableFuture<Boolean>, CompletableFuture<Boolean>> enqueue = previous -> previous
                .handle((ignored, failure) -> storage.saveData(playerId, playerName, data))
                .whenComplete((saved, error) -> {
                    if (error != null || !Boolean.TRUE.equals(saved))
                        LOGGER.error("DMZ save {} of {} failed", requestId, playerId, error);
                });
        QUEUES.put(playerId, enqueue.apply(QUEUES.getOrDefault(playerId, DONE)));
    }
}
