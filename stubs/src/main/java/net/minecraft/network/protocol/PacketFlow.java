// Stand-in for Minecraft's PacketFlow (SRG names): direction of a connection end.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    /** getOpposite */
    public PacketFlow m_178539_() { return this == SERVERBOUND ? CLIENTBOUND : SERVERBOUND; }
}
