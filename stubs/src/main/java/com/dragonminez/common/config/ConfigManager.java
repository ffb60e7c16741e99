// Stand-in for DragonMineZ's ConfigManager: in-memory server, skills, race form and stack form configuration.
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConfigManager {
    private static final GeneralServerConfig SERVER = new GeneralServerConfig();
    private static final SkillsConfig SKILLS = new SkillsConfig();
    private static final Map<String, Map<String, FormConfig>> RACE_FORMS = new LinkedHashMap<>();
    private static final Map<String, FormConfig> STACK_FORMS = new LinkedHashMap<>();

    static {
        race("human", new FormConfig("humanforms").add("buffed", 100.0D).add("fullpower", 100.0D));
        race("saiyan", new FormConfig("superforms").add("ssj1", 100.0D).add("ssj2", 100.0D).add("ssj3", 100.0D));
        race("namekian", new FormConfig("namekforms").add("giant", 100.0D).add("orange", 100.0D));
        stack(new FormConfig("kaioken").add("kaioken", 100.0D).add("kaioken_x10", 100.0D));
    }

    private static void race(String race, FormConfig... groups) {
        Map<String, FormConfig> forms = new LinkedHashMap<>();
        for (FormConfig group : groups) forms.put(group.getGroupName(), group);
        RACE_FORMS.put(race, forms);
    }

    private static void stack(FormConfig group) { STACK_FORMS.put(group.getGroupName(), group); }

    private ConfigManager() {}

    public static GeneralServerConfig getServerConfig() { return SERVER; }
    public static SkillsConfig getSkillsConfig() { return SKILLS; }
    public static List<String> getLoadedRaces() { return List.copyOf(RACE_FORMS.keySet()); }
    /** Form groups of a race keyed by group (skill) name; empty for an unknown race. */
    public static Map<String, FormConfig> getAllFormsForRace(String race) { return RACE_FORMS.getOrDefault(race, Map.of()); }
    public static Map<String, FormConfig> getAllStackForms() { return STACK_FORMS; }

    public static FormConfig.FormData getForm(String race, String group, String form) {
        FormConfig config = getAllFormsForRace(race).get(group);
        return config == null ? null : config.getForm(form);
    }

    public static FormConfig.FormData getStackForm(String group, String form) {
        FormConfig config = STACK_FORMS.get(group);
        return config == null ? null : config.getForm(form);
    }

    /** True for skills that are form groups (their limits come from the form configs). */
    public static boolean isFormSkill(String name) {
        if (STACK_FORMS.containsKey(name)) return true;
        for (Map<String, FormConfig> forms : RACE_FORMS.values()) if (forms.containsKey(name)) return true;
        return false;
    }
}
