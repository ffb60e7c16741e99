/*
 * Filters the list that SkillsMenuScreen.getVisibleSkillNames returns, dropping each name
 * NoeaAvailability.orphanSkill flags. CompatPlugin applies this only when noeabosses is absent.
 */
package de.sylaria.dmzbetterballs.mixin;

import com.dragonminez.client.gui.character.SkillsMenuScreen;

import de.sylaria.dmzbetterballs.compat.NoeaAvailability;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillsMenuScreen.class, remap = false)
public abstract class NoeaSkillVisibilityMixin {
    @Inject(method = "getVisibleSkillNames()Ljava/util/List;", at = @At("RETURN"), cancellable = true, require = 1)
    private void betterballs$hideOrphans(CallbackInfoReturnable<List<String>> cir) {
        cir.setReturnValue(cir.getReturnValue().stream().filter(name -> !NoeaAvailability.orphanSkill(name)).toList());
    }
}
