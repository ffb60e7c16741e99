// Stand-in for Minecraft's ClientGamePacketListener (SRG names): the client's play-packet handler.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    /** handleSetExperience */
    default void m_5859_(ClientboundSetExperiencePacket packet) {}
}
