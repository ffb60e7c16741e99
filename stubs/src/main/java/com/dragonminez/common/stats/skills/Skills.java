// Stand-in for DragonMineZ's Skills: a player's skills by name, saved as SkillsList, limits refreshed from SkillsConfig.
package com.dragonminez.common.stats.skills;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class Skills {
    private final Map<String, Skill> skills = new LinkedHashMap<>();

    /** Starts with every configured non-form skill at level 0. */
    public Skills() {
        for (Map.Entry<String, SkillsConfig.SkillCosts> entry : ConfigManager.getSkillsConfig().getSkills().entrySet())
            if (!ConfigManager.isFormSkill(entry.getKey()))
                skills.put(entry.getKey(), new Skill(entry.getKey(), 0, entry.getValue().getMaxLevel()));
    }

    public Skill getSkill(String name) { return skills.get(name); }
    public Map<String, Skill> getAllSkills() { return skills; }

    public int getSkillLevel(String name) {
        Skill skill = skills.get(name);
        return skill == null ? 0 : skill.getLevel();
    }

    /** Creates the skill at its configured limit when missing; the level is clamped to the skill's max. */
    public void setSkillLevel(String name, int level) {
        Skill skill = skills.computeIfAbsent(name, key -> new Skill(key, 0, configuredLimit(key, level)));
        skill.setLevel(level);
    }

    /** Adds the skill at level 0 with the given max level unless it exists. */
    public void registerDefaultSkill(String name, int maxLevel) {
        skills.putIfAbsent(name, new Skill(name, 0, maxLevel));
    }

    public void copyFrom(Skills other) {
        skills.clear();
        for (Skill skill : other.skills.values()) skills.put(skill.getName(), new Skill(skill.getName(), skill.getLevel(), skill.getMaxLevel()));
    }

    public CompoundTag save() {
        ListTag list = new ListTag();
        for (Skill skill : skills.values()) list.add(skill.save());
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("SkillsList", list);
        return tag;
    }

    /**
     * Replaces every skill with the saved ones, then applies the configured limit of each
     * configured non-form skill through setMaxLevel (others keep their saved limit).
     */
    public void load(CompoundTag tag) {
        skills.clear();
        ListTag list = tag.m_128437_("SkillsList", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int savedMax = entry.m_128451_("MaxLevel");
            Skill skill = new Skill(entry.m_128461_("Name"), entry.m_128451_("Level"), savedMax);
            skill.setMaxLevel(ConfigManager.isFormSkill(skill.getName()) ? savedMax : configuredLimit(skill.getName(), savedMax));
            skills.put(skill.getName(), skill);
        }
    }

    /** Sets every configured skill that is not a form group to its configured level limit. */
    public void refreshNonFormSkillMaxLevels() {
        Map<String, SkillsConfig.SkillCosts> config = ConfigManager.getSkillsConfig().getSkills();
        for (Skill skill : skills.values()) {
            SkillsConfig.SkillCosts costs = config.get(skill.getName());
            if (costs != null && !ConfigManager.isFormSkill(skill.getName())) skill.setMaxLevel(costs.getMaxLevel());
        }
    }

    private static int configuredLimit(String name, int fallback) {
        SkillsConfig.SkillCosts costs = ConfigManager.getSkillsConfig().getSkills().get(name);
        return costs == null ? fallback : costs.getMaxLevel();
    }
}
