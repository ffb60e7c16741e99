// Stand-in for Minecraft's EffectsChangedTrigger (SRG names): effects-changed trigger with its TriggerInstance.
package net.minecraft.advancements.critereon;

import net.minecraft.advancements.CriterionTriggerInstance;

/** TriggerInstance keeps effects/source under SRG field names; the mod's @Accessor("effects"/"source") reaches them via the refmap. */
public class EffectsChangedTrigger {
    public static class TriggerInstance implements CriterionTriggerInstance {
        private final ContextAwarePredicate player;
        /** effects */
        private final MobEffectsPredicate f_26775_;
        /** source */
        private final ContextAwarePredicate f_149258_;

        public TriggerInstance(ContextAwarePredicate player, MobEffectsPredicate effects, ContextAwarePredicate source) {
            this.player = player;
            this.f_26775_ = effects;
            this.f_149258_ = source;
        }

        /** hasEffects */
        public static TriggerInstance m_26780_(MobEffectsPredicate effects) {
            return new TriggerInstance(ContextAwarePredicate.f_285567_, effects, ContextAwarePredicate.f_285567_);
        }

        public ContextAwarePredicate standin$player() { return player; }
    }
}
