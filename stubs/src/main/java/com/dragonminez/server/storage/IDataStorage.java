// Stand-in for DragonMineZ's IDataStorage: a backend keeping each player's stats tag outside the player file.
package com.dragonminez.server.storage;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public interface IDataStorage {
    /** True when the tag was stored. */
    boolean saveData(UUID playerId, String playerName, CompoundTag data);

    /** The stored tag, or null when there is none. */
    CompoundTag loadData(UUID playerId);

    String getName();
}
