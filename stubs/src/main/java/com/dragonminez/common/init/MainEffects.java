// Stand-in for DragonMineZ's MainEffects: DMZ's status effects; STUN slows movement through its own speed modifier.
package com.dragonminez.common.init;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

public final class MainEffects {
    public static final String STUN_MODIFIER = "7107de5e-7ce8-4030-940e-514c1f160890";
    private static MobEffect stun;

    /** dragonminez:stun, made and registered on first use. */
    public static final Supplier<MobEffect> STUN = MainEffects::stun;

    private MainEffects() {}

    private static synchronized MobEffect stun() {
        if (stun == null) {
            stun = new MobEffect(MobEffectCategory.HARMFUL, 0xF2E35C) {}
                    .m_19472_(Attributes.f_22279_, STUN_MODIFIER, -1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
            ResourceLocation id = new ResourceLocation("dragonminez", "stun");
            if (!ForgeRegistries.MOB_EFFECTS.containsKey(id)) ForgeRegistries.MOB_EFFECTS.register(id, stun);
        }
        return stun;
    }

    /** Registers DMZ's effects (called from the mod constructor). */
    public static void register() { STUN.get(); }
}
