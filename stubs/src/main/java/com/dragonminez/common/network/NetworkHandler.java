// Stand-in for DragonMineZ's NetworkHandler: DMZ's own SimpleChannel and its send helpers.
package com.dragonminez.common.network;

import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.network.S2C.OpenWishesS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.SyncWishesS2C;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkHandler {
    private static final String VERSION = "1";
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("dragonminez", "main"), () -> VERSION, VERSION::equals, VERSION::equals);
    private static boolean registered;

    private NetworkHandler() {}

    /** Called once from the DragonMineZ mod constructor. */
    public static void register() {
        if (registered) return;
        registered = true;
        Optional<NetworkDirection> toServer = Optional.of(NetworkDirection.PLAY_TO_SERVER);
        Optional<NetworkDirection> toClient = Optional.of(NetworkDirection.PLAY_TO_CLIENT);
        INSTANCE.registerMessage(0, GrantWishC2S.class, GrantWishC2S::encode, GrantWishC2S::decode, GrantWishC2S::handle, toServer);
        INSTANCE.registerMessage(1, StatsSyncS2C.class, StatsSyncS2C::encode, StatsSyncS2C::decode, StatsSyncS2C::handle, toClient);
        INSTANCE.registerMessage(2, SyncWishesS2C.class, SyncWishesS2C::encode, SyncWishesS2C::decode, SyncWishesS2C::handle, toClient);
        INSTANCE.registerMessage(3, OpenWishesS2C.class, OpenWishesS2C::encode, OpenWishesS2C::decode, OpenWishesS2C::handle, toClient);
    }

    public static void sendToServer(Object message) { INSTANCE.sendToServer(message); }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
