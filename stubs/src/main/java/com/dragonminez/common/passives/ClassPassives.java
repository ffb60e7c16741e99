// Stand-in for DragonMineZ's ClassPassives: the passive of a character's class (the stand-in classes keep every default).
package com.dragonminez.common.passives;

import com.dragonminez.common.stats.StatsData;

import java.util.Map;

public final class ClassPassives {
    private static final IClassPassive PLAIN = new IClassPassive() {};
    private static final Map<String, IClassPassive> BY_CLASS = Map.of("warrior", PLAIN, "spiritualist", PLAIN);

    private ClassPassives() {}

    /** Null for a class without a passive. */
    public static IClassPassive get(StatsData data) { return BY_CLASS.get(data.getCharacter().getCharacterClass()); }
}
