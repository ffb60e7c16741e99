package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dragonminez.common.stats.skills.Skill;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Caps the level the release uses at 20, or at the skill's max level when that is lower. */
@Pseudo
@Mixin(targets = "com.dmzultra.space.balls.UnboundRelease", remap = false)
public abstract class UltraPotentialMixin {
    @Redirect(method = "apply",
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/stats/skills/Skill;getMaxLevel()I"),
            require = 1, allow = 1)
    private static int betterballs$preserveEarned(Skill skill) {
        // Only the getMaxLevel call inside apply is capped. Example: a max of 50 gives 20, and a
        // max of 10 gives 10.
        return Math.min(20, skill.getMaxLevel());
    }
}
