// Stand-in for dmzultra's race part dispatch: which skill parts run for a race.
package com.dmzultra.race.parts;

import com.dmzultra.race.heritage.TraitPart;
import com.dmzultra.race.subrace.z1.Z1Parts;
import com.dragonminez.common.stats.StatsData;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public final class PartDispatch {
    private static final Map<String, List<RaceSkillPart>> PARTS = Map.of(
            "namekian", List.of(new TraitPart()),
            "saiyan", List.of(new Z1Parts.Part()));

    private PartDispatch() {}

    public static List<RaceSkillPart> runnable(String race) {
        return race == null ? List.of() : PARTS.getOrDefault(race.toLowerCase(Locale.ROOT), List.of());
    }

    private static String raceOf(Player player, StatsData stats) {
        String race = stats.getCharacter().getRaceName();
        return race == null || race.isEmpty() ? null : race.toLowerCase(Locale.ROOT);
    }

    /** Race parts are on unless -Ddmzultra.parts=false. */
    static boolean formHooks() { return !"false".equals(System.getProperty("dmzultra.parts")); }
}
