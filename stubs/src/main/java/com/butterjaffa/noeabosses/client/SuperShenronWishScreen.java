// Stand-in for Noea Bosses' client SuperShenronWishScreen: open(entityId) shows the Super Shenron wish menu for that
// dragon. A plain titled screen here (no option buttons); picks travel as SuperShenronWishPacket via pick(option).
package com.butterjaffa.noeabosses.client;

import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.SuperShenronWishPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SuperShenronWishScreen extends Screen {
    private final int entityId;

    public SuperShenronWishScreen(int entityId) {
        super(Component.m_237115_("screen.noeabosses.super_shenron.title"));
        this.entityId = entityId;
    }

    public static void open(int entityId) {
        Minecraft.m_91087_().m_91152_(new SuperShenronWishScreen(entityId));
    }

    /** Sends the picked option (0-4, negative = close) and closes the menu. */
    public void pick(int option) {
        DeepSpaceNetwork.CHANNEL.sendToServer(new SuperShenronWishPacket(entityId, option));
        Minecraft.m_91087_().m_91152_(null);
    }
}
