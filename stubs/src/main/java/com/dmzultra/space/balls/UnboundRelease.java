// Stand-in for dmzultra's Unbound Release wish: raises DragonMineZ potentialunlock to its maximum level.
package com.dmzultra.space.balls;

import com.dmzultra.host.Hosts;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class UnboundRelease {
    static final String SKILL = "potentialunlock";

    private UnboundRelease() {}

    /** True when the skill is already at its maximum level. */
    static boolean maxed(ServerPlayer player) {
        Skill skill = Hosts.stats(player).getSkills().getSkill(SKILL);
        return skill != null && skill.getLevel() >= Math.max(skill.getMaxLevel(), 1);
    }

    static Component apply(ServerPlayer player) {
        Skills skills = Hosts.stats(player).getSkills();
        Skill skill = skills.getSkill(SKILL);
        if (skill == null) {
            skills.registerDefaultSkill(SKILL, 0);
            skill = skills.getSkill(SKILL);
        }
        int release = skill.getMaxLevel();
        skill.setLevel(Math.max(skill.getLevel(), release));
        if (player.f_8906_ != null) NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        return Component.m_237115_("wish.dmzultra.space.unbound");
    }
}
