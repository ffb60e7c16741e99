// Stand-in for Minecraft's MobEffectsPredicate (SRG names): "has these effects"; ANY (no effects) matches all.
package net.minecraft.advancements.critereon;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class MobEffectsPredicate {
    /** ANY */
    public static final MobEffectsPredicate f_56547_ = new MobEffectsPredicate(Set.of());
    private final Set<MobEffect> effects;

    private MobEffectsPredicate(Set<MobEffect> effects) { this.effects = effects; }

    /** effects(): an empty predicate to add to. */
    public static MobEffectsPredicate m_56552_() { return new MobEffectsPredicate(new LinkedHashSet<>()); }

    /** and(effect) */
    public MobEffectsPredicate m_56553_(MobEffect effect) {
        Set<MobEffect> more = new LinkedHashSet<>(effects);
        more.add(effect);
        return new MobEffectsPredicate(more);
    }

    /** matches(active effects): every required effect is active. */
    public boolean m_56561_(Map<MobEffect, MobEffectInstance> active) {
        for (MobEffect effect : effects) if (active.get(effect) == null) return false;
        return true;
    }
}
