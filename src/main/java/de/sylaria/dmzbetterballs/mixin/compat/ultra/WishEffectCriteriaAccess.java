/*
 * Getters for the effects and source predicates of an effects-changed advancement trigger
 * instance.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EffectsChangedTrigger;
import net.minecraft.advancements.critereon.MobEffectsPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EffectsChangedTrigger.TriggerInstance.class)
public interface WishEffectCriteriaAccess {
    /**
     * Unlike the mixins above, this one leaves remap on, so these field names go through the
     * game's name mapping.
     */
    @Accessor("effects") MobEffectsPredicate betterballs$effects();
    @Accessor("source") ContextAwarePredicate betterballs$source();
}
