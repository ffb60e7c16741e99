// Stand-in for Minecraft's AttributeInstance (SRG names): base value plus modifiers, saved as NBT.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * getValue returns the sum without clamping it, where Minecraft passes it through the attribute's
 * sanitizeValue to keep a ranged attribute in bounds. Every modifier here is permanent and saved;
 * there is no transient kind.
 */
public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.base = attribute.m_22082_();
    }

    /** setBaseValue */
    public void m_22100_(double value) { base = value; }

    /** getModifier */
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }

    /** addPermanentModifier */
    public void m_22125_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null)
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }

    /** removeModifier */
    public void m_22120_(UUID id) { modifiers.remove(id); }

    /** getValue */
    public double m_22135_() {
        double value = base;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0D + m.m_22218_();
        return result;
    }

    /** save */
    public CompoundTag m_22136_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(ForgeRegistries.ATTRIBUTES.getKey(attribute)));
        tag.m_128347_("Base", base);
        if (!modifiers.isEmpty()) {
            ListTag list = new ListTag();
            for (AttributeModifier m : modifiers.values()) list.add(m.m_22219_());
            tag.m_128365_("Modifiers", list);
        }
        return tag;
    }

    /** load */
    public void m_22113_(CompoundTag tag) {
        base = tag.m_128459_("Base");
        modifiers.clear();
        for (Tag t : tag.m_128437_("Modifiers", 10)) {
            AttributeModifier m = AttributeModifier.m_22212_((CompoundTag) t);
            modifiers.put(m.m_22209_(), m);
        }
    }
}
