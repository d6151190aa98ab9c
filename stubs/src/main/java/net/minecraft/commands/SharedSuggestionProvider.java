// Stand-in of Minecraft: helpers that offer the candidates matching what has been typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /** Offers each candidate that starts with the typed text, or has a part after '_' that does. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }

    private static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; i <= candidate.length(); i = candidate.indexOf('_', i) + 1) {
            if (candidate.startsWith(typed, i)) {
                return true;
            }
            if (candidate.indexOf('_', i) < 0) {
                return false;
            }
        }
        return false;
    }
}
