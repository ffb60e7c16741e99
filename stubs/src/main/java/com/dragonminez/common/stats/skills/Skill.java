// Stand-in for DragonMineZ's Skill: a named skill with a level held within its max level.
package com.dragonminez.common.stats.skills;

import net.minecraft.nbt.CompoundTag;

public class Skill {
    private final String name;
    private int level;
    private int maxLevel;

    public Skill(String name, int level, int maxLevel) {
        this.name = name;
        this.level = Math.max(0, level);
        this.maxLevel = Math.max(0, maxLevel);
    }

    public String getName() { return name; }
    public int getLevel() { return level; }
    public int getMaxLevel() { return maxLevel; }

    /** Clamped to 0..maxLevel. */
    public void setLevel(int level) { this.level = Math.max(0, Math.min(level, maxLevel)); }

    /** Only the limit changes; a level above a lowered limit is kept. */
    public void setMaxLevel(int maxLevel) { this.maxLevel = Math.max(0, maxLevel); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", name);
        tag.m_128405_("Level", level);
        tag.m_128405_("MaxLevel", maxLevel);
        return tag;
    }
}
