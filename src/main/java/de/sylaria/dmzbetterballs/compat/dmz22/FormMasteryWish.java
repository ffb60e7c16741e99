/*
 * Grants mastery to one form of a form group, for a player currently transformed into exactly that
 * form. eligible requires a created character, a matching active group and form, no item-based
 * form duration running, a finite configured maximum above the current mastery, and the form among
 * the race's unlocked forms for that group. grant calls DMZ's gainMastery with the fixed amount
 * and does not recheck eligibility.
 */
package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

public record FormMasteryWish(String group, String form, double amount) {
    public boolean eligible(StatsData data) {
        com.dragonminez.common.stats.character.Character hero = data.getCharacter();
        if (!data.getStatus().isHasCreatedCharacter() || !hero.hasActiveForm() ||
                !group.equals(hero.getActiveFormGroup()) || !form.equals(hero.getActiveForm()) ||
                hero.getActiveFormItemDurationTicks() > 0) return false;
        FormConfig.FormData active = hero.getActiveFormData();
        // A form without a configured maximum mastery is never eligible.
        if (active == null || active.getMaxMastery() == null) return false;
        double cap = active.getMaxMastery();
        double current = hero.getFormMasteries().getMastery(group, form);
        return Double.isFinite(cap) && Double.isFinite(current) && current < cap &&
                TransformationsHelper.getUnlockedForms(data, hero.getRace(), group).stream()
                        .anyMatch(unlocked -> form.equals(unlocked.getName()));
    }

    public void grant(StatsData data) { data.getCharacter().gainMastery(group, form, amount); }
}
