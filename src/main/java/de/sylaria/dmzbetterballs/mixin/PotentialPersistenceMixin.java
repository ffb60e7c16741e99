/*
 * Redirects every Skill.setMaxLevel call inside Skills.load and refreshNonFormSkillMaxLevels. For
 * "potentialunlock" the max never drops below its current max or level; other skills get the
 * configured limit unchanged.
 */
package de.sylaria.dmzbetterballs.mixin;

import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Skills.class, remap = false)
public abstract class PotentialPersistenceMixin {
    @Redirect(method = {"load", "refreshNonFormSkillMaxLevels"}, at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/stats/skills/Skill;setMaxLevel(I)V"))
    private void preserveEarnedPotential(Skill skill, int configuredLimit) {
        if ("potentialunlock".equalsIgnoreCase(skill.getName())) {
            // Configured 10, current max 25, level 20 gives max(10, max(25, 20)) = 25.
            configuredLimit = Math.max(configuredLimit, Math.max(skill.getMaxLevel(), skill.getLevel()));
        }
        skill.setMaxLevel(configuredLimit);
    }
}
