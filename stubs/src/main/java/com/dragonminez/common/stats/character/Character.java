// Stand-in for DragonMineZ's Character: race, class, active (stack) form and form masteries.
package com.dragonminez.common.stats.character;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;

public class Character {
    private String race = "human";
    private String characterClass = "warrior";
    private String activeFormGroup = "";
    private String activeForm = "";
    private String activeStackFormGroup = "";
    private String activeStackForm = "";
    private int activeFormItemDurationTicks;
    private final FormMasteries formMasteries = new FormMasteries();
    private final FormMasteries stackFormMasteries = new FormMasteries();
    private StatsData statsData;

    public void setStatsData(StatsData statsData) { this.statsData = statsData; }

    public String getRace() { return race; }
    public String getRaceName() { return race; }
    public void setRace(String race) { this.race = race; }
    public String getCharacterClass() { return characterClass; }
    public void setCharacterClass(String characterClass) { this.characterClass = characterClass; }

    public boolean hasActiveForm() { return !activeForm.isEmpty(); }
    public String getActiveFormGroup() { return activeFormGroup; }
    public String getActiveForm() { return activeForm; }
    public int getActiveFormItemDurationTicks() { return activeFormItemDurationTicks; }

    public void setActiveForm(String group, String form) {
        activeFormGroup = group;
        activeForm = form;
        activeFormItemDurationTicks = 0;
    }

    public void clearActiveForm() { setActiveForm("", ""); }

    public void setActiveStackForm(String group, String form) {
        activeStackFormGroup = group;
        activeStackForm = form;
    }

    public void clearActiveStackForm() { setActiveStackForm("", ""); }

    /** Null without an active form or when the race has no such form. */
    public FormConfig.FormData getActiveFormData() {
        return hasActiveForm() ? ConfigManager.getForm(race, activeFormGroup, activeForm) : null;
    }

    public FormMasteries getFormMasteries() { return formMasteries; }
    public FormMasteries getBaseFormMasteries() { return formMasteries; }
    public FormMasteries getBaseStackFormMasteries() { return stackFormMasteries; }

    /** Raises the form's mastery by amount, capped at its configured maximum; an active stack form gains too. */
    public void gainMastery(String group, String form, double amount) {
        raise(formMasteries, ConfigManager.getForm(race, group, form), FormMasteries.key(group, form), amount);
        if (!activeStackForm.isEmpty())
            raise(stackFormMasteries, ConfigManager.getStackForm(activeStackFormGroup, activeStackForm),
                    FormMasteries.key(activeStackFormGroup, activeStackForm), amount);
    }

    private static void raise(FormMasteries table, FormConfig.FormData data, String key, double amount) {
        if (data == null || amount <= 0) return;
        double cap = data.getMaxMastery() == null ? Double.MAX_VALUE : data.getMaxMastery();
        table.put(key, Math.min(cap, table.get(key) + amount));
    }

    public void copyFrom(Character other) { load(other.save()); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Race", race);
        tag.m_128359_("Class", characterClass);
        tag.m_128359_("ActiveFormGroup", activeFormGroup);
        tag.m_128359_("ActiveForm", activeForm);
        tag.m_128359_("ActiveStackFormGroup", activeStackFormGroup);
        tag.m_128359_("ActiveStackForm", activeStackForm);
        tag.m_128405_("ActiveFormItemDurationTicks", activeFormItemDurationTicks);
        tag.m_128365_("FormMasteries", formMasteries.save());
        tag.m_128365_("StackFormMasteries", stackFormMasteries.save());
        return tag;
    }

    public void load(CompoundTag tag) {
        race = tag.m_128441_("Race") ? tag.m_128461_("Race") : "human";
        characterClass = tag.m_128441_("Class") ? tag.m_128461_("Class") : "warrior";
        activeFormGroup = tag.m_128461_("ActiveFormGroup");
        activeForm = tag.m_128461_("ActiveForm");
        activeStackFormGroup = tag.m_128461_("ActiveStackFormGroup");
        activeStackForm = tag.m_128461_("ActiveStackForm");
        activeFormItemDurationTicks = tag.m_128451_("ActiveFormItemDurationTicks");
        formMasteries.load(tag.m_128469_("FormMasteries"));
        stackFormMasteries.load(tag.m_128469_("StackFormMasteries"));
    }
}
