// Stand-in for Brigadier's Suggestion: one completion text for a range of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;

    /**
     * No tooltip, unlike Brigadier's, so equals and hashCode use only range and text.
     */
    public Suggestion(StringRange range, String text) { this.range = range; this.text = text; }
    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public String apply(String input) { return input.substring(0, range.getStart()) + text + input.substring(range.getEnd()); }
    @Override public boolean equals(Object o) { return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text); }
    @Override public int hashCode() { return range.hashCode() * 31 + text.hashCode(); }
    @Override public String toString() { return text; }
}
