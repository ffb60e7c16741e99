/*
 * Hooks NativeSkillRefresh.updateMaximum at its head and rewrites its first int argument, the
 * configured limit, before the method body reads it. Only the skill named potentialunlock, matched
 * ignoring case, is changed; every other skill keeps the limit it was given.
 */
package de.sylaria.dmzbetterballs.mixin.compat.dmz22.noea;

import com.dragonminez.common.stats.skills.Skill;

import java.util.function.IntConsumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "com.butterjaffa.noeabosses.NativeSkillRefresh", remap = false)
public abstract class PotentialPersistence22NoeaMixin {

    /** Never lowers the potential unlock limit below its current maximum or level. */
    @ModifyVariable(
        method = "updateMaximum(Lcom/dragonminez/common/stats/skills/Skill;ILjava/util/function/IntConsumer;)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0,
        require = 1,
        allow = 1
    )
    private static int preserveEarnedPotential(
        int configuredLimit, Skill skill, int level, IntConsumer knownLevel
    ) {
        if (!"potentialunlock".equalsIgnoreCase(skill.getName())) {
            return configuredLimit;
        }
        // Example: limit 3, max level 5, level 4 gives max(3, max(5, 4)) = 5, while a limit of 7
        // stays 7.
        return Math.max(configuredLimit, Math.max(skill.getMaxLevel(), skill.getLevel()));
    }
}
