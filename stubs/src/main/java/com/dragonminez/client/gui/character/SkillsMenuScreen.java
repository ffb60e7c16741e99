// Stand-in for DragonMineZ's SkillsMenuScreen: lists the local player's skills (name and level) as buttons.
package com.dragonminez.client.gui.character;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SkillsMenuScreen extends Screen {
    public SkillsMenuScreen() { super(Component.m_237115_("gui.dragonminez.skills")); }

    /** The local player's skill names in their stored order; empty without a player. */
    public List<String> getVisibleSkillNames() {
        List<String> names = new ArrayList<>();
        var player = Minecraft.m_91087_().f_91074_;
        Skills skills = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> data.getSkills()).orElse(null);
        if (skills != null) names.addAll(skills.getAllSkills().keySet());
        return names;
    }

    @Override
    protected void m_7856_() {
        var player = Minecraft.m_91087_().f_91074_;
        Skills skills = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> data.getSkills()).orElse(null);
        int y = 30;
        for (String name : getVisibleSkillNames()) {
            Skill skill = skills.getSkill(name);
            m_142416_(Button.m_253074_(Component.m_237113_(name + " " + skill.getLevel() + "/" + skill.getMaxLevel()), button -> {})
                    .m_252987_((f_96543_ - 200) / 2, y, 200, 20).m_253136_());
            y += 22;
        }
    }
}
