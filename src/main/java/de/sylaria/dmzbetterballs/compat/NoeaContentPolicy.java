/*
 * Decides whether JSON wish data depends on noeabosses content. It walks arrays and objects
 * recursively. Strings count when they carry a noeabosses id or translation-key prefix, and
 * command strings count when they invoke noea as a command. availableWishes applies this test to
 * the top-level entries of a wish array and leaves the array untouched when the mod is present.
 */
package de.sylaria.dmzbetterballs.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class NoeaContentPolicy {
    public static final Set<String> SKILLS = Set.of(
        "alienforms",
        "createdforms",
        "demigraforms",
        "demonforms",
        "divinerose",
        "flowstate",
        "friezabiodata",
        "frostgodforms",
        "godkienhancement",
        "hakai",
        "mimicforms",
        "piccolobiodata",
        "pureprogress",
        "sphinxianforms",
        "stepvanish",
        "superdash",
        "ultraego",
        "ultrainstinct",
        "beastforms");
    private static final Pattern NOEA_COMMAND = Pattern.compile("(?:^|\\srun\\s+)/?noea(?:\\s|$)", Pattern.CASE_INSENSITIVE);

    private NoeaContentPolicy() {
    }

    public static boolean requiresNoea(final JsonElement value) {
        // Null and JSON null never count.
        if (value == null || value.isJsonNull())
            return false;
        if (value.isJsonArray()) {
            for (final JsonElement child : value.getAsJsonArray())
                if (requiresNoea(child))
                    return true;
        } else if (value.isJsonObject()) {
            for (final Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                final JsonElement child = entry.getValue();
                // Strings in a commands array are tested with the pattern after their leading
                // whitespace is stripped. The array is then still recursed, so those strings also
                // face the prefix test.
                if (entry.getKey().equals("commands") && child.isJsonArray()) {
                    for (final JsonElement command : child.getAsJsonArray())
                        if (command.isJsonPrimitive() && command.getAsJsonPrimitive().isString()
                            && NOEA_COMMAND.matcher(command.getAsString().stripLeading()).find())
                            return true;
                }
                if (requiresNoea(child))
                    return true;
            }
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            final String text = value.getAsString();
            // Only strings are tested at this level, so numbers and booleans never count.
            return text.startsWith("noeabosses:") || text.startsWith("wish.noeabosses.");
        }
        return false;
    }

    /**
     * Returns the same array when the mod is present. Otherwise it builds a new array of the
     * top-level entries that pass.
     */
    public static JsonArray availableWishes(final JsonArray original, final boolean noeaPresent) {
        if (noeaPresent)
            return original;
        final JsonArray result = new JsonArray();
        for (final JsonElement wish : original)
            if (!requiresNoea(wish))
                result.add(wish);
        return result;
    }
}
