// Stand-in for Minecraft's TranslatableContents (SRG names): translation key + args, formatted via StandinLang.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.StandinLang;

/** %s and %n$s take the arguments, %% is a percent sign. */
public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) { this.key = key; this.args = args; }

    /** getKey */
    public String m_237508_() { return key; }
    /** getArgs */
    public Object[] m_237523_() { return args; }

    @Override public String standin$text() {
        String format = StandinLang.get(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int last = 0, next = 0;
        while (m.find()) {
            out.append(format, last, m.start());
            last = m.end();
            String type = m.group(2);
            if ("%".equals(type)) { out.append('%'); continue; }
            if (!"s".equals(type)) return format; // not a valid translation: shown raw, as Minecraft shows the key
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return format;
            Object arg = args[index];
            // A Component argument is flattened to plain text and loses its style, whereas
            // Minecraft inserts it as a styled part of the result.
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return out.append(format.substring(last)).toString();
    }

    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
