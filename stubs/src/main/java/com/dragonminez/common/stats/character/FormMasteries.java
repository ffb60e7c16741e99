// Stand-in for DragonMineZ's form mastery table: mastery per "group:form" key (lower case).
package com.dragonminez.common.stats.character;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public class FormMasteries {
    private final Map<String, Double> values = new LinkedHashMap<>();

    public static String key(String group, String form) { return (group + ":" + form).toLowerCase(Locale.ROOT); }

    public double getMastery(String group, String form) { return values.getOrDefault(key(group, form), 0.0D); }
    public double get(String path) { return values.getOrDefault(path.toLowerCase(Locale.ROOT), 0.0D); }
    public void put(String path, double value) { values.put(path.toLowerCase(Locale.ROOT), value); }

    /** Never lowers a mastery. */
    public void putMax(String path, double value) { put(path, Math.max(get(path), value)); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, Double> entry : values.entrySet()) tag.m_128347_(entry.getKey(), entry.getValue());
        return tag;
    }

    public void load(CompoundTag tag) {
        values.clear();
        for (String key : tag.m_128431_()) values.put(key, tag.m_128459_(key));
    }

    public void copyFrom(FormMasteries other) {
        values.clear();
        values.putAll(other.values);
    }
}
