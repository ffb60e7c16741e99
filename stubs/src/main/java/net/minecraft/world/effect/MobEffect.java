// Stand-in for Minecraft's MobEffect (SRG names): a registered effect with attribute modifiers.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Description ids are built anew on each call, and slashes in the path are not turned into dots;
 * an unregistered effect gives effect.unregistered. Minecraft replaces the slashes with dots and
 * uses effect.unregistered_sadface.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** byId: numeric ids are registry order, starting at 1. */
    public static MobEffect m_19453_(int id) { return ForgeRegistries.MOB_EFFECTS.getValue(id); }

    /** getId */
    public static int m_19459_(MobEffect effect) { return ForgeRegistries.MOB_EFFECTS.getID(effect); }

    /** getDescriptionId: effect.<namespace>.<path> */
    public String m_19481_() {
        ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(this);
        return key == null ? "effect.unregistered" : "effect." + key.m_135827_() + "." + key.m_135815_();
    }

    /** addAttributeModifier */
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), this::m_19481_, amount, operation));
        return this;
    }

    /** getAttributeModifiers */
    public Map<Attribute, AttributeModifier> m_19485_() { return modifiers; }

    /** getAttributeModifierValue */
    public double m_7048_(int amplifier, AttributeModifier modifier) { return modifier.m_22218_() * (amplifier + 1); }

    @Override public String toString() { return String.valueOf(ForgeRegistries.MOB_EFFECTS.getKey(this)); }
}
