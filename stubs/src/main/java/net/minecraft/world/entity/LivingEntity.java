// Stand-in for Minecraft's LivingEntity (SRG names): health, attributes and mob effects, saved to NBT.
package net.minecraft.world.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only max health and movement speed exist as attributes, where Minecraft takes the full set from
 * the entity type's attribute supplier, and m_21206_ always returns the empty stack instead of the
 * offhand item.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes.put(Attributes.f_22276_, new AttributeInstance(Attributes.f_22276_));
        attributes.put(Attributes.f_22279_, new AttributeInstance(Attributes.f_22279_));
        health = m_21233_();
    }

    /** getAttribute */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** Forge's attribute additions for an entity type (EntityAttributeModificationEvent): the instance, added when missing. */
    public AttributeInstance standin$attribute(Attribute attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }

    public float m_21223_() { return health; }

    public float m_21233_() { return (float) attributes.get(Attributes.f_22276_).m_22135_(); }

    /** setHealth: clamped to [0, max]. */
    public void m_21153_(float value) { health = Math.max(0F, Math.min(value, m_21233_())); }

    /** heal: posts LivingHealEvent, then raises health (never for the dead). */
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        amount = MinecraftForge.EVENT_BUS.post(event) ? 0F : event.getAmount();
        if (amount <= 0F) return;
        float current = m_21223_();
        if (current > 0F) m_21153_(current + amount);
    }

    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0F; }

    /** getOffhandItem */
    public ItemStack m_21206_() { return ItemStack.f_41583_; }

    public Map<MobEffect, MobEffectInstance> m_21221_() { return effects; }

    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }

    public boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }

    /** addEffect(instance, source): posts Applicable and Added, applies the effect's attribute modifiers. */
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        // Whatever result a listener sets on Applicable is ignored, so the effect is always added;
        // Minecraft refuses the effect when the result is DENY.
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect));
        MobEffectInstance old = effects.get(effect.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            effects.put(effect.m_19544_(), effect);
            applyModifiers(effect);
            return true;
        }
        if (!old.m_19558_(effect)) return false;
        removeModifiers(old.m_19544_());
        applyModifiers(old);
        return true;
    }

    private void applyModifiers(MobEffectInstance effect) {
        MobEffect type = effect.m_19544_();
        for (Map.Entry<Attribute, AttributeModifier> e : type.m_19485_().entrySet()) {
            AttributeInstance instance = attributes.get(e.getKey());
            if (instance == null) continue;
            AttributeModifier base = e.getValue();
            instance.m_22120_(base.m_22209_());
            instance.m_22125_(new AttributeModifier(base.m_22209_(), type.m_19481_() + " " + effect.m_19564_(),
                    type.m_7048_(effect.m_19564_(), base), base.m_22217_()));
        }
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
    }

    private void removeModifiers(MobEffect type) {
        for (Map.Entry<Attribute, AttributeModifier> e : type.m_19485_().entrySet()) {
            AttributeInstance instance = attributes.get(e.getKey());
            if (instance != null) instance.m_22120_(e.getValue().m_22209_());
        }
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) {
            MobEffectInstance effect = it.next();
            if (!effect.m_19552_(this, () -> {})) {
                it.remove();
                removeModifiers(effect.m_19544_());
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) list.add(instance.m_22136_());
        tag.m_128365_("Attributes", list);
        if (!effects.isEmpty()) {
            ListTag active = new ListTag();
            for (MobEffectInstance effect : effects.values()) active.add(effect.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", active);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        for (Tag t : tag.m_128437_("Attributes", 10)) {
            CompoundTag a = (CompoundTag) t;
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new net.minecraft.resources.ResourceLocation(a.m_128461_("Name")));
            AttributeInstance instance = attribute == null ? null : attributes.get(attribute);
            if (instance != null) instance.m_22113_(a);
        }
        effects.clear();
        for (Tag t : tag.m_128437_("ActiveEffects", 10)) {
            MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) t);
            if (effect != null) effects.put(effect.m_19544_(), effect);
        }
        if (tag.m_128425_("Health", 99)) health = tag.m_128457_("Health");
        m_21153_(health);
    }
}
