// Stand-in for DragonMineZ's RacialRegistry: racial abilities by race (none registered in the stand-in).
package com.dragonminez.common.racial;

import com.dragonminez.common.stats.StatsData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class RacialRegistry {
    private static final Map<String, RacialAbility> ABILITIES = new HashMap<>();

    private RacialRegistry() {}

    public static void register(String race, RacialAbility ability) { ABILITIES.put(race, ability); }

    public static Optional<RacialAbility> forPlayer(StatsData data) {
        return Optional.ofNullable(ABILITIES.get(data.getCharacter().getRace()));
    }
}
