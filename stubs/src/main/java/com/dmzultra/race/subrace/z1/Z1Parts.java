// Stand-in for dmzultra's Z1 sub-race parts.
package com.dmzultra.race.subrace.z1;

import com.dmzultra.race.parts.RaceSkillPart;
import com.dragonminez.common.racial.HealSource;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

public final class Z1Parts {
    private Z1Parts() {}

    /** The Z1 part declares both hooks and keeps them neutral. */
    public static final class Part extends RaceSkillPart {
        @Override public double modifyHealReceived(ServerPlayer player, StatsData stats, double amount, HealSource source) { return amount; }

        @Override public double modifyMasteryGain(ServerPlayer player, StatsData stats, double amount) { return amount; }
    }
}
