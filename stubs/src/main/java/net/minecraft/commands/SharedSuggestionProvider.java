// Stand-in for Minecraft's SharedSuggestionProvider (SRG names): helpers that fill a SuggestionsBuilder.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /** suggest(Iterable<String>, builder): every candidate that starts with the typed text (case-insensitive). */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(candidate);
        return builder.buildFuture();
    }

    /** suggestResource(Stream<ResourceLocation>, builder): ids whose full form, or path/namespace, starts with the typed text. */
    static CompletableFuture<Suggestions> m_82957_(Stream<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        ids.forEach(id -> {
            boolean match = typed.indexOf(':') >= 0 ? id.toString().startsWith(typed)
                    : id.m_135827_().startsWith(typed) || id.toString().startsWith(typed)
                      || (id.m_135827_().equals("minecraft") && id.m_135815_().startsWith(typed));
            if (match) builder.suggest(id.toString());
        });
        return builder.buildFuture();
    }
}
