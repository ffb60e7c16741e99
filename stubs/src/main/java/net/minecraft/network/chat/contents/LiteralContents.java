// Stand-in for Minecraft's LiteralContents (SRG names): fixed text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
    /** text() */
    public String m_237368_() { return text; }
    @Override public String standin$text() { return text; }
    @Override public String toString() { return "literal{" + text + "}"; }
}
