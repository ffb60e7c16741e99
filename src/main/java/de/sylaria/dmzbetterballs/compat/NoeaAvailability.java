/*
 * Hides skills and wishes that depend on the noeabosses mod file when it is absent from the
 * loading mod list. Wish checks reuse NoeaContentPolicy on each wish's JSON form.
 */
package de.sylaria.dmzbetterballs.compat;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.wish.Wish;
import com.google.gson.JsonParser;

import de.sylaria.dmzbetterballs.core.WishSerializationCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLLoader;

/**
 * Hides skills and wishes that depend on NoEA when NoEA is not loaded.
 */
public final class NoeaAvailability {
    private NoeaAvailability() {
    }

    public static boolean present() {
        return FMLLoader.getLoadingModList().getModFileById("noeabosses") != null;
    }

    /**
     * A skill counts as orphaned only when the mod is absent, the skill is in SKILLS, and nothing
     * defines that name: not the skills config, not the stack forms, and not any loaded race's
     * forms. Any config entry keeps it.
     */
    public static boolean orphanSkill(final String name) {
        return !present() && NoeaContentPolicy.SKILLS.contains(name)
            && !ConfigManager.getSkillsConfig().getSkills().containsKey(name)
            && !ConfigManager.getAllStackForms().containsKey(name)
            && ConfigManager.getLoadedRaces().stream()
            .noneMatch(race -> ConfigManager.getAllFormsForRace(race).containsKey(name));
    }

    /**
     * Returns the same map when the mod is present. Otherwise each wish is serialized and tested.
     * Keys and their order are kept, and a category may end up as an empty list.
     */
    public static Map<String, List<Wish>> availableWishes(final Map<String, List<Wish>> original) {
        if (present()) return original;
        final Map<String, List<Wish>> result = new LinkedHashMap<>();
        for (final Map.Entry<String, List<Wish>> entry : original.entrySet()) {
            final List<Wish> available = new ArrayList<>();
            for (final Wish wish : entry.getValue()) {
                if (!NoeaContentPolicy.requiresNoea(JsonParser.parseString(WishSerializationCompat.toJson(wish)))) available.add(wish);
            }
            result.put(entry.getKey(), available);
        }
        return result;
    }
}
