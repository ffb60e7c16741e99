// Stand-in for dmzultra's race skill part: hooks a race may use to change healing and mastery gain (neutral by default).
package com.dmzultra.race.parts;

import com.dragonminez.common.racial.HealSource;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

public class RaceSkillPart {
    public double modifyHealReceived(ServerPlayer player, StatsData stats, double amount, HealSource source) { return amount; }

    public double modifyMasteryGain(ServerPlayer player, StatsData stats, double amount) { return amount; }
}
