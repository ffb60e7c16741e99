// Stand-in for Minecraft's GuiEventListener (SRG names): something on a screen that takes input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** keyPressed */
    default boolean m_7933_(int key, int scanCode, int modifiers) { return false; }
}
