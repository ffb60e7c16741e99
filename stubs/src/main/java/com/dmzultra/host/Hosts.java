// Stand-in for dmzultra's host lookups: the realism provider and DragonMineZ stats of a player.
package com.dmzultra.host;

import com.dmzultra.progression.realism.RealismService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.player.Player;

public final class Hosts {
    private Hosts() {}

    /** Ultra's own realism service when -Ddmzultra.realism=true, else none. */
    public static RealismHost realism() {
        return Boolean.getBoolean("dmzultra.realism") ? RealismService.INSTANCE : RealismHost.Absent.INSTANCE;
    }

    public static StatsData stats(Player player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(() -> new IllegalStateException("DragonMineZ stats unavailable"));
    }
}
