// Stand-in for DragonMineZ's RacialContext: the stats a racial ability works on.
package com.dragonminez.common.racial;

import com.dragonminez.common.stats.StatsData;

public record RacialContext(StatsData stats) {}
