// Stand-in for DragonMineZ 2.1.3's wish-menu opening packet: the owner's client shows the WishesScreen of a dragon type (no entity id).
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.gui.WishesScreen;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record OpenWishesS2C(String dragonType, int wishCount) {
    public static OpenWishesS2C of(DragonWishEntity dragon) {
        return new OpenWishesS2C(dragon.getDragonDefinition().getWishScreenId(), dragon.getDragonDefinition().getWishCount());
    }

    public static void encode(OpenWishesS2C message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.dragonType, 256);
        buffer.m_130130_(message.wishCount);
    }

    public static OpenWishesS2C decode(FriendlyByteBuf buffer) {
        return new OpenWishesS2C(buffer.m_130136_(256), buffer.m_130242_());
    }

    public static void handle(OpenWishesS2C message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> Minecraft.m_91087_().m_91152_(new WishesScreen(message.dragonType, message.wishCount)));
        context.get().setPacketHandled(true);
    }
}
