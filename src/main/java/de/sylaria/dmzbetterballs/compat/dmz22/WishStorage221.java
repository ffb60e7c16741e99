/*
 * Reads DMZ's server storage configuration, either as a test for whether the backend type is NBT
 * or as the configured type's enum name.
 */
package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;

public final class WishStorage221 {
    /** True when DMZ's configured storage backend is NBT. */
    public static boolean storesStatsInPlayer() {
        return ConfigManager.getServerConfig().getStorage().getStorageType() ==
                GeneralServerConfig.StorageConfig.StorageType.NBT;
    }

    public static String mode() {
        return ConfigManager.getServerConfig().getStorage().getStorageType().name();
    }

    private WishStorage221() {}
}
