package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.racial.RacialAbility;
import com.dragonminez.common.racial.RacialContext;
import com.dragonminez.common.racial.RacialRegistry;
import com.dragonminez.common.stats.StatsData;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public final class MasteryWish221 {
    /**
     * Independent only when the player is not fused.
     */
    public static boolean independent(StatsData data) { return data.getFusedData() == null; }

    /** True when the player's racial ability, if any, does not override the mastery gain modifier. */
    public static boolean nativeGrowth(StatsData data) throws NoSuchMethodException {
        Optional<RacialAbility> racial = RacialRegistry.forPlayer(data);
        return racial.isEmpty() || racial.get().getClass()
                .getMethod("modifyMasteryGain", RacialContext.class, double.class)
                .getDeclaringClass() == RacialAbility.class;
    }

    /**
     * When stack is true the stack-form masteries are saved, otherwise the base form masteries.
     */
    public static CompoundTag values(com.dragonminez.common.stats.character.Character hero, boolean stack) {
        return (stack ? hero.getBaseStackFormMasteries() : hero.getBaseFormMasteries()).save();
    }

    public static double maximum(String race, boolean stack, String path) {
        // The path must be exactly "group:form". The limit of -1 keeps trailing empties, so "a:"
        // yields two parts, while "a:b:c" yields three and gives NaN.
        String[] parts = path.split(":", -1);
        if (parts.length != 2) return Double.NaN;
        FormConfig.FormData form = stack ? ConfigManager.getStackForm(parts[0], parts[1])
                : ConfigManager.getForm(race, parts[0], parts[1]);
        // Returns NaN when the form or its cap is missing. Every comparison with NaN is false, so
        // callers must test for it explicitly.
        return form == null || form.getMaxMastery() == null ? Double.NaN : form.getMaxMastery().doubleValue();
    }

    /** Copy the player's character, bound to the same stats data. */
    public static com.dragonminez.common.stats.character.Character copy(StatsData source) {
        // A new Character filled through copyFrom and bound to the same stats data as the
        // player's.
        com.dragonminez.common.stats.character.Character isolated =
                new com.dragonminez.common.stats.character.Character();
        isolated.copyFrom(source.getCharacter());
        isolated.setStatsData(source);
        return isolated;
    }

    /**
     * Writes into the same mastery map that values saves for the same stack flag.
     */
    public static void raise(com.dragonminez.common.stats.character.Character hero, boolean stack, String path,
            double amount) {
        (stack ? hero.getBaseStackFormMasteries() : hero.getBaseFormMasteries()).putMax(path, amount);
    }

    private MasteryWish221() {}
}
