// Stand-in for DragonMineZ's StatsProvider: looks up a player's StatsData through the host capability store.
package com.dragonminez.common.stats;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import standin.host.Capabilities;

public final class StatsProvider {
    private StatsProvider() {}

    /** Empty for entities that are not players. */
    public static Optional<StatsData> get(StatsCapability capability, Entity entity) {
        if (!(entity instanceof Player)) return Optional.empty();
        return Optional.ofNullable(Capabilities.<StatsData>get(entity, StatsCapability.KEY));
    }
}
