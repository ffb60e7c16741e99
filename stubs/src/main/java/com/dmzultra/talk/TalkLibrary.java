// Stand-in for dmzultra's dialogue library: lines spoken on custom moments.
package com.dmzultra.talk;

import java.util.List;
import java.util.Map;

public final class TalkLibrary {
    private static final Map<String, List<String>> LINES = Map.of(
            "origin.begin", List.of("talk.dmzultra.origin.begin"),
            "origin.end", List.of("talk.dmzultra.origin.end"));

    private TalkLibrary() {}

    /** Translation keys of the lines for the moment; empty when nobody speaks. */
    public static List<String> onMoment(String key) { return LINES.getOrDefault(key, List.of()); }
}
