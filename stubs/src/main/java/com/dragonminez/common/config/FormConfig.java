// Stand-in for DragonMineZ's FormConfig: one form group (a transformation skill) and its forms with mastery caps.
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormConfig {
    private final String groupName;
    private final Map<String, FormData> forms = new LinkedHashMap<>();

    public FormConfig(String groupName) { this.groupName = groupName; }

    public String getGroupName() { return groupName; }
    public Map<String, FormData> getForms() { return forms; }
    public FormData getForm(String name) { return forms.get(name); }

    public FormConfig add(String name, Double maxMastery) { forms.put(name, new FormData(name, maxMastery)); return this; }

    public static class FormData {
        private final String name;
        private final Double maxMastery;

        public FormData(String name, Double maxMastery) { this.name = name; this.maxMastery = maxMastery; }

        public String getName() { return name; }
        /** Null when the form has no mastery cap. */
        public Double getMaxMastery() { return maxMastery; }
    }
}
