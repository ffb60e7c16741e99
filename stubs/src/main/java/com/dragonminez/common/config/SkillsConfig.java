// Stand-in for DragonMineZ's SkillsConfig: per skill the TP cost of each level (its size is the level limit) and race rules.
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SkillsConfig {
    private final Map<String, SkillCosts> skills = new LinkedHashMap<>();

    public SkillsConfig() {
        put("jump", 10, 1000);
        put("sprint", 10, 1000);
        put("kicontrol", 10, 2000);
        put("fly", 5, 5000);
        put("meditation", 10, 1500);
        put("potentialunlock", 10, 10000);
    }

    private void put(String name, int levels, int step) {
        List<Integer> costs = new ArrayList<>();
        for (int level = 1; level <= levels; level++) costs.add(level * step);
        skills.put(name, new SkillCosts(costs, Set.of()));
    }

    /** The live map; a skill's configured level limit is the size of its cost list. */
    public Map<String, SkillCosts> getSkills() { return skills; }

    /** Unknown skills are refused; a skill without a race list is open to every race. */
    public boolean isSkillAllowedForRace(String skill, String race, boolean androidRacialActive) {
        SkillCosts costs = skills.get(skill);
        if (costs == null) return false;
        if (androidRacialActive && "kicontrol".equals(skill)) return false;
        return costs.getRaces().isEmpty() || costs.getRaces().contains(race);
    }

    public static class SkillCosts {
        private final List<Integer> costs;
        private final Set<String> races;

        public SkillCosts(List<Integer> costs, Set<String> races) {
            this.costs = new ArrayList<>(costs);
            this.races = races;
        }

        public List<Integer> getCosts() { return costs; }
        public Set<String> getRaces() { return Collections.unmodifiableSet(races); }
        public int getMaxLevel() { return costs.size(); }
    }
}
