// Stand-in for Minecraft's Tooltip (SRG names): a widget's hover text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /** create */
    public static Tooltip m_257550_(Component message) { return new Tooltip(message); }
}
