// Stand-in for Minecraft's Connection (SRG names): one end of a loopback connection with its packet listener.
package net.minecraft.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** send hands packets to the sink the host set with standin$setSink. */
public class Connection {
    private final PacketFlow receiving;
    private PacketListener listener;
    private Consumer<Packet<?>> sink = p -> {};

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    /** setListener */
    public void m_129505_(PacketListener listener) { this.listener = listener; }
    /** getPacketListener */
    public PacketListener m_129538_() { return listener; }
    /** getReceiving */
    public PacketFlow m_178313_() { return receiving; }
    /** getSending */
    public PacketFlow m_178314_() { return receiving.m_178539_(); }
    /** send: handed to the sink the host installed (default: dropped). */
    public void m_129512_(Packet<?> packet) { sink.accept(packet); }
    /** isConnected */
    public boolean m_129536_() { return true; }

    /** Host: where this end's sent packets go (e.g. the other side's listener, on its queue). */
    public void standin$setSink(Consumer<Packet<?>> sink) { this.sink = sink; }
}
