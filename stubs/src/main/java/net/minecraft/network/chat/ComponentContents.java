// Stand-in for Minecraft's ComponentContents: what a component says before styling and siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents (translations resolved through StandinLang). */
    String standin$text();
}
