/*
 * Holds the prepared quotes and a new-menu flag. The supplier is queried only when some wish has a
 * health action.
 */
package de.sylaria.dmzbetterballs.custom;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;

record UltraWishPreparation(List<CompoundTag> quotes, boolean requiresNewMenu) {
    static boolean waitForRegeneration(List<ConfiguredWish> wishes,
            BooleanSupplier regenerationActive) {
        return wishes.stream().anyMatch(wish -> wish.actionTypes.contains("health"))
                && regenerationActive.getAsBoolean();
    }
}
