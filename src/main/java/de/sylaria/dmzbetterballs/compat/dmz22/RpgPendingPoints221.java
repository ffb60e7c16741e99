/*
 * Thin pass-throughs to DMZ that add pending attribute points to a Resources object and ask
 * StorageManager whether a player's data is still loading.
 */
package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.server.storage.StorageManager;

import net.minecraft.server.level.ServerPlayer;

public final class RpgPendingPoints221 {
    public static void add(Resources resources, int amount) {
        resources.addPendingAttributePoints(amount);
    }

    /** Whether DragonMineZ storage is still loading this player's data. */
    public static boolean loadPending(ServerPlayer player) {
        return StorageManager.isLoadPending(player);
    }

    private RpgPendingPoints221() {}
}
