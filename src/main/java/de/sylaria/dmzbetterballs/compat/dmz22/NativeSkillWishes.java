/*
 * Creates native DMZ skill wishes for jump, sprint and kicontrol, decides whether a player may
 * receive one, and applies a grant with verification. eligible reads the skill's configured cost
 * list, the race permission and the current level. projection copies the base skills so they can
 * be worked on without changing the player. applyQuoted runs the native SkillWish at the level in
 * the claimed tag, then compares the saved skill with that tag.
 */
package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.wish.wishes.SkillWish;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Native DMZ skill wishes for the basic skills. */
public final class NativeSkillWishes {
    private NativeSkillWishes() {}

    public static SkillWish create(String skill, int level) {
        if (!Set.of("jump", "sprint", "kicontrol").contains(skill)) {
            throw new IllegalArgumentException("Supported basic skills: jump, sprint, kicontrol");
        }
        return new SkillWish("", "", skill, level);
    }

    /**
     * first selects between learning a skill the player lacks (absent or level 0) and raising an
     * existing one to a strictly higher target: with current 2 and target 3 the target passes,
     * with current 3 and target 3 it does not.
     */
    public static boolean eligible(StatsData stats, String skill, int level, boolean first) {
        SkillsConfig config = ConfigManager.getSkillsConfig();
        if (!stats.getStatus().isHasCreatedCharacter() || config == null) return false;
        SkillsConfig.SkillCosts rules = config.getSkills().get(skill);
        // Targets beyond the configured cost list are rejected.
        if (rules == null || rules.getCosts() == null || level > rules.getCosts().size()) return false;
        if (!config.isSkillAllowedForRace(skill, stats.getCharacter().getRace(), stats.isAndroidRacialActive())) {
            return false;
        }
        Skill current = stats.getBaseSkills().getSkill(skill);
        int value = current == null ? 0 : current.getLevel();
        // An absent skill has no max level to check, so only the cost list bounds its target.
        return (first ? value == 0 : value > 0 && value < level) && (current == null || level <= current.getMaxLevel());
    }

    public static boolean independent(StatsData stats) { return stats.getFusedData() == null; }

    public static Skills projection(StatsData stats) {
        Skills copy = new Skills();
        copy.copyFrom(stats.getBaseSkills());
        return copy;
    }

    /** Grant the skill natively and check that the result matches the claimed tag. */
    public static void applyQuoted(ServerPlayer player, StatsData stats, String skill,
                                   CompoundTag claimed) {
        // Fused players are refused here just as independent refuses them for quoting.
        if (!independent(stats)) throw new IllegalStateException("Fused skill recipient changed");
        create(skill, claimed.m_128451_("Level")).grant(player);
        Skill result = stats.getBaseSkills().getSkill(skill);
        // The whole saved tag must equal the claim, not just the level, so a grant that also
        // changes other skill fields fails.
        if (result == null || !result.save().equals(claimed)) {
            throw new IllegalStateException("Native skill grant differs from its receipt");
        }
    }
}
