// Stand-in for DragonMineZ's Stats: the six assigned character stats (STR, SKP, RES, VIT, PWR, ENE), mirrored in the player's attributes.
package com.dragonminez.common.stats.character;

import com.dragonminez.common.init.MainAttributes;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public class Stats {
    /** Short keys as the wishes name them, in save order. */
    public static final String[] KEYS = {"str", "skp", "res", "vit", "pwr", "ene"};
    private final Map<String, Integer> values = new LinkedHashMap<>();
    private LivingEntity owner;

    public Stats() { for (String key : KEYS) values.put(key, 1); }

    public int getStat(String key) { return values.getOrDefault(key.toLowerCase(Locale.ROOT), 0); }
    public void addStat(String key, int amount) { setStat(key, getStat(key) + amount); }

    public void setStat(String key, int value) {
        String normal = key.toLowerCase(Locale.ROOT);
        if (!values.containsKey(normal)) throw new IllegalArgumentException("Unknown stat " + key);
        values.put(normal, value);
        mirror();
    }

    public void setStrength(int value) { setStat("str", value); }
    public void setStrikePower(int value) { setStat("skp", value); }
    public void setResistance(int value) { setStat("res", value); }
    public void setVitality(int value) { setStat("vit", value); }
    public void setKiPower(int value) { setStat("pwr", value); }
    public void setEnergy(int value) { setStat("ene", value); }

    public int getTotal() { return values.values().stream().mapToInt(Integer::intValue).sum(); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, Integer> entry : values.entrySet()) tag.m_128405_(entry.getKey().toUpperCase(Locale.ROOT), entry.getValue());
        return tag;
    }

    public void load(CompoundTag tag) {
        for (String key : KEYS) {
            String saved = key.toUpperCase(Locale.ROOT);
            values.put(key, tag.m_128425_(saved, 3) ? tag.m_128451_(saved) : 1);
        }
        mirror();
    }

    public void copyFrom(Stats other) {
        values.putAll(other.values);
        mirror();
    }

    /** Binds the stats to their player, whose dragonminez:<stat> attributes then carry the values as base. */
    public void attach(LivingEntity player) {
        owner = player;
        mirror();
    }

    private void mirror() {
        if (owner != null) for (String key : KEYS) owner.standin$attribute(MainAttributes.of(key)).m_22100_(values.get(key));
    }
}
