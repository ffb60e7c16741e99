/*
 * Grants a fixed increase of one character stat through DMZ's StatsData, after mapping the
 * configured stat name to DMZ's short stat key. fits checks that the change stays in int range,
 * that the remaining assignable stats cover the cost, and that DMZ allows the whole increase.
 * grant rechecks fits, adds the stat, then compares the values before and after the add, so any
 * change to the award by other code is reported.
 */
package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.stats.StatsData;

/** A character stat increase granted through DMZ's native stat storage. */
public record CharacterStatWish(String key, int amount) {
    public static CharacterStatWish create(String stat, int amount) {
        // Unknown names throw instead of falling back: "ki_power" becomes "pwr", while "luck"
        // throws IllegalArgumentException.
        String key = switch (stat) {
            case "strength" -> "str";
            case "strike_power" -> "skp";
            case "resistance" -> "res";
            case "vitality" -> "vit";
            case "ki_power" -> "pwr";
            case "energy" -> "ene";
            default -> throw new IllegalArgumentException("Unknown character stat " + stat);
        };
        return new CharacterStatWish(key, amount);
    }

    /**
     * baseChange is a long, so a change above Integer.MAX_VALUE fails the first test before the
     * int cast below is reached.
     */
    public boolean fits(StatsData data, long baseChange, long tpCost) {
        return baseChange <= Integer.MAX_VALUE &&
                tpCost <= data.getRemainingAssignableStats() &&
                data.getMaxAllowedIncreaseForStat(key, (int) baseChange) == baseChange &&
                data.getCurrentStatValue(key) + baseChange <= Integer.MAX_VALUE;
    }

    public void grant(StatsData data) {
        if (!fits(data, amount, amount)) {
            throw new IllegalStateException("Character stat cap changed");
        }
        int before = data.getCurrentStatValue(key);
        data.getStats().addStat(key, amount);
        int after = data.getCurrentStatValue(key);
        // Example: with before 10 and amount 5, after must be exactly 15.
        if (after != before + amount) {
            throw new IllegalStateException("Native stat award was modified or cancelled");
        }
    }
}
