// Stand-in for DragonMineZ's GeneralServerConfig: gameplay TP multipliers and the stats storage backend.
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GeneralServerConfig {
    private final GameplayConfig gameplay = new GameplayConfig();
    private final StorageConfig storage = new StorageConfig();

    public GameplayConfig getGameplay() { return gameplay; }
    public StorageConfig getStorage() { return storage; }

    public static class GameplayConfig {
        private double tpGainMultiplier = 1.0D;
        private double increaseTPGainRelativeToTPCost = 0.0D;
        private final Map<TpSource, List<TpBoost>> tpGainBoosts = new EnumMap<>(TpSource.class);

        public GameplayConfig() {
            for (TpSource source : TpSource.values()) tpGainBoosts.put(source, new ArrayList<>(List.of(TpBoost.GLOBAL)));
        }

        /** The live map: edits change the boosts in force. */
        public Map<TpSource, List<TpBoost>> getTpGainBoosts() { return tpGainBoosts; }
        public List<TpBoost> getTpGainBoosts(TpSource source) { return tpGainBoosts.getOrDefault(source, List.of()); }
        public double getTpGainMultiplier() { return tpGainMultiplier; }
        public double getIncreaseTPGainRelativeToTPCost() { return increaseTPGainRelativeToTPCost; }
    }

    public static class StorageConfig {
        public enum StorageType { NBT, JSON }

        /** The server config's storage type; here the property dragonminez.storage (NBT when unset). */
        private StorageType storageType = StorageType.valueOf(System.getProperty("dragonminez.storage", "NBT"));

        public StorageType getStorageType() { return storageType; }
        public void setStorageType(StorageType type) { storageType = type; }
    }
}
