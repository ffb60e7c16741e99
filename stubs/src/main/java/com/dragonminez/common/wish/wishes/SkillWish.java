// Stand-in for DragonMineZ's SkillWish: sets a skill to the wished level (within the skill's limit).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.Wish;

import net.minecraft.server.level.ServerPlayer;

public class SkillWish extends Wish {
    private final String skill;
    private final int level;

    public SkillWish(String name, String description, String skill, int level) {
        super("skill", name, description);
        this.skill = skill;
        this.level = level;
    }

    public String getSkill() { return skill; }
    public int getLevel() { return level; }

    /** Never lowers the skill. */
    @Override
    public void grant(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        if (data.getSkills().getSkillLevel(skill) < level) data.getSkills().setSkillLevel(skill, level);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }
}
