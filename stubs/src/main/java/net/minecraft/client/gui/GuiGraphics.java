// Stand-in for Minecraft's GuiGraphics (SRG names): drawing calls are no-ops (nothing is rendered).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {}
}
