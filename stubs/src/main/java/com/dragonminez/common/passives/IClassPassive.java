// Stand-in for DragonMineZ's IClassPassive: a character class's passive bonuses, with neutral defaults.
package com.dragonminez.common.passives;

import com.dragonminez.common.stats.StatsData;

public interface IClassPassive {
    default double healingReceivedMultiplier(StatsData data) { return 1.0D; }
}
