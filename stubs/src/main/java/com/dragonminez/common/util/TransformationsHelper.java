// Stand-in for DragonMineZ's TransformationsHelper: the forms of a group a character has unlocked.
package com.dragonminez.common.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;

import java.util.ArrayList;
import java.util.List;

public final class TransformationsHelper {
    private TransformationsHelper() {}

    /** The group's first n forms, n being the level of the group's skill. */
    public static List<FormConfig.FormData> getUnlockedForms(StatsData data, String race, String group) {
        FormConfig config = ConfigManager.getAllFormsForRace(race).get(group);
        Skill skill = data.getSkills().getSkill(group);
        List<FormConfig.FormData> unlocked = new ArrayList<>();
        if (config == null || skill == null) return unlocked;
        for (FormConfig.FormData form : config.getForms().values()) {
            if (unlocked.size() >= skill.getLevel()) break;
            unlocked.add(form);
        }
        return unlocked;
    }
}
