// Stand-in for Minecraft's Criterion (SRG names): one named condition of an advancement.
package net.minecraft.advancements;

public class Criterion {
    private final CriterionTriggerInstance trigger;

    public Criterion(CriterionTriggerInstance trigger) { this.trigger = trigger; }

    /** getTrigger */
    public CriterionTriggerInstance m_11416_() { return trigger; }
}
