// Stand-in for Minecraft's PacketListener (SRG names): the handler bound to a Connection.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    /** onDisconnect */
    default void m_7026_(Component reason) {}
}
