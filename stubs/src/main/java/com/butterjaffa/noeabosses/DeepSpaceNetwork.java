// Stand-in for Noea Bosses' DeepSpaceNetwork: channel noeabosses:deep_space ("1") carrying the wish pick (client ->
// server, SuperShenronWishPacket) and the order to open the Super Shenron menu (server -> client).
package com.butterjaffa.noeabosses;

import com.butterjaffa.noeabosses.client.SuperShenronWishScreen;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class DeepSpaceNetwork {
    private static final String VERSION = "1";
    public static SimpleChannel CHANNEL;

    private DeepSpaceNetwork() {}

    static void register() {
        CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation(NoeaBosses.MOD_ID, "deep_space"),
                () -> VERSION, VERSION::equals, VERSION::equals);
        CHANNEL.registerMessage(0, SuperShenronWishPacket.class, SuperShenronWishPacket::encode, SuperShenronWishPacket::decode,
                SuperShenronWishPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, OpenWishes.class, OpenWishes::encode, OpenWishes::decode, OpenWishes::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Opens the Super Shenron wish menu for the given dragon on the player's client. */
    public static void openSuperShenronWishes(ServerPlayer player, int entityId) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenWishes(entityId));
    }

    public record OpenWishes(int entityId) {
        static void encode(OpenWishes packet, FriendlyByteBuf buf) { buf.m_130130_(packet.entityId); }

        static OpenWishes decode(FriendlyByteBuf buf) { return new OpenWishes(buf.m_130242_()); }

        static void handle(OpenWishes packet, Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> SuperShenronWishScreen.open(packet.entityId));
            context.get().setPacketHandled(true);
        }
    }
}
